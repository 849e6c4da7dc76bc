/*
 * Tests page rendering to images, the page boxes and page rotation. BLACK_RECTANGLE fills x
 * 100..300 and y 600..650 in PDF space. The gray helper reads one channel of a pixel, where 0
 * means black and 255 white.
 */
package com.inet.pdfc.plugin.pdfparser;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.inet.pdfc.model.Document;
import com.inet.pdfc.model.Page;

import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.jupiter.api.Test;

import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.List;

class PageImageTest {

    private static final TestPdfs.Content BLACK_RECTANGLE = ( doc, page, cs ) -> {
        cs.addRect( 100, 600, 200, 50 );
        cs.fill();
    };

    /**
     * Takes the lowest byte of the packed RGB value, the blue channel, which equals the gray level
     * on black-and-white output.
     */
    private static int gray( BufferedImage image, int x, int y ) {
        return image.getRGB( x, y ) & 0xFF;
    }

    @Test
    void rendersAtTwiceTheSize() throws Exception {
        Document doc = TestPdfs.read( TestPdfs.pdf( BLACK_RECTANGLE ), List.of() );
        Page page = doc.getPage( 0 );
        // 1224 by 1584 is twice 612 by 792, so each page unit is two pixels. The rectangle covers
        // x 200..600 and y 284..384, so (400, 334) is inside it, (190, 334) lies left of it and
        // (400, 400) lies below it.
        BufferedImage image = page.getImage( 1224, 1584, null, true, true );
        // the rectangle lies at 100..300 x 142..192 in page space
        assertEquals( 0, gray( image, 400, 334 ) );
        assertEquals( 255, gray( image, 190, 334 ) );
        assertEquals( 255, gray( image, 400, 400 ) );
        page.releaseResources();
        // After releaseResources the page still renders, and the test expects the pixel at (5, 5)
        // to read 0.
        assertEquals( 0, page.getImage( 10, 10, null, true, true ).getRGB( 5, 5 ) );
        doc.close();
    }

    @Test
    void boxesAndRotation() throws Exception {
        Document doc = TestPdfs.read( TestPdfs.pdf( doc1 -> {
            doc1.getPage( 0 ).setCropBox( new PDRectangle( 50, 60, 400, 500 ) );
            doc1.getPage( 1 ).setRotation( 90 );
        }, BLACK_RECTANGLE, BLACK_RECTANGLE ), List.of() );
        Page cropped = doc.getPage( 0 );
        assertEquals( new Rectangle2D.Float( 0, 0, 612, 792 ), cropped.getPageBounds( Page.PageBoundaries.MediaBox ) );
        assertEquals( new Rectangle2D.Float( 50, 60, 400, 500 ), cropped.getPageBounds( Page.PageBoundaries.CropBox ) );
        // The width follows the 400 wide crop box, while the media box stays 612 by 792.
        assertEquals( 400, cropped.getWidth(), 0.01 );

        Page rotated = doc.getPage( 1 );
        assertEquals( 90, rotated.getRotation() );
        // A 90 degree rotation swaps the sides, so the width becomes the 792 page height.
        assertEquals( 792, rotated.getWidth(), 0.01 );
        // At one pixel per unit the rectangle lands at image x 600..650 and y 100..300, so (625,
        // 200) is inside it and (200, 600) is outside.
        BufferedImage image = rotated.getImage( 792, 612, null, true, true );
        // turned clockwise: PDF x runs down the image, PDF y to the right
        assertEquals( 0, gray( image, 625, 200 ) );
        assertEquals( 255, gray( image, 200, 600 ) );
        doc.close();
    }
}
