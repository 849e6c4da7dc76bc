// Stand-in for the comparison host: placing of right-to-left words
package com.inet.pdfc.generator.filter.bidi;

import com.inet.pdfc.generator.model.text.WordElement;
import com.inet.pdfc.model.DrawableElement;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.List;

/**
 * Places the words of right-to-left lines.
 */
public class BidiSortFilter {

    /**
     * Mirrors the words list[from..to] (WordElements laid out left to right in reading order)
     * inside the span they cover and moves them by -offset, so the first word in reading order
     * sits rightmost. The order of the list is kept.
     *
     * @param offset how far the right edge of the words lies right of the line's right edge
     */
    public static void swapElementsBounds( int from, int to, List<DrawableElement> list, double offset ) {
        double left = Double.POSITIVE_INFINITY;
        double right = Double.NEGATIVE_INFINITY;
        for( int i = from; i <= to; i++ ) {
            Rectangle2D b = list.get( i ).getBounds();
            left = Math.min( left, b.getMinX() );
            right = Math.max( right, b.getMaxX() );
        }
        for( int i = from; i <= to; i++ ) {
            WordElement word = (WordElement)list.get( i );
            Rectangle2D b = word.getBounds();
            double dx = left + right - b.getMaxX() - offset - b.getX();
            word.setStartPointX( new Point2D.Double( word.getX() + dx, word.getY() ) );
        }
    }
}
