// Replacement of the PDF library on PDFBox: decryption marker (PDFBox decrypts while loading) and its error
package com.inet.pdfview.decrypt;

import com.inet.pdfview.error.PDFParseException;

/**
 * Handed around with PDF objects; PDFBox already decrypts the whole document when it opens it.
 */
public class PDFDecrypter {

    /**
     * A missing or wrong password.
     */
    public static class DecryptionExcpetion extends PDFParseException {

        private final String filename;

        private final boolean usingPassword;

        public DecryptionExcpetion( Throwable cause, String filename, boolean usingPassword ) {
            super( "Cannot decrypt " + filename + ": " + cause.getMessage(), cause );
            this.filename = filename;
            this.usingPassword = usingPassword;
        }

        public String getFilename() {
            return filename;
        }

        public boolean wasUsingPassword() {
            return usingPassword;
        }
    }
}
