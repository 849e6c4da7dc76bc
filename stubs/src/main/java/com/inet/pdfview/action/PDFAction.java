// Replacement of the PDF library on PDFBox: an action of a PDF annotation
package com.inet.pdfview.action;

import com.inet.pdfview.PDFObject;
import com.inet.pdfview.error.PDFParseException;

public class PDFAction {

    private final String type;

    PDFAction( String type ) {
        this.type = type;
    }

    /**
     * Reads an action dictionary.
     *
     * @param action the action dictionary
     * @param root the document catalog
     * @return the action or null if it has no type (/S) or is a URI action without a URI
     * @throws PDFParseException if reading fails
     */
    public static PDFAction getAction( PDFObject action, PDFObject root ) throws PDFParseException {
        PDFObject s = action.getDictRef( "S" );
        if( s == null ) {
            return null;
        }
        String type = s.getStringValue();
        if( "URI".equals( type ) ) {
            PDFObject uri = action.getDictRef( "URI" );
            return uri == null ? null : new UriAction( uri.getStringValue() );
        }
        return new PDFAction( type );
    }

    /**
     * @return the action type, the /S name, e.g. "URI" or "GoTo"
     */
    public String getType() {
        return type;
    }
}
