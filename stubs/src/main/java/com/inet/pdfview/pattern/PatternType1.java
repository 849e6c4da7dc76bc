// Replacement of the PDF library on PDFBox: tiling patterns (pattern type 1)
package com.inet.pdfview.pattern;

import com.inet.pdfview.PDFParser;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.graphics.pattern.PDTilingPattern;
import org.apache.pdfbox.rendering.PDFRenderer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.TexturePaint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PatternType1 {

    /**
     * The paint of a tiling pattern: one cell is drawn through PDFBox like an image (y down from the top left corner
     * of the pattern's bounding box), repeated by the steps, and mapped to page space by the transform.
     */
    public static class AWTPaint implements Paint {

        /** the largest side of the rendered tile in pixels */
        private static final int      MAX_TILE = 2048;

        private final PDTilingPattern pattern;

        private final Color           color;

        private final AffineTransform transform;

        private TexturePaint          texture;

        /**
         * @param pattern the tiling pattern
         * @param color the colour of an uncoloured pattern, null for a coloured one
         * @param transform pattern space to page space
         */
        public AWTPaint( PDTilingPattern pattern, Color color, AffineTransform transform ) {
            this.pattern = pattern;
            this.color = color;
            PDRectangle box = pattern.getBBox();
            this.transform = new AffineTransform( transform );
            this.transform.translate( box.getLowerLeftX(), box.getUpperRightY() );
            this.transform.scale( 1, -1 );
        }

        /**
         * Draws one cell of the pattern: the bounding box with its top left corner at 0, 0, one unit of g a unit of
         * pattern space, y down.
         *
         * @param g the target
         */
        public void draw( Graphics2D g ) {
            PDRectangle box = pattern.getBBox();
            Graphics2D g2 = (Graphics2D)g.create();
            try {
                PDPage cell = new PDPage( box );
                PDResources resources = pattern.getResources();
                if( resources != null ) {
                    cell.setResources( resources );
                }
                PDDocument doc = new PDDocument();
                List<PDStream> contents = new ArrayList<>();
                if( color != null ) {
                    // an uncoloured pattern paints with the colour given with it
                    float[] c = color.getRGBColorComponents( null );
                    String set = String.format( Locale.ROOT, "%f %f %f rg %f %f %f RG\n", c[0], c[1], c[2], c[0], c[1], c[2] );
                    contents.add( new PDStream( doc, new ByteArrayInputStream( set.getBytes() ) ) );
                }
                contents.add( pattern.getContentStream() );
                cell.setContents( contents );
                doc.addPage( cell );
                g2.setBackground( new Color( 0, 0, 0, 0 ) );
                new PDFRenderer( doc ).renderPageToGraphics( 0, g2 );
            } catch( IOException e ) {
                PDFParser.LOGGER.warn( "pattern cell not drawn: " + e );
            } finally {
                g2.dispose();
            }
        }

        public double getXStep() {
            return pattern.getXStep();
        }

        public double getYStep() {
            return pattern.getYStep();
        }

        /**
         * @return the space of draw to page space, the page's initial transform included
         */
        public AffineTransform getTransform() {
            return new AffineTransform( transform );
        }

        /**
         * @return whether the resources of the cell hold an image
         */
        public boolean hasImage() {
            PDResources resources = pattern.getResources();
            if( resources != null ) {
                for( COSName name : resources.getXObjectNames() ) {
                    if( resources.isImageXObject( name ) ) {
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * @return the size of the cell (its bounding box) in pattern space units, at least 1 by 1
         */
        public Rectangle getPatternSize() {
            PDRectangle box = pattern.getBBox();
            return new Rectangle( Math.max( 1, (int)Math.ceil( box.getWidth() ) ), Math.max( 1, (int)Math.ceil( box.getHeight() ) ) );
        }

        /**
         * Tiles a rendered cell: a texture over one step in pattern space, used through the pattern transform.
         */
        @Override
        public PaintContext createContext( ColorModel cm, Rectangle deviceBounds, Rectangle2D userBounds, AffineTransform xform,
                                           RenderingHints hints ) {
            AffineTransform toDevice = new AffineTransform( xform );
            toDevice.concatenate( transform );
            if( texture == null ) {
                double xStep = Math.max( Math.abs( getXStep() ), 1e-3 );
                double yStep = Math.max( Math.abs( getYStep() ), 1e-3 );
                double resolution = Math.min( Math.max( Math.sqrt( Math.abs( toDevice.getDeterminant() ) ), 1 ),
                                              MAX_TILE / Math.max( xStep, yStep ) );
                BufferedImage tile = new BufferedImage( Math.max( 1, (int)Math.ceil( xStep * resolution ) ),
                                                        Math.max( 1, (int)Math.ceil( yStep * resolution ) ), BufferedImage.TYPE_INT_ARGB );
                Graphics2D g = tile.createGraphics();
                g.scale( tile.getWidth() / xStep, tile.getHeight() / yStep );
                draw( g );
                g.dispose();
                texture = new TexturePaint( tile, new Rectangle2D.Double( 0, 0, xStep, yStep ) );
            }
            return texture.createContext( cm, deviceBounds, userBounds, toDevice, hints );
        }

        @Override
        public int getTransparency() {
            return TRANSLUCENT;
        }
    }
}
