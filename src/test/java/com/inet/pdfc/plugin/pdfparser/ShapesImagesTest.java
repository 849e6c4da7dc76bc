/*
 * Builds one-page PDFs with PDFBox through TestPdfs and checks the elements the plug-in reads from
 * the first page. It covers the fill and stroke paints, line width and bounds of shapes, and that
 * two draws of one image XObject share an image key and metadata. It also checks that images
 * disappear when only the text feature is read, and that marked-content tags become nested
 * structure elements only when the profile asks for PDF structure.
 */
package com.inet.pdfc.plugin.pdfparser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.pdfc.generator.continuous.structure.StructureElement;
import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.model.ElementType;
import com.inet.pdfc.model.ImageElement;
import com.inet.pdfc.model.ImageMetaData;
import com.inet.pdfc.model.ShapeElement;
import com.inet.pdfc.model.TextElement;
import com.inet.pdfc.plugin.interfaces.DocumentFactory;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.junit.jupiter.api.Test;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.List;

class ShapesImagesTest {

    @Test
    void filledRectangleAndStrokedLine() throws Exception {
        List<DrawableElement> elements = TestPdfs.elements( TestPdfs.pdf( ( doc, page, cs ) -> {
            cs.setNonStrokingColor( Color.RED );
            cs.addRect( 100, 600, 200, 50 );
            cs.fill();
            cs.setStrokingColor( Color.BLUE );
            cs.setLineWidth( 3 );
            cs.moveTo( 100, 500 );
            cs.lineTo( 300, 500 );
            cs.stroke();
        } ) );
        // One fill and one stroke are expected as exactly two elements, in drawing order.
        assertEquals( 2, elements.size() );
        ShapeElement rect = (ShapeElement)elements.get( 0 );
        assertEquals( Color.RED, rect.getFillPaint() );
        // The rectangle is only filled, so no stroke paint is expected.
        assertNull( rect.getStrokePaint() );
        assertEquals( 100, rect.getBounds().getX(), 0.5 );
        // The assertion expects a top-down y: on a 792 pt Letter page the rectangle spans PDF y
        // 600 to 650, so its top edge at 650 maps to 792 - 650 = 142.
        assertEquals( 792 - 650, rect.getBounds().getY(), 0.5 );
        assertEquals( 200, rect.getBounds().getWidth(), 0.5 );
        ShapeElement line = (ShapeElement)elements.get( 1 );
        assertEquals( Color.BLUE, line.getStrokePaint() );
        assertEquals( 3, line.getStroke().getLineWidth(), 0.01 );
        // The line lies at PDF y 500, so its centre is expected at 792 - 500 = 292 whatever the
        // width of the stroke.
        assertEquals( 792 - 500, line.getBounds().getCenterY(), 0.5 );
    }

    @Test
    void imageDrawnTwiceSharesItsKey() throws Exception {
        BufferedImage picture = new BufferedImage( 20, 10, BufferedImage.TYPE_INT_RGB );
        picture.setRGB( 5, 5, 0xFF00FF );
        byte[] pdf = TestPdfs.pdf( ( doc, page, cs ) -> {
            // A single XObject is drawn twice, so both draws refer to the same image resource,
            // which is why equal keys are expected.
            PDImageXObject image = LosslessFactory.createFromImage( doc, picture );
            cs.drawImage( image, 100, 600, 40, 20 );
            cs.drawImage( image, 300, 600, 40, 20 );
        } );
        List<DrawableElement> elements = TestPdfs.elements( pdf );
        ImageElement first = (ImageElement)elements.get( 0 );
        ImageElement second = (ImageElement)elements.get( 1 );
        assertNotNull( first.getImageKey() );
        assertEquals( first.getImageKey(), second.getImageKey() );
        // Bounds are in page units: the second draw is placed at x 300 and scaled to 40 wide,
        // though the picture is 20 pixels wide.
        assertEquals( 300, second.getBounds().getX(), 0.5 );
        assertEquals( 40, second.getBounds().getWidth(), 0.5 );
        // A TYPE_INT_RGB picture has no alpha channel, so LosslessFactory adds no soft mask; the
        // expected metadata is format png, colour model RGB and no alpha mask.
        assertEquals( "png", first.getImageMetaData().get( ImageMetaData.KEY.FORMAT ) );
        assertEquals( "RGB", first.getImageMetaData().get( ImageMetaData.KEY.COLORMODEL ) );
        assertEquals( false, first.getImageMetaData().get( ImageMetaData.KEY.ALPHAMASK ) );

        // With only the text feature and an empty profile, the same PDF is expected to give no
        // elements at all, so the images are dropped.
        List<DrawableElement> textOnly = TestPdfs.read( pdf, List.of(), DocumentFactory.FEATURE.text ).getPage( 0 ).getElementList().getList();
        assertTrue( textOnly.isEmpty() );
    }

    @Test
    void taggedStructureOnlyWithUsePdfStructure() throws Exception {
        byte[] pdf = TestPdfs.pdf( ( doc, page, cs ) -> {
            // Only marked-content tags are written into the content stream; the document gets no
            // structure tree.
            cs.beginMarkedContent( COSName.P );
            TestPdfs.text( cs, TestPdfs.HELVETICA, 72, 700, "Paragraph" );
            cs.endMarkedContent();
            cs.beginMarkedContent( COSName.getPDFName( "Table" ) );
            cs.beginMarkedContent( COSName.getPDFName( "TR" ) );
            cs.beginMarkedContent( COSName.getPDFName( "TD" ) );
            TestPdfs.text( cs, TestPdfs.HELVETICA, 72, 600, "Cell" );
            cs.endMarkedContent();
            cs.endMarkedContent();
            cs.endMarkedContent();
        } );
        // Each KEY=VALUE entry becomes a profile setting through TestPdfs.read.
        List<DrawableElement> elements = TestPdfs.elements( pdf, "USE_PDF_STRUCTURE=true", "FILTERS=ORIGINALORDER" );
        assertEquals( 2, elements.size() );
        StructureElement paragraph = (StructureElement)elements.get( 0 );
        assertEquals( ElementType.Paragraph, paragraph.getType() );
        assertEquals( "Paragraph", ( (TextElement)paragraph.getChildren().get( 0 ) ).getText() );
        StructureElement table = (StructureElement)elements.get( 1 );
        assertEquals( ElementType.Table, table.getType() );
        // The table's first child is expected to be the cell itself, so the TR level does not
        // appear as an element of its own.
        StructureElement cell = (StructureElement)table.getChildren().get( 0 );
        assertEquals( ElementType.TableCell, cell.getType() );
        assertEquals( "Cell", ( (TextElement)cell.getChildren().get( 0 ) ).getText() );

        // Without the profile, the same PDF must give only plain text elements and no structure
        // elements.
        for( DrawableElement e : TestPdfs.elements( pdf ) ) {
            assertTrue( e instanceof TextElement );
        }
    }
}
