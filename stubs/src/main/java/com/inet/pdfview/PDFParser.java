// Replacement of the PDF library on PDFBox: prepares an annotation appearance stream as the content of a page
package com.inet.pdfview;

import com.inet.logging.Logger;
import com.inet.pdfview.font.PDFFont;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;

import java.awt.geom.Rectangle2D;
import java.util.Map;

/**
 * Makes an appearance stream with its resources the content of an appearance page, so that PDFRenderer reads or
 * draws it like a page.
 */
public class PDFParser {

    public static final Logger         LOGGER = new Logger( "pdfview" );

    private final PDFPage              page;

    private final COSStream            stream;

    private final COSDictionary        resources;

    private final CacheAccess          cache;

    private final Map<PDFont, PDFFont> fontCache;

    public PDFParser( PDFPage page, COSStream stream, COSDictionary resources, CacheAccess cache, Map<PDFont, PDFFont> fontCache ) {
        this.page = page;
        this.stream = stream;
        this.resources = resources;
        this.cache = cache;
        this.fontCache = fontCache;
    }

    /**
     * @param wait not used, the work is done at once
     */
    public void go( boolean wait ) {
        Rectangle2D box = page.getPageBounds( "MediaBox" );
        PDPage pdPage = new PDPage( new PDRectangle( (float)box.getX(), (float)box.getY(), (float)box.getWidth(), (float)box.getHeight() ) );
        pdPage.getCOSObject().setItem( COSName.CONTENTS, stream );
        if( resources != null ) {
            pdPage.setResources( new PDResources( resources ) );
        }
        page.pdPage = pdPage;
        page.cache = cache;
        page.fontCache = fontCache;
    }
}
