// Stand-in for the comparison host: one word of a text
package com.inet.pdfc.generator.model.text;

import com.inet.pdfc.model.ElementID;
import com.inet.pdfc.model.ElementType;
import com.inet.pdfc.model.TextElement;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Arrays;

/**
 * A word cut out of a text element: its characters, widths and kerning, placed where they stand in
 * the text. Bounds set with setBounds replace the computed ones and move with the word.
 */
public class WordElement extends TextElement {

    private Rectangle2D wordBounds;

    /**
     * @param text the text element
     * @param start index of the first character of the word
     * @param end index after the last character of the word
     */
    public WordElement( TextElement text, int start, int end, ElementID id ) {
        super( text.getFontInfo(), text.getFontSize(), startMatrix( text, start ), text.getText().substring( start, end ),
               text.getFillPaint(), text.getStrokePaint(), Arrays.copyOfRange( text.getCharacterWidths(), start, end ),
               text.getKerningArray() == null ? null : Arrays.copyOfRange( text.getKerningArray(), start, end ),
               text.isGlyphNotInFont(), text.isHexcoded(), id );
        setPageIndex( text.getPageIndex() );
    }

    /** The text matrix moved along the baseline by the widths of the characters before start. */
    private static AffineTransform startMatrix( TextElement text, int start ) {
        double advance = 0;
        for( int i = 0; i < start; i++ ) {
            advance += text.getCharacterWidths()[i];
        }
        AffineTransform m = new AffineTransform( text.getTransformMatrix() );
        m.translate( advance, 0 );
        return m;
    }

    @Override
    public ElementType getType() {
        return ElementType.Word;
    }

    @Override
    public Rectangle2D getBounds() {
        return wordBounds != null ? wordBounds : super.getBounds();
    }

    public void setBounds( Rectangle2D bounds ) {
        this.wordBounds = bounds;
    }

    @Override
    protected void moveTo( double x, double y ) {
        if( wordBounds != null ) {
            wordBounds = new Rectangle2D.Double( wordBounds.getX() + x - getX(), wordBounds.getY() + y - getY(), wordBounds.getWidth(),
                                                 wordBounds.getHeight() );
        }
        super.moveTo( x, y );
    }

    /** Moves the start of the word's baseline to the point. */
    public void setStartPointX( Point2D start ) {
        moveTo( start.getX(), start.getY() );
    }
}
