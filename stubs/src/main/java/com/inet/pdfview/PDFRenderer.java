// Replacement of the PDF library on PDFBox: draws a page, or reads its content into a ParserListener
package com.inet.pdfview;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Rectangle2D;
import java.io.IOException;

/**
 * Either draws a page into a Graphics2D (PDFBox rendering) or, with a ParserListener, fires its content at the
 * listener. Errors are recorded with page.setRecentError.
 */
public class PDFRenderer {

    private final PDFPage  page;

    private Graphics2D     g;

    private Rectangle2D    bounds;

    private Color          background;

    private boolean        scaleDown = true;

    private ParserListener listener;

    public PDFRenderer( PDFPage page, Graphics2D g, Rectangle2D bounds, Color background ) {
        this.page = page;
        this.g = g;
        this.bounds = bounds;
        this.background = background;
    }

    public PDFRenderer( PDFPage page ) {
        this.page = page;
    }

    /**
     * @param scaleDown false draws images without subsampling
     */
    public void setShouldScaleDown( boolean scaleDown ) {
        this.scaleDown = scaleDown;
    }

    public void setParserListener( ParserListener listener ) {
        this.listener = listener;
    }

    /**
     * Draws the page or reads its content.
     *
     * @param wait not used, the work is done at once
     */
    public void go( boolean wait ) {
        try {
            if( listener != null ) {
                new ContentEngine( page, listener ).read();
            } else {
                draw();
            }
        } catch( IOException | RuntimeException e ) {
            page.setRecentError( e );
        }
    }

    /**
     * Fills the bounds with the background and draws the page scaled into them, in the geometry of the page's
     * initial transform (which for an appearance also holds the scale of its form matrix).
     */
    private void draw() throws IOException {
        Graphics2D g2 = (Graphics2D)g.create();
        try {
            if( background != null ) {
                g2.setColor( background );
                g2.fill( bounds );
            }
            g2.setBackground( background != null ? background : new Color( 0, 0, 0, 0 ) );
            g2.translate( bounds.getX(), bounds.getY() );
            g2.scale( bounds.getWidth() / page.getWidth(), bounds.getHeight() / page.getHeight() );
            PDPage pdPage = page.pdPage;
            PDDocument doc = page.document;
            int index = page.getPageIndex();
            if( doc == null ) {
                doc = new PDDocument();
                doc.addPage( pdPage );
                index = 0;
            }
            // PDFBox maps user space like a page without extra transform; add what the initial transform has beyond that
            PDRectangle crop = pdPage.getCropBox();
            AffineTransform plain = new PDFPage( 0, new Rectangle2D.Float( crop.getLowerLeftX(), crop.getLowerLeftY(), crop.getWidth(),
                                                                            crop.getHeight() ), pdPage.getRotation(), null, null, null ).getInitialTransform();
            AffineTransform extra = page.getInitialTransform();
            extra.concatenate( plain.createInverse() );
            g2.transform( extra );
            org.apache.pdfbox.rendering.PDFRenderer renderer = new org.apache.pdfbox.rendering.PDFRenderer( doc );
            renderer.setSubsamplingAllowed( scaleDown && page.downScaling );
            renderer.renderPageToGraphics( index, g2 );
        } catch( NoninvertibleTransformException e ) {
            throw new IOException( e );
        } finally {
            g2.dispose();
        }
    }
}
