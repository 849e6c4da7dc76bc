// Stand-in for the comparison host: a filled, stroked or clipping path
package com.inet.pdfc.model;

import java.awt.BasicStroke;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * A path in page space. stroke is null for a fill-only path, fillPaint null for a stroke-only
 * path; a clip has both paints null.
 */
public class ShapeElement extends DrawableElement {

    private final boolean     clip;
    private final Point2D     transformedOffset;
    private Shape             shape;
    private final BasicStroke stroke;
    private final Paint       strokePaint;
    private final Paint       fillPaint;

    public ShapeElement( boolean isClip, int pageIndex, Point2D transformedOffset, Shape shape, BasicStroke stroke,
                         Paint strokePaint, Paint fillPaint, ElementID id ) {
        super( pageIndex, null, id );
        this.clip = isClip;
        this.transformedOffset = transformedOffset;
        this.shape = shape;
        this.stroke = stroke;
        this.strokePaint = strokePaint;
        this.fillPaint = fillPaint;
    }

    @Override
    public ElementType getType() {
        return ElementType.Shape;
    }

    /** @return the bounds of the path, grown by half the line width on each side when stroked */
    @Override
    public Rectangle2D getBounds() {
        Rectangle2D b = shape.getBounds2D();
        if( stroke != null ) {
            double w = stroke.getLineWidth();
            b.setRect( b.getX() - w / 2, b.getY() - w / 2, b.getWidth() + w, b.getHeight() + w );
        }
        return b;
    }

    @Override
    public void setY( double y ) {
        shape = AffineTransform.getTranslateInstance( 0, y - getY() ).createTransformedShape( shape );
    }

    public boolean isClip() {
        return clip;
    }

    public Shape getShape() {
        return shape;
    }

    public BasicStroke getStroke() {
        return stroke;
    }

    public Paint getStrokePaint() {
        return strokePaint;
    }

    public Paint getFillPaint() {
        return fillPaint;
    }
}
