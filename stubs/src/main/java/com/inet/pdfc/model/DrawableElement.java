// Stand-in for the comparison host: base of all elements of a page
package com.inet.pdfc.model;

import java.awt.geom.Rectangle2D;

/**
 * An element of a page. This base keeps plain bounds; elements with a geometry of their own
 * override getBounds and setY.
 */
public abstract class DrawableElement {

    private final ElementID id;
    protected int           pageIndex;
    protected Rectangle2D   bounds;

    protected DrawableElement( int pageIndex, Rectangle2D bounds, ElementID id ) {
        this.pageIndex = pageIndex;
        this.bounds = bounds;
        this.id = id;
    }

    public abstract ElementType getType();

    /** @return the bounds in page space, Y down */
    public Rectangle2D getBounds() {
        return bounds;
    }

    public double getX() {
        return getBounds().getX();
    }

    public double getY() {
        return getBounds().getY();
    }

    /** Moves the element vertically so that getY returns y. */
    public void setY( double y ) {
        bounds = new Rectangle2D.Double( bounds.getX(), y, bounds.getWidth(), bounds.getHeight() );
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public ElementID getElementID() {
        return id;
    }
}
