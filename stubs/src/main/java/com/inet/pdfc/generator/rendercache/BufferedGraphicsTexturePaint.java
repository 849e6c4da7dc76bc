// Stand-in for the comparison host: a Paint that tiles what a RenderCacheBufferedGraphics holds
package com.inet.pdfc.generator.rendercache;

import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.TexturePaint;
import java.awt.Transparency;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;

/**
 * Repeats one cell of xStep by yStep in pattern space (the space of the recorded graphics), mapped to user
 * space by the transform. The cell is rendered at the device resolution, at most maxSize pixels a side,
 * with everything the graphics holds wrapped into it at the steps.
 */
public class BufferedGraphicsTexturePaint implements Paint {

    private final RenderCacheBufferedGraphics graphics;

    private final float                       xStep;

    private final float                       yStep;

    private final AffineTransform             transform;

    private final int                         maxSize;

    private final boolean                     hasImage;

    private BufferedImage                     tile;

    /**
     * @param hasImage the pattern draws images: they are scaled into the cell with bilinear interpolation
     */
    public BufferedGraphicsTexturePaint( RenderCacheBufferedGraphics graphics, float xStep, float yStep, AffineTransform transform, int maxSize,
                                         boolean hasImage ) {
        this.graphics = graphics;
        this.xStep = xStep;
        this.yStep = yStep;
        this.transform = new AffineTransform( transform );
        this.maxSize = maxSize;
        this.hasImage = hasImage;
    }

    @Override
    public PaintContext createContext( ColorModel cm, Rectangle deviceBounds, Rectangle2D userBounds, AffineTransform xform, RenderingHints hints ) {
        AffineTransform full = new AffineTransform( xform );
        full.concatenate( transform );
        BufferedImage img = tile( side( xStep * Math.hypot( full.getScaleX(), full.getShearY() ) ),
                                  side( yStep * Math.hypot( full.getShearX(), full.getScaleY() ) ) );
        return new TexturePaint( img, new Rectangle2D.Double( 0, 0, xStep, yStep ) ).createContext( cm, deviceBounds, userBounds, full, hints );
    }

    @Override
    public int getTransparency() {
        return Transparency.TRANSLUCENT;
    }

    private int side( double pixels ) {
        return (int)Math.max( 1, Math.min( maxSize, Math.ceil( pixels ) ) );
    }

    /** The cell as an image of w x h pixels, rendered again when the size changes. */
    private synchronized BufferedImage tile( int w, int h ) {
        if( tile == null || tile.getWidth() != w || tile.getHeight() != h ) {
            tile = new BufferedImage( w, h, BufferedImage.TYPE_INT_ARGB );
            Graphics2D g = tile.createGraphics();
            g.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
            if( hasImage ) {
                g.setRenderingHint( RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR );
            }
            g.scale( w / xStep, h / yStep );
            Rectangle2D b = graphics.getBounds();
            if( b != null ) {
                // every copy of the content, shifted by whole steps, that reaches into the cell
                for( double i = Math.floor( b.getMinX() / xStep ); i < b.getMaxX() / xStep; i++ ) {
                    for( double j = Math.floor( b.getMinY() / yStep ); j < b.getMaxY() / yStep; j++ ) {
                        Graphics2D c = (Graphics2D)g.create();
                        c.translate( -i * xStep, -j * yStep );
                        graphics.replay( c );
                        c.dispose();
                    }
                }
            }
            g.dispose();
        }
        return tile;
    }
}
