// Stand-in for the comparison host: rectangle helpers
package com.inet.pdfc.util;

import com.inet.pdfc.model.DrawableElement;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.util.List;

/**
 * Helpers for bounds.
 */
public class LocationUtils {

    /** @return the smallest integer rectangle enclosing r */
    public static Rectangle getBounds( Rectangle2D r ) {
        return r.getBounds();
    }

    /** @return the union of the bounds of the elements (null bounds skipped), or null if there is none */
    public static Rectangle2D getJoinedBounds( List<? extends DrawableElement> elements ) {
        return getJoinedBounds( elements, false );
    }

    /**
     * @param skipEmpty true to skip also elements whose bounds have no width or no height
     * @return the union of the bounds of the elements (null bounds skipped), or null if there is none
     */
    public static Rectangle2D getJoinedBounds( List<? extends DrawableElement> elements, boolean skipEmpty ) {
        Rectangle2D result = null;
        for( DrawableElement e : elements ) {
            Rectangle2D b = e.getBounds();
            if( b == null || (skipEmpty && b.isEmpty()) ) {
                continue;
            }
            if( result == null ) {
                result = getDoubleBounds( b );
            } else {
                result.add( b );
            }
        }
        return result;
    }

    /** @return a Rectangle2D.Double copy of r */
    public static Rectangle2D.Double getDoubleBounds( Rectangle2D r ) {
        return new Rectangle2D.Double( r.getX(), r.getY(), r.getWidth(), r.getHeight() );
    }

    public static double getMinX( Rectangle2D r ) {
        return r.getMinX();
    }

    public static double getMinY( Rectangle2D r ) {
        return r.getMinY();
    }

    public static double getMaxX( Rectangle2D r ) {
        return r.getMaxX();
    }

    public static double getMaxY( Rectangle2D r ) {
        return r.getMaxY();
    }
}
