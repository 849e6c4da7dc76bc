// Stand-in for the comparison host: the checked exception of the comparison
package com.inet.pdfc.error;

public class PdfcException extends Exception {

    public PdfcException( String message, Throwable cause ) {
        super( message, cause );
    }

    public static PdfcException create( Throwable cause ) {
        return new PdfcException( cause.getMessage(), cause );
    }

    public static PdfcException create( PdfcErrorCode code, Throwable cause ) {
        return new PdfcException( code + ": " + cause.getMessage(), cause );
    }
}
