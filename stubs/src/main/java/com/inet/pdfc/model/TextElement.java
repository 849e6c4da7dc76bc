// Stand-in for the comparison host: a shown text
package com.inet.pdfc.model;

import java.awt.Paint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

/**
 * A text placed by a text rendering matrix (font size included, page space, Y down). The
 * position is the matrix translation, the baseline start; character widths are in text space.
 */
public class TextElement extends DrawableElement {

    private final FontInfo  font;
    private final float     fontSize;
    private AffineTransform matrix;
    private String          text;
    private final Paint     fill;
    private final Paint     stroke;
    private double[]        charWidths;
    private double[]        kerning;
    private final boolean   glyphNotInFont;
    private final boolean   hexcoded;

    public TextElement( FontInfo font, float fontSize, AffineTransform textRenderMatrix, String text, Paint fill, Paint stroke,
                        double[] charWidths, double[] kerning, boolean glyphNotInFont, boolean isHexcoded, ElementID id ) {
        super( 0, null, id );
        this.font = font;
        this.fontSize = fontSize;
        this.matrix = new AffineTransform( textRenderMatrix );
        this.text = text;
        this.fill = fill;
        this.stroke = stroke;
        this.charWidths = charWidths;
        this.kerning = kerning;
        this.glyphNotInFont = glyphNotInFont;
        this.hexcoded = isHexcoded;
    }

    public TextElement( FontInfo font, float fontSize, AffineTransform textRenderMatrix, String text, Paint fill, Paint stroke,
                        double[] charWidths, double[] kerning, boolean glyphNotInFont, ElementID id ) {
        this( font, fontSize, textRenderMatrix, text, fill, stroke, charWidths, kerning, glyphNotInFont, false, id );
    }

    @Override
    public ElementType getType() {
        return ElementType.Text;
    }

    @Override
    public double getX() {
        return matrix.getTranslateX();
    }

    @Override
    public double getY() {
        return matrix.getTranslateY();
    }

    @Override
    public void setY( double y ) {
        moveTo( getX(), y );
    }

    /** Moves the start of the baseline to (x, y). */
    protected void moveTo( double x, double y ) {
        double[] m = getTransformMatrix();
        m[4] = x;
        m[5] = y;
        matrix = new AffineTransform( m );
    }

    /**
     * @return the text space box from the baseline start, as wide as the widths and one unit high with 0.8 of it
     *         above the baseline, through the matrix
     */
    @Override
    public Rectangle2D getBounds() {
        double w = 0;
        for( double cw : charWidths ) {
            w += cw;
        }
        return matrix.createTransformedShape( new Rectangle2D.Double( 0, -0.2, w, 1 ) ).getBounds2D();
    }

    public void setPageIndex( int pageIndex ) {
        this.pageIndex = pageIndex;
    }

    public String getText() {
        return text;
    }

    public String getLabel() {
        return text;
    }

    public void setText( String text ) {
        this.text = text;
    }

    /** @return the live width array, text space units; a width counts the kerning before its character */
    public double[] getCharacterWidths() {
        return charWidths;
    }

    public void setCharWidths( double[] charWidths ) {
        this.charWidths = charWidths;
    }

    /** @return the live kerning array (TJ number before each character / 1000, negative moves right) or null */
    public double[] getKerningArray() {
        return kerning;
    }

    public void setKerning( double[] kerning ) {
        this.kerning = kerning;
    }

    public FontInfo getFontInfo() {
        return font;
    }

    public float getFontSize() {
        return fontSize;
    }

    /** @return a new array in the order of AffineTransform.getMatrix */
    public double[] getTransformMatrix() {
        double[] m = new double[6];
        matrix.getMatrix( m );
        return m;
    }

    public Paint getFillPaint() {
        return fill;
    }

    public Paint getStrokePaint() {
        return stroke;
    }

    public boolean isGlyphNotInFont() {
        return glyphNotInFont;
    }

    public boolean isHexcoded() {
        return hexcoded;
    }
}
