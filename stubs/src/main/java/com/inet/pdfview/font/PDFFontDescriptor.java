// Replacement of the PDF library on PDFBox: the font descriptor of a font
package com.inet.pdfview.font;

import org.apache.pdfbox.pdmodel.font.PDFontDescriptor;

public class PDFFontDescriptor {

    private final PDFontDescriptor descriptor;

    PDFFontDescriptor( PDFontDescriptor descriptor ) {
        this.descriptor = descriptor;
    }

    public String getFontName() {
        return descriptor.getFontName();
    }

    /**
     * @return the /FontFamily, or the font name when the descriptor names no family
     */
    public String getFontFamilyName() {
        return descriptor.getFontFamily() != null ? descriptor.getFontFamily() : descriptor.getFontName();
    }

    /**
     * @return the ascent in glyph space units
     */
    public int getAscent() {
        return (int)descriptor.getAscent();
    }
}
