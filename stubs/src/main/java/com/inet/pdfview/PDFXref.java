// Replacement of the PDF library on PDFBox: the reference (object number) of an indirect PDF object
package com.inet.pdfview;

/**
 * The object number by which a PDF object was reached.
 */
public class PDFXref {

    private final int id;

    PDFXref( int id ) {
        this.id = id;
    }

    public int getID() {
        return id;
    }
}
