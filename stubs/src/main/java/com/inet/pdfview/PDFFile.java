// Replacement of the PDF library on PDFBox: an opened PDF file whose pages are read into a ParserListener
package com.inet.pdfview;

import com.inet.pdfview.control.ControlData;
import com.inet.pdfview.data.IDataBuffer;
import com.inet.pdfview.decrypt.PDFDecrypter;
import com.inet.pdfview.error.PDFParseException;
import com.inet.pdfview.font.PDFFont;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDTerminalField;

import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A PDF document opened with PDFBox. Each getPage call fires the page's content, annotations and form fields at the listener.
 */
public class PDFFile {

    private final PDDocument document;

    private final CacheAccess cache;

    private final ParserListener listener;

    private final Map<PDFont, PDFFont> fontCache = new HashMap<>();

    private boolean downScaling = true;

    /**
     * Opens a PDF file; the data is read completely, so the buffer may be closed afterwards.
     *
     * @param buf the data
     * @param filename the name of the file, for messages
     * @param password the password or null
     * @param cache the cache for fonts and images
     * @param listener receives the content of the pages
     * @throws PDFParseException if the file cannot be read; a DecryptionExcpetion for a missing or wrong password
     */
    public PDFFile( IDataBuffer buf, String filename, String password, CacheAccess cache, ParserListener listener ) throws PDFParseException {
        try {
            document = Loader.loadPDF( buf.getBytes(), password == null ? "" : password );
        } catch( InvalidPasswordException e ) {
            throw new PDFDecrypter.DecryptionExcpetion( e, filename, password != null && !password.isEmpty() );
        } catch( IOException | RuntimeException e ) {
            throw new PDFParseException( "Cannot read " + filename + ": " + e.getMessage(), e );
        }
        if( document.isEncrypted() ) {
            document.setAllSecurityToBeRemoved( true );
        }
        this.cache = cache;
        this.listener = listener;
        listener.setCrystalReportsExport( isCrystalReportExport() );
    }

    public int getNumPages() {
        return document.getNumberOfPages();
    }

    /**
     * Reads a page: fires startPage, the content, and (if annotations are wanted) the annotations and form fields at the
     * listener. Errors are recorded at the page.
     *
     * @param n the page index
     * @return the page
     */
    public PDFPage getPage( int n ) {
        PDFPage page;
        try {
            page = new PDFPage( n, document.getPage( n ), document, cache, fontCache, downScaling );
        } catch( RuntimeException e ) {
            page = new PDFPage( n, new PDPage(), document, cache, fontCache, downScaling );
            page.setRecentError( e );
        }
        listener.startPage( page );
        PDFRenderer r = new PDFRenderer( page );
        r.setParserListener( listener );
        r.go( true );
        if( listener.doRead( ParserListener.ELEMENT_TYPE.annotation ) ) {
            try {
                readAnnotations( page );
            } catch( IOException | RuntimeException e ) {
                page.setRecentError( e );
            }
        }
        return page;
    }

    /**
     * Reports the annotations of the page that are no widgets, then the widgets of the form fields on the page.
     */
    private void readAnnotations( PDFPage page ) throws IOException {
        Set<COSDictionary> onPage = new HashSet<>();
        COSArray annots = page.pdPage.getCOSObject().getCOSArray( COSName.ANNOTS );
        for( int i = 0; annots != null && i < annots.size(); i++ ) {
            // the raw element keeps the object number of a reference
            PDFObject annot = new PDFObject( annots.get( i ), document, fontCache );
            COSDictionary dict = annot.getDictionary();
            if( dict != null && onPage.add( dict ) && !COSName.WIDGET.equals( dict.getCOSName( COSName.SUBTYPE ) ) ) {
                listener.addAnnotationElement( annot, page, null, cache );
            }
        }
        PDAcroForm form = document.getDocumentCatalog().getAcroForm( null );
        if( form == null ) {
            return;
        }
        for( PDField field : form.getFieldTree() ) {
            if( field instanceof PDTerminalField terminal ) {
                for( PDAnnotationWidget widget : terminal.getWidgets() ) {
                    if( onPage.contains( widget.getCOSObject() ) ) {
                        listener.addControl( new ControlData( terminal, widget, new PDFObject( widget.getCOSObject(), document, fontCache ),
                                                              page.getPageIndex() ) );
                    }
                }
            }
        }
    }

    private String info( COSName key ) {
        return document.getDocumentInformation().getCOSObject().getString( key );
    }

    /**
     * @return the raw PDF date string, e.g. "D:20240102030405+01'00'", or null
     */
    public String getCreationDate() {
        return info( COSName.CREATION_DATE );
    }

    /**
     * @return the raw PDF date string or null
     */
    public String getModDate() {
        return info( COSName.MOD_DATE );
    }

    public String getCreator() {
        return info( COSName.CREATOR );
    }

    public String getProducer() {
        return info( COSName.PRODUCER );
    }

    public String getTitle() {
        return info( COSName.TITLE );
    }

    public String getAuthor() {
        return info( COSName.AUTHOR );
    }

    /**
     * @return whether Crystal Reports produced or created the file
     */
    public boolean isCrystalReportExport() {
        String producer = getProducer();
        String creator = getCreator();
        return producer != null && producer.contains( "Crystal Reports" ) || creator != null && creator.contains( "Crystal Reports" );
    }

    /**
     * @param downScaling whether the pages read from now on may scale large images down
     */
    public void setDownScaling( boolean downScaling ) {
        this.downScaling = downScaling;
    }

    public void close() {
        try {
            document.close();
        } catch( IOException e ) {
            PDFParser.LOGGER.warn( e );
        }
    }

    /**
     * @param array an array of 4 numbers
     * @return the rectangle with x, y at the minimum of the coordinates
     * @throws PDFParseException if the object is no array of 4 numbers
     */
    public static Rectangle2D.Float parseRect( PDFObject array ) throws PDFParseException {
        PDFObject[] v = array.getArray();
        if( v.length != 4 ) {
            throw new PDFParseException( "Rectangle needs 4 numbers, found " + v.length );
        }
        float x1 = v[0].getFloatValue(), y1 = v[1].getFloatValue(), x2 = v[2].getFloatValue(), y2 = v[3].getFloatValue();
        return new Rectangle2D.Float( Math.min( x1, x2 ), Math.min( y1, y2 ), Math.abs( x2 - x1 ), Math.abs( y2 - y1 ) );
    }
}
