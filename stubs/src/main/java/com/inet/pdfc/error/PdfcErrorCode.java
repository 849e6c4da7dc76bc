// Stand-in for the comparison host: error codes
package com.inet.pdfc.error;

public enum PdfcErrorCode {
    cannotReadDocument
}
