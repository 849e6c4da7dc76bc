// Stand-in for the comparison host: enumeration of the pages of a document
package com.inet.pdfc.model;

import com.inet.pdfc.error.PdfcException;

/**
 * Hands out the pages of a document one by one.
 */
public interface EnumerationProgress {

    boolean hasMoreElements();

    Page nextElement() throws PdfcException;

    /** @return the fraction of the pages handed out, 0..1 */
    double getProgress();
}
