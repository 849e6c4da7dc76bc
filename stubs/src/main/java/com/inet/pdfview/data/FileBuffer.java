// Replacement of the PDF library on PDFBox: PDF data read from a file
package com.inet.pdfview.data;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Reads the whole file when created, so closing it frees nothing the opened document still needs.
 */
public class FileBuffer extends ArrayBuffer implements Closeable {

    public FileBuffer( File file ) throws IOException {
        super( Files.readAllBytes( file.toPath() ) );
    }

    @Override
    public void close() {
        // the file is not kept open
    }
}
