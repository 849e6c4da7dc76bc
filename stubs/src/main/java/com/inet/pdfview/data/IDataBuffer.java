// Replacement of the PDF library on PDFBox: the bytes of a PDF file to open
package com.inet.pdfview.data;

public interface IDataBuffer {

    /**
     * @return all bytes of the PDF file
     */
    byte[] getBytes();
}
