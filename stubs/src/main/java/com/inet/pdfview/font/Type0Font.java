// Replacement of the PDF library on PDFBox: a composite font with its descendant CIDFont
package com.inet.pdfview.font;

import com.inet.pdfview.CacheAccess;

import org.apache.pdfbox.pdmodel.font.PDType0Font;

import java.awt.Font;

public class Type0Font extends PDFFont {

    private final OutlineFont descendant;

    Type0Font( PDType0Font font, CacheAccess cache ) {
        super( font, cache );
        descendant = new OutlineFont( font.getDescendantFont(), cache );
    }

    public int getDescendantCount() {
        return 1;
    }

    public PDFFont getDescendantFont( int index ) {
        return descendant;
    }

    /** The descendant holds the font data; it makes the AWT font once for both. */
    @Override
    Font createAWTFont() {
        return descendant.getAWTFont();
    }
}
