/*
 * Builds PDFs in memory with PDFBox and reads them back through the plug-in. pdf adds one Letter
 * page per Content, drawing each page while its content stream is open, applies the optional
 * Change and returns the saved bytes. read starts the host, takes the first DocumentFactory and
 * reads the bytes with the given features, then attaches a profile parsed from KEY=VALUE strings.
 * elements and texts pull the element list or the joined text out of a read page.
 */
package com.inet.pdfc.plugin.pdfparser;

import com.inet.pdfc.config.PropertiesProfile;
import com.inet.pdfc.host.HostExample;
import com.inet.pdfc.model.Document;
import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.model.Page;
import com.inet.pdfc.model.TextElement;
import com.inet.pdfc.plugin.PluginManager;
import com.inet.pdfc.plugin.interfaces.DocumentFactory;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Properties;

/**
 * The tests' one helper: makes PDFs with PDFBox and reads them through the plug-in as the host example joins it.
 */
final class TestPdfs {

    /**
     * One of the standard 14 fonts, so no font file is embedded or needed.
     */
    static final PDFont HELVETICA = new PDType1Font( Standard14Fonts.FontName.HELVETICA );

    /**
     * Called once per page with that page's open content stream.
     */
    interface Content {
        void draw( PDDocument doc, PDPage page, PDPageContentStream cs ) throws IOException;
    }

    /**
     * Runs after every page is drawn and before saving.
     */
    interface Change {
        void apply( PDDocument doc ) throws IOException;
    }

    /** One Letter page a content, then the change to the document (metadata, annotations, encryption, ...). */
    static byte[] pdf( Change change, Content... pages ) throws IOException {
        try( PDDocument doc = new PDDocument() ) {
            for( Content content : pages ) {
                PDPage page = new PDPage( PDRectangle.LETTER );
                doc.addPage( page );
                // The content stream is closed before the next page is added or the document is
                // saved, which finishes the page's content.
                try( PDPageContentStream cs = new PDPageContentStream( doc, page ) ) {
                    content.draw( doc, page, cs );
                }
            }
            // The overload without a Change passes null here.
            if( change != null ) {
                change.apply( doc );
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            doc.save( out );
            return out.toByteArray();
        }
    }

    static byte[] pdf( Content... pages ) throws IOException {
        return pdf( null, pages );
    }

    /**
     * x and y are the baseline start in PDF space, measured from the bottom left; for example, y
     * 700 on a Letter page lies 92 pt below the top edge.
     */
    static void text( PDPageContentStream cs, PDFont font, float x, float y, String text ) throws IOException {
        cs.beginText();
        cs.setFont( font, 12 );
        cs.newLineAtOffset( x, y );
        cs.showText( text );
        cs.endText();
    }

    static DocumentFactory factory() {
        HostExample.start();
        return PluginManager.get( DocumentFactory.class ).get( 0 );
    }

    /** Reads with the given features and the profile of KEY=VALUE entries. */
    static Document read( byte[] pdf, List<String> profile, DocumentFactory.FEATURE... features ) throws Exception {
        // The profile is attached only after the document is read; the tests take pages only after
        // read returns.
        Document doc = factory().readDocumentReduced( pdf, "test.pdf", null, features );
        Properties values = new Properties();
        for( String entry : profile ) {
            // The split is at the first '=', so "FILTERS=ORIGINALORDER" gives key FILTERS and
            // value ORIGINALORDER, and any further '=' stays in the value; an entry without '='
            // makes substring throw.
            values.put( entry.substring( 0, entry.indexOf( '=' ) ), entry.substring( entry.indexOf( '=' ) + 1 ) );
        }
        doc.setProfile( new PropertiesProfile( values ) );
        return doc;
    }

    /** The texts of the page's text elements, in order, joined by a space. */
    static String texts( Page page ) {
        StringBuilder result = new StringBuilder();
        for( DrawableElement e : page.getElementList().getList() ) {
            if( e instanceof TextElement text ) {
                // A space goes only before the second and later texts, so texts "A" and "B" give
                // "A B"; non-text elements are skipped.
                result.append( result.length() > 0 ? " " : "" ).append( text.getText() );
            }
        }
        return result.toString();
    }

    /** The elements of the first page, read with every feature. */
    static List<DrawableElement> elements( byte[] pdf, String... profile ) throws Exception {
        // With no profile arguments the list is empty, so only defaults apply; only page 0 is
        // returned.
        return read( pdf, List.of( profile ), HostExample.FEATURES ).getPage( 0 ).getElementList().getList();
    }
}
