// Stand-in for the comparison host: a Graphics2D that records what is drawn on it for replay
package com.inet.pdfc.generator.rendercache;

import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ImageObserver;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderableImage;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Keeps every drawing operation with the transform, clip, paint, stroke, composite, font and background in
 * force, in the space of this graphics (identity transform at the start). The state is kept by the graphics
 * of a 1x1 image; rendering hints are left to the target of {@link #replay(Graphics2D)}.
 */
public class RenderCacheBufferedGraphics extends Graphics2D {

    private record Op( AffineTransform transform, Shape clip, Paint paint, Stroke stroke, Composite composite, Font font,
                       Color background, Rectangle2D extent, Consumer<Graphics2D> draw ) {
    }

    private final List<Op>   ops;

    private final Graphics2D state;

    /**
     * @param renderCache the render cache of the comparison (images are kept as drawn)
     */
    public RenderCacheBufferedGraphics( PdfcRenderCache renderCache ) {
        this( new ArrayList<>(), new BufferedImage( 1, 1, BufferedImage.TYPE_INT_ARGB ).createGraphics() );
    }

    private RenderCacheBufferedGraphics( List<Op> ops, Graphics2D state ) {
        this.ops = ops;
        this.state = state;
    }

    /** Draws everything recorded onto the target, in the target's current user space. */
    public void replay( Graphics2D target ) {
        for( Op op : ops ) {
            Graphics2D g = (Graphics2D)target.create();
            if( op.clip != null ) {
                g.clip( op.clip );
            }
            g.transform( op.transform );
            g.setPaint( op.paint );
            g.setStroke( op.stroke );
            g.setComposite( op.composite );
            g.setFont( op.font );
            g.setBackground( op.background );
            op.draw.accept( g );
            g.dispose();
        }
    }

    /** The bounds of everything recorded, or null if nothing was drawn. */
    public Rectangle2D getBounds() {
        Rectangle2D r = null;
        for( Op op : ops ) {
            if( !op.extent.isEmpty() ) {
                r = r == null ? op.extent.getBounds2D() : r.createUnion( op.extent );
            }
        }
        return r;
    }

    /** Records a drawing operation covering extent (in user space); returns true for drawImage. */
    private boolean record( Shape extent, Consumer<Graphics2D> draw ) {
        AffineTransform at = state.getTransform();
        Shape clip = state.getClip();
        Rectangle2D ext = at.createTransformedShape( extent ).getBounds2D();
        if( clip != null ) {
            clip = at.createTransformedShape( clip );
            ext = ext.createIntersection( clip.getBounds2D() );
        }
        ops.add( new Op( at, clip, state.getPaint(), state.getStroke(), state.getComposite(), state.getFont(), state.getBackground(), ext, draw ) );
        // Always true, even for an image whose pixels are not all loaded yet, whereas drawImage in
        // the JDK returns false while the image is still being produced; here nothing is drawn
        // until replay.
        return true;
    }

    private static Rectangle2D diagonal( double x1, double y1, double x2, double y2 ) {
        Rectangle2D r = new Rectangle2D.Double();
        r.setFrameFromDiagonal( x1, y1, x2, y2 );
        return r;
    }

    private static Shape moved( Rectangle2D r, double x, double y ) {
        return new Rectangle2D.Double( r.getX() + x, r.getY() + y, r.getWidth(), r.getHeight() );
    }

    private static Rectangle size( Image img, int x, int y ) {
        return new Rectangle( x, y, img.getWidth( null ), img.getHeight( null ) );
    }

    // drawing, recorded

    @Override
    public void draw( Shape s ) {
        // a copy: the caller may reuse its path object
        Shape copy = new Path2D.Double( s );
        record( state.getStroke().createStrokedShape( copy ), g -> g.draw( copy ) );
    }

    @Override
    public void fill( Shape s ) {
        Shape copy = new Path2D.Double( s );
        record( copy, g -> g.fill( copy ) );
    }

    @Override
    public void drawLine( int x1, int y1, int x2, int y2 ) {
        draw( new Line2D.Float( x1, y1, x2, y2 ) );
    }

    @Override
    public void fillRect( int x, int y, int width, int height ) {
        fill( new Rectangle( x, y, width, height ) );
    }

    @Override
    public void clearRect( int x, int y, int width, int height ) {
        record( new Rectangle( x, y, width, height ), g -> g.clearRect( x, y, width, height ) );
    }

    @Override
    public void copyArea( int x, int y, int width, int height, int dx, int dy ) {
        record( new Rectangle( x + dx, y + dy, width, height ), g -> g.copyArea( x, y, width, height, dx, dy ) );
    }

    @Override
    public void drawRoundRect( int x, int y, int width, int height, int arcWidth, int arcHeight ) {
        draw( new RoundRectangle2D.Float( x, y, width, height, arcWidth, arcHeight ) );
    }

    @Override
    public void fillRoundRect( int x, int y, int width, int height, int arcWidth, int arcHeight ) {
        fill( new RoundRectangle2D.Float( x, y, width, height, arcWidth, arcHeight ) );
    }

    @Override
    public void drawOval( int x, int y, int width, int height ) {
        draw( new Ellipse2D.Float( x, y, width, height ) );
    }

    @Override
    public void fillOval( int x, int y, int width, int height ) {
        fill( new Ellipse2D.Float( x, y, width, height ) );
    }

    @Override
    public void drawArc( int x, int y, int width, int height, int startAngle, int arcAngle ) {
        draw( new Arc2D.Float( x, y, width, height, startAngle, arcAngle, Arc2D.OPEN ) );
    }

    @Override
    public void fillArc( int x, int y, int width, int height, int startAngle, int arcAngle ) {
        fill( new Arc2D.Float( x, y, width, height, startAngle, arcAngle, Arc2D.PIE ) );
    }

    @Override
    public void drawPolyline( int[] xPoints, int[] yPoints, int nPoints ) {
        int[] xs = xPoints.clone();
        int[] ys = yPoints.clone();
        record( state.getStroke().createStrokedShape( new Polygon( xs, ys, nPoints ) ), g -> g.drawPolyline( xs, ys, nPoints ) );
    }

    @Override
    public void drawPolygon( int[] xPoints, int[] yPoints, int nPoints ) {
        draw( new Polygon( xPoints, yPoints, nPoints ) );
    }

    @Override
    public void fillPolygon( int[] xPoints, int[] yPoints, int nPoints ) {
        fill( new Polygon( xPoints, yPoints, nPoints ) );
    }

    @Override
    public void drawString( String str, int x, int y ) {
        drawString( str, (float)x, (float)y );
    }

    @Override
    public void drawString( String str, float x, float y ) {
        record( moved( state.getFont().getStringBounds( str, getFontRenderContext() ), x, y ), g -> g.drawString( str, x, y ) );
    }

    @Override
    public void drawString( AttributedCharacterIterator iterator, int x, int y ) {
        drawString( iterator, (float)x, (float)y );
    }

    @Override
    public void drawString( AttributedCharacterIterator iterator, float x, float y ) {
        TextLayout layout = new TextLayout( new AttributedString( iterator ).getIterator(), getFontRenderContext() );
        record( moved( layout.getBounds(), x, y ), g -> layout.draw( g, x, y ) );
    }

    @Override
    public void drawGlyphVector( GlyphVector gv, float x, float y ) {
        record( moved( gv.getVisualBounds(), x, y ), g -> g.drawGlyphVector( gv, x, y ) );
    }

    @Override
    public boolean drawImage( Image img, int x, int y, ImageObserver observer ) {
        return record( size( img, x, y ), g -> g.drawImage( img, x, y, observer ) );
    }

    @Override
    public boolean drawImage( Image img, int x, int y, Color bgcolor, ImageObserver observer ) {
        return record( size( img, x, y ), g -> g.drawImage( img, x, y, bgcolor, observer ) );
    }

    @Override
    public boolean drawImage( Image img, int x, int y, int width, int height, ImageObserver observer ) {
        return record( new Rectangle( x, y, width, height ), g -> g.drawImage( img, x, y, width, height, observer ) );
    }

    @Override
    public boolean drawImage( Image img, int x, int y, int width, int height, Color bgcolor, ImageObserver observer ) {
        return record( new Rectangle( x, y, width, height ), g -> g.drawImage( img, x, y, width, height, bgcolor, observer ) );
    }

    @Override
    public boolean drawImage( Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, ImageObserver observer ) {
        return record( diagonal( dx1, dy1, dx2, dy2 ), g -> g.drawImage( img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, observer ) );
    }

    @Override
    public boolean drawImage( Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, Color bgcolor,
                              ImageObserver observer ) {
        return record( diagonal( dx1, dy1, dx2, dy2 ), g -> g.drawImage( img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, bgcolor, observer ) );
    }

    @Override
    public boolean drawImage( Image img, AffineTransform xform, ImageObserver obs ) {
        AffineTransform t = new AffineTransform( xform );
        return record( t.createTransformedShape( size( img, 0, 0 ) ), g -> g.drawImage( img, t, obs ) );
    }

    @Override
    public void drawImage( BufferedImage img, BufferedImageOp op, int x, int y ) {
        drawImage( op == null ? img : op.filter( img, null ), x, y, null );
    }

    @Override
    public void drawRenderedImage( RenderedImage img, AffineTransform xform ) {
        AffineTransform t = new AffineTransform( xform );
        Rectangle r = new Rectangle( img.getMinX(), img.getMinY(), img.getWidth(), img.getHeight() );
        record( t.createTransformedShape( r ), g -> g.drawRenderedImage( img, t ) );
    }

    @Override
    public void drawRenderableImage( RenderableImage img, AffineTransform xform ) {
        drawRenderedImage( img.createDefaultRendering(), xform );
    }

    // state, kept by the state graphics

    @Override
    public Graphics create() {
        return new RenderCacheBufferedGraphics( ops, (Graphics2D)state.create() );
    }

    /**
     * Empty body. The state graphics is never released, and this graphics can still be drawn on
     * afterwards. A Graphics from the JDK frees its resources on dispose and cannot be used after
     * that.
     */
    @Override
    public void dispose() {
    }

    @Override
    public boolean hit( Rectangle rect, Shape s, boolean onStroke ) {
        return state.hit( rect, s, onStroke );
    }

    @Override
    public GraphicsConfiguration getDeviceConfiguration() {
        return state.getDeviceConfiguration();
    }

    @Override
    public FontRenderContext getFontRenderContext() {
        return state.getFontRenderContext();
    }

    @Override
    public FontMetrics getFontMetrics( Font f ) {
        return state.getFontMetrics( f );
    }

    @Override
    public void translate( int x, int y ) {
        state.translate( x, y );
    }

    @Override
    public void translate( double tx, double ty ) {
        state.translate( tx, ty );
    }

    @Override
    public void rotate( double theta ) {
        state.rotate( theta );
    }

    @Override
    public void rotate( double theta, double x, double y ) {
        state.rotate( theta, x, y );
    }

    @Override
    public void scale( double sx, double sy ) {
        state.scale( sx, sy );
    }

    @Override
    public void shear( double shx, double shy ) {
        state.shear( shx, shy );
    }

    @Override
    public void transform( AffineTransform tx ) {
        state.transform( tx );
    }

    @Override
    public void setTransform( AffineTransform tx ) {
        state.setTransform( tx );
    }

    @Override
    public AffineTransform getTransform() {
        return state.getTransform();
    }

    @Override
    public Color getColor() {
        return state.getColor();
    }

    @Override
    public void setColor( Color c ) {
        state.setColor( c );
    }

    @Override
    public Paint getPaint() {
        return state.getPaint();
    }

    @Override
    public void setPaint( Paint paint ) {
        state.setPaint( paint );
    }

    @Override
    public void setPaintMode() {
        state.setPaintMode();
    }

    @Override
    public void setXORMode( Color c1 ) {
        state.setXORMode( c1 );
    }

    @Override
    public Composite getComposite() {
        return state.getComposite();
    }

    @Override
    public void setComposite( Composite comp ) {
        state.setComposite( comp );
    }

    @Override
    public Stroke getStroke() {
        return state.getStroke();
    }

    @Override
    public void setStroke( Stroke s ) {
        state.setStroke( s );
    }

    @Override
    public Font getFont() {
        return state.getFont();
    }

    @Override
    public void setFont( Font font ) {
        state.setFont( font );
    }

    @Override
    public Color getBackground() {
        return state.getBackground();
    }

    @Override
    public void setBackground( Color color ) {
        state.setBackground( color );
    }

    @Override
    public Shape getClip() {
        return state.getClip();
    }

    @Override
    public Rectangle getClipBounds() {
        return state.getClipBounds();
    }

    @Override
    public void clip( Shape s ) {
        state.clip( s );
    }

    @Override
    public void clipRect( int x, int y, int width, int height ) {
        state.clipRect( x, y, width, height );
    }

    @Override
    public void setClip( int x, int y, int width, int height ) {
        state.setClip( x, y, width, height );
    }

    @Override
    public void setClip( Shape clip ) {
        state.setClip( clip );
    }

    @Override
    public Object getRenderingHint( RenderingHints.Key hintKey ) {
        return state.getRenderingHint( hintKey );
    }

    @Override
    public void setRenderingHint( RenderingHints.Key hintKey, Object hintValue ) {
        state.setRenderingHint( hintKey, hintValue );
    }

    @Override
    public RenderingHints getRenderingHints() {
        return state.getRenderingHints();
    }

    @Override
    public void setRenderingHints( Map<?, ?> hints ) {
        state.setRenderingHints( hints );
    }

    @Override
    public void addRenderingHints( Map<?, ?> hints ) {
        state.addRenderingHints( hints );
    }
}
