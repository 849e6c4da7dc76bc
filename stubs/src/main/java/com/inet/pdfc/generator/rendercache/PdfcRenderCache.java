// Stand-in for the comparison host: the render cache handed to paint converters
package com.inet.pdfc.generator.rendercache;

public class PdfcRenderCache {

    /** The kinds of content in a session's store. */
    public enum CONTENT_TYPE {
        image, font
    }
}
