// Replacement of the PDF library on PDFBox: a standard-14 font that the PDF does not embed
package com.inet.pdfview.font;

import com.inet.pdfview.CacheAccess;

import org.apache.pdfbox.pdmodel.font.PDSimpleFont;

import java.io.IOException;

public class BuiltinFont extends PDFFont {

    BuiltinFont( PDSimpleFont font, CacheAccess cache ) {
        super( font, cache );
    }

    /**
     * @return the name of the font that PDFBox's font mapping uses in place of the standard font, or null
     */
    public String getActualFontName() {
        try {
            return ((PDSimpleFont)font).getFontBoxFont().getName();
        } catch( IOException e ) {
            return null;
        }
    }
}
