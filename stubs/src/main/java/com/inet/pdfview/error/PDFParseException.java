// Replacement of the PDF library on PDFBox: the error for PDF data that cannot be read
package com.inet.pdfview.error;

import java.io.IOException;

public class PDFParseException extends IOException {

    public PDFParseException( String message ) {
        super( message );
    }

    public PDFParseException( String message, Throwable cause ) {
        super( message, cause );
    }
}
