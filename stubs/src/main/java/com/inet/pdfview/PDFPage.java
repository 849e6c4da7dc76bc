// Replacement of the PDF library on PDFBox: a page of a PDF file or of an annotation appearance
package com.inet.pdfview;

import com.inet.pdfview.decrypt.PDFDecrypter;
import com.inet.pdfview.font.PDFFont;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;

import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.Map;

/**
 * A page: its size, rotation and the transform from PDF user space to page space (Y down, rotation applied).
 */
public class PDFPage {

    /** the PDFBox page whose content is read; for an appearance set by PDFParser */
    PDPage                pdPage;

    /** the document, null for an appearance page */
    PDDocument            document;

    CacheAccess           cache;

    Map<PDFont, PDFFont>  fontCache;

    boolean               downScaling = true;

    private final int     pageIndex;

    private final int     rotation;

    private final Rectangle2D box;

    private final float   width;

    private final float   height;

    private final AffineTransform xform;

    private Exception     recentError;

    /**
     * A page of a PDF file, sized by its CropBox.
     */
    PDFPage( int pageIndex, PDPage pdPage, PDDocument document, CacheAccess cache, Map<PDFont, PDFFont> fontCache, boolean downScaling ) {
        this( pageIndex, toRect( pdPage.getCropBox() ), pdPage.getRotation() );
        this.pdPage = pdPage;
        this.document = document;
        this.cache = cache;
        this.fontCache = fontCache;
        this.downScaling = downScaling;
    }

    /**
     * A page for the appearance of an annotation.
     *
     * @param pageIndex the page index
     * @param bbox the bounding box of the appearance in form space
     * @param rotate the rotation in degrees
     * @param decrypter unused, PDFBox decrypts on loading
     * @param x unused offset
     * @param y unused offset
     */
    public PDFPage( int pageIndex, Rectangle2D bbox, int rotate, PDFDecrypter decrypter, Float x, Float y ) {
        this( pageIndex, bbox, rotate );
    }

    private PDFPage( int pageIndex, Rectangle2D box, int rotate ) {
        this.pageIndex = pageIndex;
        this.rotation = (rotate % 360 + 360) % 360;
        this.box = box;
        double x = box.getX(), y = box.getY(), w = box.getWidth(), h = box.getHeight();
        switch( rotation ) {
            case 90:
                xform = new AffineTransform( 0, 1, 1, 0, -y, -x );
                break;
            case 180:
                xform = new AffineTransform( -1, 0, 0, 1, x + w, -y );
                break;
            case 270:
                xform = new AffineTransform( 0, -1, -1, 0, y + h, x + w );
                break;
            default:
                xform = new AffineTransform( 1, 0, 0, -1, -x, y + h );
        }
        boolean swap = rotation == 90 || rotation == 270;
        width = (float)(swap ? h : w);
        height = (float)(swap ? w : h);
    }

    private static Rectangle2D toRect( PDRectangle r ) {
        return new Rectangle2D.Float( r.getLowerLeftX(), r.getLowerLeftY(), r.getWidth(), r.getHeight() );
    }

    public int getPageIndex() {
        return pageIndex;
    }

    /**
     * @return the width as displayed (rotation applied)
     */
    public float getWidth() {
        return width;
    }

    /**
     * @return the height as displayed (rotation applied)
     */
    public float getHeight() {
        return height;
    }

    public int getRotation() {
        return rotation;
    }

    public Exception getRecentError() {
        return recentError;
    }

    public void setRecentError( Exception e ) {
        recentError = e;
    }

    /**
     * @return the page in page space: 0, 0, width, height
     */
    public Rectangle2D getBounds() {
        return new Rectangle2D.Float( 0, 0, width, height );
    }

    /**
     * @param boxName MediaBox, CropBox, BleedBox, TrimBox or ArtBox
     * @return the box in PDF user space, with the defaults of the PDF specification
     */
    public Rectangle2D getPageBounds( String boxName ) {
        if( pdPage == null ) {
            return (Rectangle2D)box.clone();
        }
        switch( boxName ) {
            case "MediaBox":
                return toRect( pdPage.getMediaBox() );
            case "BleedBox":
                return toRect( pdPage.getBleedBox() );
            case "TrimBox":
                return toRect( pdPage.getTrimBox() );
            case "ArtBox":
                return toRect( pdPage.getArtBox() );
            default:
                return toRect( pdPage.getCropBox() );
        }
    }

    /**
     * @return a copy of the transform from PDF user space to page space
     */
    public AffineTransform getInitialTransform() {
        return new AffineTransform( xform );
    }

    /**
     * Applies a transform to the content before the initial transform (like the PDF operator cm).
     *
     * @param at the transform
     */
    public void addXform( AffineTransform at ) {
        xform.concatenate( at );
    }
}
