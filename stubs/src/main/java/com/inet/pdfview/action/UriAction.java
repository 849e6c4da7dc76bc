// Replacement of the PDF library on PDFBox: an action that opens a URI
package com.inet.pdfview.action;

public class UriAction extends PDFAction {

    private final String destination;

    UriAction( String destination ) {
        super( "URI" );
        this.destination = destination;
    }

    public String getDestination() {
        return destination;
    }
}
