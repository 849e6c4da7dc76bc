// Stand-in for the comparison host: marks a class that is written as JSON
package com.inet.annotations;

public @interface JsonData {
}
