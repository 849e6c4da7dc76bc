// Stand-in for the comparison host: a further area of an annotation
package com.inet.pdfc.model;

import java.awt.geom.Rectangle2D;

/**
 * A further area of an annotation, e.g. one quad of a highlight over several lines.
 */
public class AdditionalBoundsInfo {

    private final Rectangle2D bounds;
    private final int         index;

    /**
     * @param bounds the area in page space
     * @param index the index of the area within the annotation, the main bounds being 0
     */
    public AdditionalBoundsInfo( Rectangle2D bounds, int index ) {
        this.bounds = bounds;
        this.index = index;
    }

    public Rectangle2D getBounds() {
        return bounds;
    }
}
