// Stand-in for the comparison host: listener for the reading progress of a document
package com.inet.pdfc.model;

/**
 * Told how far a document has been read.
 */
public interface DocumentProgressListener {

    /** @param fraction the fraction of the document read, 0..1 */
    void progress( double fraction );
}
