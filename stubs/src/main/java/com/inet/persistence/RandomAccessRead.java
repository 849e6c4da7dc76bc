// Stand-in for the comparison host: random read access to a file
package com.inet.persistence;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class RandomAccessRead implements Closeable {

    private final RandomAccessFile file;

    public RandomAccessRead( File file ) throws IOException {
        this.file = new RandomAccessFile( file, "r" );
    }

    public long length() throws IOException {
        return file.length();
    }

    /** Reads up to b.length bytes from the current position; returns the count, or -1 at the end. */
    public int read( byte[] b ) throws IOException {
        return file.read( b );
    }

    public void seek( long pos ) throws IOException {
        file.seek( pos );
    }

    @Override
    public void close() throws IOException {
        file.close();
    }
}
