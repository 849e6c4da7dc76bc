// Stand-in for the comparison host: marks an API for internal use
package com.inet.annotations;

public @interface InternalApi {
}
