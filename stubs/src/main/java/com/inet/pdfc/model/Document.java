// Stand-in for the comparison host: a document read by a document factory
package com.inet.pdfc.model;

import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.error.PdfcException;

import java.util.Map;

/**
 * A document of the comparison: its pages, meta data and text direction.
 */
public interface Document {

    /** The dominant direction of the document's text. */
    enum TextOrientation {
        LEFTTORIGHT, RIGHTTOLEFT
    }

    TextOrientation getTextOrientation();

    /** @return meta data such as title, author, creationDate */
    Map<String, String> getMetaData();

    void setProfile( IProfile profile );

    /** @return the page with the 0-based index, or null when out of range */
    Page getPage( int num ) throws PdfcException;

    /** @return the pages from the 0-based index on, reporting the progress to the listener (may be null) */
    EnumerationProgress getPages( DocumentProgressListener listener, int index );

    int getEstimatedPageNum();

    void close();
}
