/*
 * Tests the tiling-pattern paints the parser produces, converting and comparing them through the
 * plugin's extension points, and font handling. It also checks that an embedded font reaches
 * DocumentFontListener and that a font named without embedded data is found in a scanned folder.
 * patternPaint builds a fresh one-page PDF on each call and returns the fill paint of its first
 * shape element.
 */
package com.inet.pdfc.plugin.pdfparser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.pdfc.config.PropertiesProfile;
import com.inet.pdfc.generator.rendercache.PdfcRenderCache;
import com.inet.pdfc.model.ShapeElement;
import com.inet.pdfc.model.TextElement;
import com.inet.pdfc.plugin.PluginManager;
import com.inet.pdfc.plugin.interfaces.DocumentFontListener;
import com.inet.pdfc.plugin.interfaces.PaintComparatorFactory;
import com.inet.pdfc.plugin.interfaces.PaintConverterFactory;
import com.inet.pdfview.pattern.PatternType1;
import com.inet.plugin.ServerPluginManager;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFontFactory;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.graphics.color.PDColor;
import org.apache.pdfbox.pdmodel.graphics.color.PDPattern;
import org.apache.pdfbox.pdmodel.graphics.pattern.PDTilingPattern;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;

class PatternsFontsTest {

    /** A page whose rectangle is filled with a 10 by 10 tiling pattern: a 5 by 5 square of the colour. */
    private static Paint patternPaint( Color color ) throws Exception {
        byte[] pdf = TestPdfs.pdf( ( doc, page, cs ) -> {
            PDTilingPattern pattern = new PDTilingPattern();
            pattern.setBBox( new PDRectangle( 10, 10 ) );
            pattern.setXStep( 10 );
            pattern.setYStep( 10 );
            pattern.setPaintType( PDTilingPattern.PAINT_COLORED );
            pattern.setTilingType( PDTilingPattern.TILING_CONSTANT_SPACING );
            pattern.setResources( new PDResources() );
            try( OutputStream out = pattern.getContentStream().createOutputStream() ) {
                // The pattern cell fills a 5 by 5 square at its origin in the given colour,
                // written as three fractions from 0 to 1 with three decimals each.
                out.write( String.format( "%.3f %.3f %.3f rg 0 0 5 5 re f", color.getRed() / 255f, color.getGreen() / 255f,
                                          color.getBlue() / 255f ).getBytes() );
            }
            // Adds the pattern to the page resources under a generated name; the colour refers to
            // that name in a pattern colour space with no underlying space.
            COSName name = page.getResources().add( pattern );
            cs.setNonStrokingColor( new PDColor( name, new PDPattern( null ) ) );
            cs.addRect( 100, 600, 100, 100 );
            cs.fill();
        } );
        // The filled rectangle is the page's first element, and its fill paint carries the
        // pattern.
        return ( (ShapeElement)TestPdfs.elements( pdf ).get( 0 ) ).getFillPaint();
    }

    @Test
    void convertsPatternPaint() throws Exception {
        Paint paint = patternPaint( Color.RED );
        assertTrue( paint instanceof PatternType1.AWTPaint );
        PaintConverterFactory converterFactory = PluginManager.get( PaintConverterFactory.class ).get( 0 );
        // The converter declares which paint class it handles, and the parsed paint must be an
        // instance of it.
        assertTrue( converterFactory.getConvertableClass().isInstance( paint ) );
        // The replacement is an AWT paint that Graphics2D can fill with directly.
        Paint converted = converterFactory.createConverter().createReplacement( paint, new PdfcRenderCache() );
        BufferedImage image = new BufferedImage( 40, 40, BufferedImage.TYPE_INT_RGB );
        Graphics2D g = image.createGraphics();
        g.setPaint( converted );
        g.fillRect( 0, 0, 40, 40 );
        // Counts the exactly red pixels along row 37 of the 40 pixel wide image.
        int red = 0;
        for( int x = 0; x < 40; x++ ) {
            red += image.getRGB( x, 37 ) == Color.RED.getRGB() ? 1 : 0;
        }
        // a 5 unit square every 10 units: about half of a row through the squares is red
        assertTrue( red >= 12 && red <= 28, "red pixels " + red );
    }

    @Test
    void comparesPatternPaintsWithTheTolerance() throws Exception {
        PaintComparatorFactory factory = PluginManager.get( PaintComparatorFactory.class ).get( 0 );
        Properties tolerant = new Properties();
        tolerant.put( "TOLERANCE_IMAGE_PIXEL_VALUE", "0.1" );
        // Empty properties leave the image pixel tolerance at its default, used here as the strict
        // case.
        Comparator<Paint> strict = factory.createComparator( new PropertiesProfile( new Properties() ) );
        Comparator<Paint> lenient = factory.createComparator( new PropertiesProfile( tolerant ) );
        Paint red = patternPaint( Color.RED );
        assertEquals( 0, strict.compare( red, patternPaint( Color.RED ) ) );
        assertEquals( 1, strict.compare( red, patternPaint( Color.BLUE ) ) );
        // A pattern paint compared with a plain colour gives -1, while different pattern colours
        // above give 1.
        assertEquals( -1, strict.compare( red, Color.RED ) );
        // Red 240 instead of 255 is a difference of 15 out of 255, about 0.06. The strict
        // comparator reports it as different, and with the tolerance set to 0.1 the two paints
        // count as equal.
        Paint nearlyRed = patternPaint( new Color( 240, 0, 0 ) );
        assertEquals( 1, strict.compare( red, nearlyRed ) );
        assertEquals( 0, lenient.compare( red, nearlyRed ) );
    }

    @Test
    void embeddedFontReachesTheListener() throws Exception {
        List<Font> fonts = new ArrayList<>();
        // The returned factory is discarded; the call comes before the listener is registered with
        // the plugin manager instance.
        TestPdfs.factory();
        // The listener only collects each Font it receives and ignores the data and cmap
        // arguments.
        ServerPluginManager.getInstance().register( DocumentFontListener.class, ( font, data, cmap ) -> fonts.add( font ) );
        TestPdfs.elements( TestPdfs.pdf( ( doc, page, cs ) -> TestPdfs.text( cs, PDType0Font.load(
            doc, new File( "/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf" ) ), 72, 700, "Embedded" ) ) );
        // One embedded font in the document gives exactly one callback.
        assertEquals( 1, fonts.size() );
        assertEquals( "DejaVu Sans", fonts.get( 0 ).getFamily() );
    }

    @Test
    void fontFolderServesNamedFont( @TempDir File dir ) throws Exception {
        // Copies a TrueType file bundled in the PDFBox jar into the temporary folder, which is
        // then scanned for fonts.
        try( InputStream in = PDFontFactory.class.getResourceAsStream( "/org/apache/pdfbox/resources/ttf/LiberationSans-Regular.ttf" ) ) {
            Files.copy( in, new File( dir, "LiberationSans-Regular.ttf" ).toPath() );
        }
        byte[] pdf = TestPdfs.pdf( ( doc, page, cs ) -> {
            // A hand-built TrueType font dictionary with only a name and an encoding carries no
            // glyph data, so the font must be looked up by its name.
            COSDictionary font = new COSDictionary();
            font.setName( COSName.TYPE, "Font" );
            font.setName( COSName.SUBTYPE, "TrueType" );
            font.setName( COSName.BASE_FONT, "LiberationSans" );
            font.setName( COSName.ENCODING, "WinAnsiEncoding" );
            TestPdfs.text( cs, PDFontFactory.createFont( font ), 72, 700, "Named" );
        } );
        // These settings turn on the font directory scan and point it at the temporary folder.
        TextElement text = (TextElement)TestPdfs.elements( pdf, "SCAN_OTF_DIRECTORIES=true", "OTF_DIRECTORIES=" + dir ).get( 0 );
        FontInfoCache.PDFFontInfo info = (FontInfoCache.PDFFontInfo)text.getFontInfo();
        // The metrics font comes from the copied file, found by the family name it declares.
        assertEquals( "Liberation Sans", info.getMetrics( 12 ).getFont().getFamily() );
    }
}
