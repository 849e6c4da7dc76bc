// Replacement of the PDF library on PDFBox: a font whose glyphs are content streams
package com.inet.pdfview.font;

import com.inet.pdfview.CacheAccess;

import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType3Font;

import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.io.IOException;

public class Type3Font extends PDFFont {

    Type3Font( PDType3Font font, CacheAccess cache ) {
        super( font, cache );
    }

    /**
     * @return the top of the font bounding box in em (through the font matrix), 0 without box
     */
    public double getBaseAscend() {
        PDRectangle box = ((PDType3Font)font).getFontBBox();
        return box == null ? 0 : font.getFontMatrix().transformPoint( 0, box.getUpperRightY() ).y;
    }

    @Override
    public boolean hasGlyph( int code ) {
        return ((PDType3Font)font).getCharProc( code ) != null;
    }

    /** The glyph box of the glyph's procedure (d1), in em. */
    @Override
    Shape glyphShape( int code ) throws IOException {
        PDRectangle box = ((PDType3Font)font).getCharProc( code ).getGlyphBBox();
        return font.getFontMatrix().createAffineTransform().createTransformedShape( box != null ? box.toGeneralPath() : new GeneralPath() );
    }
}
