// Stand-in for the comparison host: description of the font of a text
package com.inet.pdfc.model;

/**
 * The font of a text element.
 */
public interface FontInfo {

    String getFontName();

    String getFamilyName();

    /** @return a java.awt.Font style */
    int getStyle();
}
