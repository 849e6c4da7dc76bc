// Replacement of the PDF library on PDFBox: the stream engine that fires a page's content at a ParserListener
package com.inet.pdfview;

import com.inet.cache.image.SerializableImage;
import com.inet.pdfview.ParserListener.ELEMENT_TYPE;
import com.inet.pdfview.ParserListener.PDFImageMeta;
import com.inet.pdfview.ParserListener.PDFImageMeta.ColorType;
import com.inet.pdfview.font.PDFFont;
import com.inet.pdfview.pattern.PatternType1;
import com.inet.pdfview.structure.StructureType;

import org.apache.pdfbox.contentstream.PDContentStream;
import org.apache.pdfbox.contentstream.PDFGraphicsStreamEngine;
import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdfparser.PDFStreamParser;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.graphics.PDLineDashPattern;
import org.apache.pdfbox.pdmodel.graphics.color.PDColor;
import org.apache.pdfbox.pdmodel.graphics.color.PDColorSpace;
import org.apache.pdfbox.pdmodel.graphics.color.PDIndexed;
import org.apache.pdfbox.pdmodel.graphics.color.PDLab;
import org.apache.pdfbox.pdmodel.graphics.color.PDPattern;
import org.apache.pdfbox.pdmodel.graphics.color.PDSpecialColorSpace;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.graphics.form.PDTransparencyGroup;
import org.apache.pdfbox.pdmodel.graphics.image.PDImage;
import org.apache.pdfbox.pdmodel.graphics.pattern.PDAbstractPattern;
import org.apache.pdfbox.pdmodel.graphics.pattern.PDShadingPattern;
import org.apache.pdfbox.pdmodel.graphics.pattern.PDTilingPattern;
import org.apache.pdfbox.pdmodel.graphics.shading.PDShading;
import org.apache.pdfbox.pdmodel.graphics.state.PDGraphicsState;
import org.apache.pdfbox.pdmodel.graphics.state.PDTextState;
import org.apache.pdfbox.util.Matrix;
import org.apache.pdfbox.util.Vector;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Set;

/**
 * Reads a page's content with PDFBox and reports text, shapes, images and marked content to the listener, in page
 * space (the page's initial transform applied after PDFBox's user space). Text is reported once per shown string; the
 * strings of one TJ array are joined, with the TJ numbers / 1000 as kerning, the shift they make counted in the width of
 * the character after them (the collector splits at wide gaps).
 */
final class ContentEngine extends PDFGraphicsStreamEngine {

    private static final Set<String>    SHOW_TEXT = Set.of( "Tj", "TJ", "'", "\"" );

    private final PDFPage               page;

    private final ParserListener        listener;

    private final AffineTransform       init;

    private final boolean               text, shapes, images, structure;

    private final GeneralPath           path      = new GeneralPath();

    private int                         clipRule  = -1;

    /** open marked content, null for tags that are no structure type */
    private final List<StructureType>   marks     = new ArrayList<>();

    /** per content stream being read: for each string shown, in order, whether it was written in hex */
    private final Deque<Deque<Boolean>> hexFlags  = new ArrayDeque<>();

    // the text collected for the next addTextElement
    private final StringBuilder         chars     = new StringBuilder();

    private final List<Double>          widths    = new ArrayList<>();

    private final List<Double>          kerning   = new ArrayList<>();

    private PDFFont                     runFont;

    private float                       runSize;

    private AffineTransform             runMatrix;

    private Paint                       runFill, runStroke;

    private boolean                     notInFont, hex, inArray;

    /** the TJ numbers / 1000 since the last glyph */
    private double                      kern;

    ContentEngine( PDFPage page, ParserListener listener ) {
        super( page.pdPage );
        this.page = page;
        this.listener = listener;
        init = page.getInitialTransform();
        text = listener.doRead( ELEMENT_TYPE.text );
        shapes = listener.doRead( ELEMENT_TYPE.shape );
        images = listener.doRead( ELEMENT_TYPE.image );
        structure = listener.doRead( ELEMENT_TYPE.structure );
    }

    /** Reads the page; marked content still open at its end is closed. */
    void read() throws IOException {
        hexFlags.push( scanHex( page.pdPage ) );
        processPage( page.pdPage );
        while( !marks.isEmpty() ) {
            endMarkedContentSequence();
        }
    }

    /**
     * PDFBox keeps no trace of hex strings, so the stream is tokenized once more to learn, for the strings of the
     * text-showing operators, which were written as hex.
     */
    private static Deque<Boolean> scanHex( PDContentStream stream ) {
        Deque<Boolean> flags = new ArrayDeque<>();
        List<Boolean> operands = new ArrayList<>();
        try {
            PDFStreamParser parser = new PDFStreamParser( stream ) {
                @Override
                protected COSString parseCOSString() throws IOException {
                    operands.add( source.peek() == '<' );
                    return super.parseCOSString();
                }
            };
            for( Object token = parser.parseNextToken(); token != null; token = parser.parseNextToken() ) {
                if( token instanceof Operator op ) {
                    if( SHOW_TEXT.contains( op.getName() ) ) {
                        flags.addAll( operands );
                    }
                    operands.clear();
                }
            }
            parser.close();
        } catch( IOException e ) {
            PDFParser.LOGGER.debug( "content not scanned for hex strings: " + e );
        }
        return flags;
    }

    @Override
    public void showForm( PDFormXObject form ) throws IOException {
        hexFlags.push( scanHex( form ) );
        try {
            super.showForm( form );
        } finally {
            hexFlags.pop();
        }
    }

    @Override
    public void showTransparencyGroup( PDTransparencyGroup form ) throws IOException {
        hexFlags.push( scanHex( form ) );
        try {
            super.showTransparencyGroup( form );
        } finally {
            hexFlags.pop();
        }
    }

    // ---- text

    @Override
    public void showTextStrings( COSArray array ) throws IOException {
        inArray = true;
        kern = 0;
        super.showTextStrings( array );
        inArray = false;
        kern = 0;
        flushText();
    }

    @Override
    protected void applyTextAdjustment( float tx, float ty ) {
        PDTextState state = getGraphicsState().getTextState();
        float scale = state.getFontSize() * state.getHorizontalScaling() / 100;
        if( scale != 0 ) {
            kern -= tx / scale;
        }
        super.applyTextAdjustment( tx, ty );
    }

    @Override
    protected void showText( byte[] string ) throws IOException {
        boolean hexString = Boolean.TRUE.equals( hexFlags.isEmpty() ? null : hexFlags.peek().poll() );
        hex |= hexString;
        super.showText( string );
        if( !inArray ) {
            flushText();
        }
    }

    @Override
    protected void showGlyph( Matrix textRenderingMatrix, PDFont font, int code, Vector displacement ) throws IOException {
        if( !text ) {
            return;
        }
        PDGraphicsState state = getGraphicsState();
        PDTextState textState = state.getTextState();
        if( chars.length() == 0 ) {
            runFont = PDFFont.get( font, page.fontCache, page.cache );
            runSize = textState.getFontSize();
            runMatrix = new AffineTransform( init );
            runMatrix.concatenate( textRenderingMatrix.createAffineTransform() );
            runFill = paint( state.getNonStrokingColor(), state.getNonStrokeAlphaConstant() );
            runStroke = paint( state.getStrokingColor(), state.getAlphaConstant() );
            kern = 0; // the matrix already stands after it
        }
        String unicode = font.toUnicode( code );
        if( unicode == null || unicode.isEmpty() ) {
            unicode = String.valueOf( (char)code );
        }
        double width = displacement.getX();
        if( runSize != 0 ) {
            boolean wordSpace = code == 32 && !(font instanceof PDType0Font);
            width += (textState.getCharacterSpacing() + (wordSpace ? textState.getWordSpacing() : 0)) / runSize;
        }
        for( int i = 0; i < unicode.length(); i++ ) {
            chars.append( unicode.charAt( i ) );
            widths.add( width / unicode.length() - (i == 0 ? kern : 0) );
            kerning.add( i == 0 ? kern : 0 );
        }
        kern = 0;
        notInFont |= !runFont.hasGlyph( code );
    }

    private void flushText() {
        if( chars.length() > 0 ) {
            listener.addTextElement( runFont, runSize, runMatrix, chars.toString(), runFill, runStroke, toArray( widths ),
                                     toArray( kerning ), notInFont, hex );
        }
        chars.setLength( 0 );
        widths.clear();
        kerning.clear();
        notInFont = false;
        hex = false;
    }

    private static double[] toArray( List<Double> values ) {
        return values.stream().mapToDouble( Double::doubleValue ).toArray();
    }

    // ---- paths

    @Override
    public void appendRectangle( Point2D p0, Point2D p1, Point2D p2, Point2D p3 ) {
        path.moveTo( p0.getX(), p0.getY() );
        path.lineTo( p1.getX(), p1.getY() );
        path.lineTo( p2.getX(), p2.getY() );
        path.lineTo( p3.getX(), p3.getY() );
        path.closePath();
    }

    @Override
    public void moveTo( float x, float y ) {
        path.moveTo( x, y );
    }

    @Override
    public void lineTo( float x, float y ) {
        path.lineTo( x, y );
    }

    @Override
    public void curveTo( float x1, float y1, float x2, float y2, float x3, float y3 ) {
        path.curveTo( x1, y1, x2, y2, x3, y3 );
    }

    @Override
    public Point2D getCurrentPoint() {
        return path.getCurrentPoint();
    }

    @Override
    public void closePath() {
        path.closePath();
    }

    @Override
    public void clip( int windingRule ) {
        clipRule = windingRule;
    }

    @Override
    public void endPath() {
        paintPath( false, false );
    }

    @Override
    public void strokePath() {
        paintPath( false, true );
    }

    @Override
    public void fillPath( int windingRule ) {
        path.setWindingRule( windingRule );
        paintPath( true, false );
    }

    @Override
    public void fillAndStrokePath( int windingRule ) {
        path.setWindingRule( windingRule );
        paintPath( true, true );
    }

    /** Reports the path as painted and, after W or W*, as clip; then starts a new path. */
    private void paintPath( boolean fill, boolean stroke ) {
        PDGraphicsState state = getGraphicsState();
        if( shapes && (fill || stroke) && path.getCurrentPoint() != null ) {
            listener.addShapeElement( false, page.getPageIndex(), origin(), toPage( path ), stroke ? stroke() : null,
                                      stroke ? paint( state.getStrokingColor(), state.getAlphaConstant() ) : null,
                                      fill ? paint( state.getNonStrokingColor(), state.getNonStrokeAlphaConstant() ) : null );
        }
        if( clipRule >= 0 ) {
            path.setWindingRule( clipRule );
            state.intersectClippingPath( new GeneralPath( path ) );
            if( shapes ) {
                listener.addShapeElement( true, page.getPageIndex(), origin(), toPage( path ), null, null, null );
            }
            clipRule = -1;
        }
        path.reset();
    }

    /** sh: the shading fills the clip area; reported with the shading's first colour. */
    @Override
    public void shadingFill( COSName shadingName ) throws IOException {
        PDShading shading = getResources().getShading( shadingName );
        if( shapes && shading != null ) {
            PDGraphicsState state = getGraphicsState();
            listener.addShapeElement( false, page.getPageIndex(), origin(), toPage( state.getCurrentClippingPath() ), null, null,
                                      shadingColor( shading, state.getNonStrokeAlphaConstant() ) );
        }
    }

    private GeneralPath toPage( Shape shape ) {
        return new GeneralPath( init.createTransformedShape( shape ) );
    }

    /** The page-space point of the user-space origin under the current transformation matrix. */
    private Point2D origin() {
        Matrix ctm = getGraphicsState().getCurrentTransformationMatrix();
        return init.transform( new Point2D.Double( ctm.getTranslateX(), ctm.getTranslateY() ), null );
    }

    private AffineTransform toPageTransform() {
        AffineTransform t = new AffineTransform( init );
        t.concatenate( getGraphicsState().getCurrentTransformationMatrix().createAffineTransform() );
        return t;
    }

    /** The line style with width and dashes scaled to page space. */
    private BasicStroke stroke() {
        PDGraphicsState state = getGraphicsState();
        float scale = (float)Math.sqrt( Math.abs( toPageTransform().getDeterminant() ) );
        PDLineDashPattern pattern = state.getLineDashPattern();
        float[] dashes = new float[pattern.getDashArray().length];
        boolean dashed = false;
        for( int i = 0; i < dashes.length; i++ ) {
            dashes[i] = Math.max( 0, pattern.getDashArray()[i] * scale );
            dashed |= dashes[i] > 0;
        }
        return new BasicStroke( state.getLineWidth() * scale, Math.min( 2, Math.max( 0, state.getLineCap() ) ),
                                Math.min( 2, Math.max( 0, state.getLineJoin() ) ), Math.max( 1, state.getMiterLimit() ),
                                dashed ? dashes : null, pattern.getPhase() * scale );
    }

    // ---- colours

    /**
     * @return the colour as AWT Color (with the alpha constant), a PatternType1.AWTPaint for a tiling pattern, the
     *         first colour of a shading pattern; null when it can not be read
     */
    private Paint paint( PDColor color, double alpha ) {
        try {
            if( color.getColorSpace() instanceof PDPattern patterns ) {
                PDAbstractPattern pattern = patterns.getPattern( color );
                if( pattern instanceof PDTilingPattern tiling ) {
                    Color uncolored = tiling.getPaintType() != PDTilingPattern.PAINT_UNCOLORED ? null
                                    : awtColor( new PDColor( color.getComponents(), patterns.getUnderlyingColorSpace() ), alpha );
                    AffineTransform t = new AffineTransform( init );
                    t.concatenate( getInitialMatrix().createAffineTransform() );
                    t.concatenate( tiling.getMatrix().createAffineTransform() );
                    return new PatternType1.AWTPaint( tiling, uncolored, t );
                }
                return pattern instanceof PDShadingPattern sp ? shadingColor( sp.getShading(), alpha ) : null;
            }
            return awtColor( color, alpha );
        } catch( IOException | RuntimeException e ) {
            PDFParser.LOGGER.debug( "colour not readable: " + e );
            return null;
        }
    }

    private static Color awtColor( PDColor color, double alpha ) throws IOException {
        int rgb = color.toRGB();
        return alpha < 1 ? new Color( rgb & 0xFFFFFF | (int)Math.round( alpha * 255 ) << 24, true ) : new Color( rgb );
    }

    /** The colour at the start of an axial or radial shading, else the initial colour of its colour space. */
    private static Color shadingColor( PDShading shading, double alpha ) {
        try {
            PDColorSpace space = shading.getColorSpace();
            int type = shading.getShadingType();
            float[] values = type == 2 || type == 3 ? shading.evalFunction( 0 ) : space.getInitialColor().getComponents();
            return awtColor( new PDColor( values, space ), alpha );
        } catch( IOException | RuntimeException e ) {
            PDFParser.LOGGER.debug( "shading not readable: " + e );
            return null;
        }
    }

    // ---- images

    @Override
    public void drawImage( PDImage image ) {
        if( !images ) {
            return;
        }
        PDGraphicsState state = getGraphicsState();
        try {
            BufferedImage picture;
            if( image.isStencil() ) {
                Paint fill = paint( state.getNonStrokingColor(), state.getNonStrokeAlphaConstant() );
                picture = image.getStencilImage( fill != null ? fill : Color.BLACK );
            } else {
                picture = image.getImage();
            }
            String format = image.getSuffix();
            if( !"jpg".equals( format ) && !"jpx".equals( format ) && !"tiff".equals( format ) ) {
                format = "png";
            }
            byte[] raw = null;
            if( "jpg".equals( format ) ) {
                try( InputStream in = image.createInputStream( List.of( COSName.DCT_DECODE.getName() ) ) ) {
                    raw = in.readAllBytes();
                }
            }
            SerializableImage serial = new SerializableImage( picture, raw );
            Object key = page.cache.putImage( serial );
            if( key != null ) {
                serial = page.cache.getImage( key );
            }
            listener.addImageElement( serial, new PDFImageMeta( picture.getColorModel().hasAlpha(), colorType( image ), format ),
                                      toPageTransform(), toPage( state.getCurrentClippingPath() ), page.getPageIndex(), true );
        } catch( IOException e ) {
            PDFParser.LOGGER.warn( "image not readable: " + e );
        }
    }

    private static ColorType colorType( PDImage image ) throws IOException {
        PDColorSpace space = image.getColorSpace();
        if( space instanceof PDIndexed ) {
            return ColorType.INDEXED;
        }
        if( space == null || space instanceof PDSpecialColorSpace || space instanceof PDLab ) {
            return ColorType.OTHER;
        }
        switch( space.getNumberOfComponents() ) {
            case 1:
                return ColorType.GRAY;
            case 3:
                return ColorType.RGB;
            case 4:
                return ColorType.CMYK;
            default:
                return ColorType.OTHER;
        }
    }

    // ---- marked content

    @Override
    public void beginMarkedContentSequence( COSName tag, COSDictionary properties ) {
        if( structure ) {
            StructureType type;
            try {
                type = StructureType.valueOf( tag != null ? tag.getName() : "" );
            } catch( IllegalArgumentException e ) {
                type = null;
            }
            marks.add( type );
            listener.startStructureElement( type );
        }
    }

    @Override
    public void endMarkedContentSequence() {
        if( !marks.isEmpty() ) {
            listener.endStructureElement( marks.remove( marks.size() - 1 ) );
        }
    }
}
