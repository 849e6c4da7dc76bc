// Stand-in for the comparison host: the extension that reads one kind of document
package com.inet.pdfc.plugin.interfaces;

import com.inet.pdfc.error.PdfcException;
import com.inet.pdfc.model.Document;
import com.inet.persistence.RandomAccessRead;

import java.io.File;
import java.util.Locale;
import java.util.Set;

public interface DocumentFactory {

    /** What a reader must deliver of a document. */
    enum FEATURE {
        text, shapes, textNoCharMapping, images, meta, structure
    }

    Set<String> getSupportedFileExtensions();

    String getDocumentTypeName( Locale locale );

    boolean canRead( String userFileName, byte[] startOfDocument );

    boolean canRead( String userFileName, File documentFile );

    boolean canRead( String userFileName, RandomAccessRead documentInput );

    Document readDocumentReduced( byte[] documentData, String userFileName, String password, FEATURE... requiredFeatures ) throws PasswordException, PdfcException;

    Document readDocumentReduced( String userFileName, File documentFile, String password, FEATURE... requiredFeatures ) throws PasswordException, PdfcException;

    Document readDocumentReduced( String userFileName, RandomAccessRead document, String password, FEATURE... requiredFeatures ) throws PasswordException, PdfcException;

    /** A document that needs a password, and none or a wrong one was given. */
    class PasswordException extends PdfcException {

        private final String  filename;

        private final boolean usingPassword;

        public PasswordException( Throwable cause, String filename, boolean usingPassword ) {
            super( "Wrong or missing password for " + filename, cause );
            this.filename = filename;
            this.usingPassword = usingPassword;
        }

        public String getFilename() {
            return filename;
        }

        /** True if a password was given (so it was wrong). */
        public boolean wasUsingPassword() {
            return usingPassword;
        }
    }
}
