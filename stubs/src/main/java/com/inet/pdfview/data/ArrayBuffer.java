// Replacement of the PDF library on PDFBox: PDF data held in a byte array
package com.inet.pdfview.data;

public class ArrayBuffer implements IDataBuffer {

    private final byte[] data;

    ArrayBuffer( byte[] data ) {
        this.data = data;
    }

    public static ArrayBuffer wrap( byte[] data ) {
        return new ArrayBuffer( data );
    }

    @Override
    public byte[] getBytes() {
        return data;
    }
}
