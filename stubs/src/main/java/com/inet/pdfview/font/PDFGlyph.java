// Replacement of the PDF library on PDFBox: one glyph of a font
package com.inet.pdfview.font;

import java.awt.Shape;
import java.awt.geom.Point2D;

/**
 * A glyph: its character code, outline and advance, both in em.
 */
public class PDFGlyph {

    private final char    code;

    private final Shape   shape;

    private final Point2D advance;

    PDFGlyph( char code, Shape shape, Point2D advance ) {
        this.code = code;
        this.shape = shape;
        this.advance = advance;
    }

    public char getChar() {
        return code;
    }

    public Shape getShape() {
        return shape;
    }

    public Point2D getAdvance() {
        return advance;
    }
}
