// Stand-in for the comparison host: a page of a document with its elements
package com.inet.pdfc.model;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

/**
 * A page: its size and the list of its elements. Units of 1/72 inch, Y grows downward.
 */
public abstract class Page {

    /** The page boxes of the PDF specification. */
    public enum PageBoundaries {
        MediaBox, CropBox, BleedBox, TrimBox, ArtBox
    }

    private final int         index;
    private final double      width;
    private final double      height;
    private final int         rotation;
    private final ElementList elements = new ElementList();

    /** resolution of the page units */
    protected int             dpi;

    public Page( int index, double width, double height, int rotation ) {
        this.index = index;
        this.width = width;
        this.height = height;
        this.rotation = rotation;
    }

    public int getPageIndex() {
        return index;
    }

    public double getWidth() {
        return width;
    }

    public double getHeight() {
        return height;
    }

    public int getRotation() {
        return rotation;
    }

    public ElementList getElementList() {
        return elements;
    }

    /** @return the page rendered into an image of the given size */
    public abstract BufferedImage getImage( int width, int height, Rectangle2D clip, boolean drawbg, boolean wait );

    public abstract void renderPage( Graphics2D g, Rectangle2D bounds );

    /** @return the error met while reading the page, or null */
    public abstract Exception getRecentError();

    public abstract Rectangle2D getBounds();

    public abstract Rectangle2D getPageBounds( PageBoundaries box );

    public abstract void releaseResources();
}
