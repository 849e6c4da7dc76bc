/*
 * Tests text extraction: the position and font of text runs, splitting at wide TJ gaps,
 * right-to-left words, whitespace width estimates, filtering by required features, page
 * enumeration with progress, and paragraph grouping under the original-order filter. twoLines
 * builds the shared sample: two bold words on one baseline and a regular line below them.
 */
package com.inet.pdfc.plugin.pdfparser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.pdfc.generator.continuous.structure.StructureElement;
import com.inet.pdfc.host.HostExample;
import com.inet.pdfc.model.Document;
import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.model.ElementType;
import com.inet.pdfc.model.EnumerationProgress;
import com.inet.pdfc.model.TextElement;
import com.inet.pdfc.plugin.interfaces.DocumentFactory;

import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.junit.jupiter.api.Test;

import java.awt.Font;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

class PageTextTest {

    /**
     * Draws "Hello" at x 72 and "World" at x 200, both in bold at baseline 700, then "Second line"
     * in regular Helvetica at baseline 650.
     */
    private static byte[] twoLines() throws Exception {
        return TestPdfs.pdf( ( doc, page, cs ) -> {
            PDType1Font bold = new PDType1Font( Standard14Fonts.FontName.HELVETICA_BOLD );
            TestPdfs.text( cs, bold, 72, 700, "Hello" );
            TestPdfs.text( cs, bold, 200, 700, "World" );
            TestPdfs.text( cs, TestPdfs.HELVETICA, 72, 650, "Second line" );
        } );
    }

    @Test
    void linesAtTheirPositionsWithFontInfo() throws Exception {
        List<DrawableElement> elements = TestPdfs.elements( twoLines() );
        assertEquals( 3, elements.size() );
        TextElement hello = (TextElement)elements.get( 0 );
        TextElement world = (TextElement)elements.get( 1 );
        assertEquals( "Hello", hello.getText() );
        assertEquals( "World", world.getText() );
        assertEquals( "Second line", ( (TextElement)elements.get( 2 ) ).getText() );
        assertEquals( 72, hello.getX(), 0.5 );
        // y is measured from the top, so baseline 700 becomes 792 - 700 = 92 within half a unit.
        assertEquals( 792 - 700, hello.getY(), 0.5 );
        assertEquals( 792 - 650, elements.get( 2 ).getY(), 0.5 );
        // The two words on one line stay separate elements, and the second starts right of the
        // first one's box.
        assertTrue( world.getX() > hello.getBounds().getMaxX() );
        assertEquals( "Helvetica", hello.getFontInfo().getFamilyName() );
        assertEquals( Font.BOLD, hello.getFontInfo().getStyle() );
    }

    @Test
    void wideGapInTJSplitsTheText() throws Exception {
        // TJ adjustments are thousandths of an em and move the text right when negative: -3000 at
        // 12 points is a 36 unit gap, -100 only 1.2 units. Only the gap below -1000 is expected to
        // split the text.
        for( float gap : new float[] { -3000, -100 } ) {
            List<DrawableElement> elements = TestPdfs.elements( TestPdfs.pdf( ( doc, page, cs ) -> {
                cs.beginText();
                cs.setFont( TestPdfs.HELVETICA, 12 );
                cs.newLineAtOffset( 72, 700 );
                cs.showTextWithPositioning( new Object[] { "Left", gap, "Right" } );
                cs.endText();
            } ) );
            assertEquals( gap < -1000 ? 2 : 1, elements.size(), "gap " + gap );
            // each part as wide as its glyphs and the adjustments within it, the part after the gap where it is drawn
            double left = TestPdfs.HELVETICA.getStringWidth( "Left" ) * 12 / 1000;
            double right = TestPdfs.HELVETICA.getStringWidth( "Right" ) * 12 / 1000;
            Rectangle2D last = elements.get( elements.size() - 1 ).getBounds();
            // For -3000 the second part starts at 72 + width of "Left" + 36 and is as wide as
            // "Right". For -100 the single element starts at 72 and spans both words plus 1.2.
            assertEquals( gap < -1000 ? 72 + left - gap * 12 / 1000 : 72, last.getX(), 0.1 );
            assertEquals( gap < -1000 ? right : left + right - gap * 12 / 1000, last.getWidth(), 0.1 );
        }
    }

    @Test
    void rightToLeftPageAfterLatinPageAndWhitespaceWidths() throws Exception {
        // The test reads this font file from the system font folder, so that file must be present.
        File dejaVuFile = new File( "/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf" );
        byte[] pdf = TestPdfs.pdf( ( doc, page, cs ) -> {
            // a subset without a space glyph
            TestPdfs.text( cs, PDType0Font.load( doc, dejaVuFile ), 72, 700, "LeftToRightTextWithoutSpaces" );
        }, ( doc, page, cs ) -> {
            // a PDF draws right-to-left text in visual order; the whole font, with its character map, is embedded
            TestPdfs.text( cs, PDType0Font.load( doc, new FileInputStream( dejaVuFile ), false ), 72, 700, new StringBuilder( "שלום עולם" ).reverse().toString() );
        } );
        Document doc = TestPdfs.read( pdf, List.of(), HostExample.FEATURES );
        TextElement latin = (TextElement)doc.getPage( 0 ).getElementList().getList().get( 0 );
        List<DrawableElement> words = doc.getPage( 1 ).getElementList().getList();
        assertEquals( 2, words.size() );
        assertEquals( "שלום", ( (TextElement)words.get( 0 ) ).getText() );
        assertEquals( "עולם", ( (TextElement)words.get( 1 ) ).getText() );
        // In right-to-left order the first word lies to the right of the second.
        assertTrue( words.get( 0 ).getX() > words.get( 1 ).getX() );
        // the space glyph's width, else one estimated from the descriptor's ascent (928 thousandths of an em)
        FontInfoCache.PDFFontInfo hebrew = (FontInfoCache.PDFFontInfo)( (TextElement)words.get( 0 ) ).getFontInfo();
        // Hebrew comes from the fully embedded font, which has a space glyph, giving 0.318 * 12 =
        // 3.816. The Latin subset has no space glyph, so its estimate is 0.928 * 150 * 12 / 500,
        // about 3.34.
        assertEquals( 0.318 * 12, hebrew.getWSWidth( 12 ), 0.05 );
        assertEquals( 0.928 * 150 * 12 / 500, ( (FontInfoCache.PDFFontInfo)latin.getFontInfo() ).getWSWidth( 12 ), 0.05 );
    }

    @Test
    void requiredFeaturesAndPageEnumeration() throws Exception {
        byte[] pdf = TestPdfs.pdf( ( doc, page, cs ) -> {
            TestPdfs.text( cs, TestPdfs.HELVETICA, 72, 700, "text" );
            cs.addRect( 72, 500, 100, 50 );
            cs.fill();
        }, ( doc, page, cs ) -> TestPdfs.text( cs, TestPdfs.HELVETICA, 72, 700, "two" ) );
        // With only the shapes feature requested, the text runs are dropped and the filled
        // rectangle stays as the single Shape element.
        Document shapesOnly = TestPdfs.read( pdf, List.of(), DocumentFactory.FEATURE.shapes );
        List<DrawableElement> elements = shapesOnly.getPage( 0 ).getElementList().getList();
        assertEquals( 1, elements.size() );
        assertEquals( ElementType.Shape, elements.get( 0 ).getType() );
        // Page indexes outside 0..1 give null, both past the end and below zero.
        assertNull( shapesOnly.getPage( 2 ) );
        assertNull( shapesOnly.getPage( -1 ) );

        List<Double> progress = new ArrayList<>();
        // The progress consumer receives the fraction done after each page: 0.5 after the first of
        // two pages, then 1.0.
        EnumerationProgress pages = shapesOnly.getPages( progress::add, 0 );
        int count = 0;
        while( pages.hasMoreElements() ) {
            // Pages come out in order, and each one's index equals its position in the
            // enumeration.
            assertEquals( count++, pages.nextElement().getPageIndex() );
        }
        assertEquals( 2, count );
        assertEquals( List.of( 0.5, 1.0 ), progress );
        assertEquals( 1.0, pages.getProgress() );
    }

    @Test
    void originalOrderGroupsParagraphs() throws Exception {
        // The extra argument is a setting for the parser; with it, the texts are grouped into
        // paragraph elements.
        List<DrawableElement> elements = TestPdfs.elements( twoLines(), "FILTERS=ORIGINALORDER" );
        // The number of paragraphs is not fixed; only their type and the order of their children
        // are checked.
        assertTrue( elements.size() >= 1 );
        List<DrawableElement> texts = new ArrayList<>();
        for( DrawableElement e : elements ) {
            assertEquals( ElementType.Paragraph, e.getType() );
            texts.addAll( ( (StructureElement)e ).getChildren() );
        }
        assertEquals( List.of( "Hello", "World", "Second line" ), texts.stream().map( e -> ( (TextElement)e ).getText() ).toList() );
    }
}
