package com.inet.pdfc.plugin.pdfparser;

import com.inet.pdfc.model.Page;
import com.inet.pdfc.thread.PdfcSession;
import com.inet.pdfview.PDFPage;
import com.inet.pdfview.PDFRenderer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A Page based on a PDFPage
 * 
 */
public class PdfcPage extends Page {

    private transient PDFPage                        pdfPage;

    private Exception                                recentError;
    private Rectangle2D                              bounds;
    private Map<PageBoundaries, Rectangle2D>         pageBoundaries = new HashMap<>();
    private Color                                    background     = Color.WHITE;

    /**
     * Set the background color used for rendering.
     * 
     * @param background the background color, can be null
     */
    public void setBackground( @Nullable Color background ) {
        this.background = background;
    }

    /**
     * Create a page from a PDFPage
     * 
     * @param pdfPage the PDFPage
     */
    public PdfcPage( @Nonnull PDFPage pdfPage ) {
        super( pdfPage.getPageIndex(), pdfPage.getWidth(), pdfPage.getHeight(), pdfPage.getRotation() );
        this.pdfPage = pdfPage;
        this.recentError = pdfPage.getRecentError();
        bounds = pdfPage.getBounds();
        for( PageBoundaries t : PageBoundaries.values() ) {
            pageBoundaries.put( t, pdfPage.getPageBounds( t.name() ) );
        }
        dpi = 72;
    }

    /**
     * Get the image.
     * 
     * @param width the width
     * @param height the height
     * @param clip not supported
     * @param drawbg not supported
     * @param wait not supported
     */
    @Override
    @Nonnull
    public BufferedImage getImage( int width, int height, @Nullable Rectangle2D clip, boolean drawbg, boolean wait ) {
        BufferedImage image = new BufferedImage( width, height, BufferedImage.TYPE_INT_ARGB );
        if( pdfPage != null ) {
            Graphics2D g = (Graphics2D)image.getGraphics();
            renderPage( g, new Rectangle( width, height ) );
            g.dispose();
        }
        return image;
    }

    /**
     * Render the page into the given graphics.
     * 
     * @param g the graphics to paint on
     * @param bounds the target bounds
     */
    @Override
    public void renderPage( @Nonnull Graphics2D g, Rectangle2D bounds ) {
        if (pdfPage == null) {
            return;
        }
        PDFRenderer pdfRenderer = new PDFRenderer( pdfPage, g, bounds, background );
        if( PdfcSession.hasSession()
            && "true".equals(PdfcSession.getSession().getSessionProperties().getProperty("ocr.active") )) {
            pdfRenderer.setShouldScaleDown( false );
        }
        pdfRenderer.go( true );
    }

    /**
     * Get the page error
     * 
     * @return the page error. Can be null.
     */
    @Override
    @Nullable
    public Exception getRecentError() {
        return recentError;
    }

    /**
     * Get the page bounds.
     * 
     * @return the bounds of the page.
     */
    @Override
    @Nonnull
    public Rectangle2D getBounds() {
        return bounds;
    }

    /**
     * Get the bounds of the given page boundary.
     * 
     * @param ref the page boundary
     * @return the bounds or null
     */
    @Override
    @Nullable
    public Rectangle2D getPageBounds( PageBoundaries ref ) {
        return pageBoundaries.get( ref );
    }

    /**
     * <I>Release the pdfPage for the GC to free resources.</I>
     */
    @Override
    public void releaseResources() {
        this.pdfPage = null;
    }

    /**
     * Set the recent error.
     * @param recentError the error, can be null
     */
    void setRecentError( @Nullable Exception recentError ) {
        this.recentError = recentError;
    }

}
