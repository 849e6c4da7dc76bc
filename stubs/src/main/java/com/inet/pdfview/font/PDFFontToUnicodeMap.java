// Replacement of the PDF library on PDFBox: finds the character code of a Unicode character in a font
package com.inet.pdfview.font;

import org.apache.pdfbox.pdmodel.font.PDFont;

import java.io.IOException;

public class PDFFontToUnicodeMap {

    private final PDFont font;

    PDFFontToUnicodeMap( PDFont font ) {
        this.font = font;
    }

    /**
     * @param unicode a character
     * @return the character code that the font's encoding (or CMaps) gives the character, -1 when none
     */
    public int findGlyphCode( char unicode ) {
        try {
            int code = 0;
            for( byte b : font.encode( String.valueOf( unicode ) ) ) {
                code = code << 8 | b & 0xFF;
            }
            return code;
        } catch( IOException | RuntimeException e ) {
            // not encodable, e.g. no glyph for it or a Type 3 font
            return -1;
        }
    }
}
