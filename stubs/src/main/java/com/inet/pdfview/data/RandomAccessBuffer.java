// Replacement of the PDF library on PDFBox: PDF data read from the host's random access input
package com.inet.pdfview.data;

import com.inet.persistence.RandomAccessRead;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class RandomAccessBuffer extends ArrayBuffer {

    /**
     * Reads the whole input from its start.
     *
     * @param input the input
     * @throws IOException if reading fails
     */
    public RandomAccessBuffer( RandomAccessRead input ) throws IOException {
        super( readAll( input ) );
    }

    private static byte[] readAll( RandomAccessRead input ) throws IOException {
        input.seek( 0 );
        ByteArrayOutputStream out = new ByteArrayOutputStream( (int)input.length() );
        byte[] buf = new byte[65536];
        for( int n; (n = input.read( buf )) > 0; ) {
            out.write( buf, 0, n );
        }
        return out.toByteArray();
    }
}
