// Replacement of the PDF library on PDFBox: a TrueType, Type 1 or CFF font (also a CIDFont)
package com.inet.pdfview.font;

import com.inet.pdfview.CacheAccess;

import org.apache.pdfbox.pdmodel.font.PDFontDescriptor;
import org.apache.pdfbox.pdmodel.font.PDFontLike;

public class OutlineFont extends PDFFont {

    OutlineFont( PDFontLike font, CacheAccess cache ) {
        super( font, cache );
    }

    /**
     * @return the ascent from the font descriptor in em, 0 without descriptor
     */
    public float getAscent() {
        PDFontDescriptor d = font.getFontDescriptor();
        return d == null ? 0 : d.getAscent() / 1000;
    }
}
