/*
 * Plugin entry point for PDF parsing. registerExtension registers the PDF document factory, the
 * paint converter and paint comparator factories, and a font factory that tags each generated font
 * with a key from the current session's store. registerHelp adds a help provider. init, reset and
 * restart do nothing.
 */
package com.inet.pdfc.plugin.pdfparser;

import com.inet.cache.font.SerializableGeneralFont;
import com.inet.logging.Logger;
import com.inet.pdfc.generator.rendercache.PdfcRenderCache;
import com.inet.pdfc.plugin.interfaces.DocumentFactory;
import com.inet.pdfc.plugin.interfaces.PaintComparatorFactory;
import com.inet.pdfc.plugin.interfaces.PaintConverterFactory;
import com.inet.pdfc.thread.PdfcSession;
import com.inet.pdfview.PDFParser;
import com.inet.pdfview.font.FontFactory;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.HelpProviderImpl;

@PluginInfo(
            id = "parser.pdf",
            dependencies = "pdfc",
            group = "pdfc.supported.documents;comparisons",
            internal = "PDFParser.jar;jbig2.jar",
            packages = "com.inet.pdfc.plugin.pdfparser",
            version = "24.4.338",
            icon = "com/inet/pdfc/plugin/pdfparser/structure/parser_pdf_48.png"
)
public class PDFParserPlugin implements ServerPlugin
{

    @Override
    public void registerHelp( HelpProviderContainer container )
    {
        // The empty anonymous subclass adds no behaviour beyond HelpProviderImpl.
        container.add( new HelpProviderImpl( "parser", 2250, null )
        {
        } );
    }

    @Override
    public void registerExtension( ServerPluginManager spm )
    {
        // Built only for what its constructor does; the instance is not kept.
        new FontDirectoryProperties();
        Logger logger = PDFParser.LOGGER;

        DocumentFactory documentFactory = new PDFDocumentFactory();
        spm.register( DocumentFactory.class, documentFactory );
        spm.register( PaintConverterFactory.class, new AwtPaintConverterFactory() );
        spm.register( PaintComparatorFactory.class, new PatternPaintComparatorFactory() );
        // Runs for each generated font. It asks the current thread's session store map for its
        // next key of the font content type, and the font carries that key, so a session must be
        // active on the calling thread.
        spm.register( FontFactory.class, fontData -> {
            final PdfcSession pdfcSession = PdfcSession.getSession();
            final String storeKey = pdfcSession.getStoreMap().nextKey( PdfcRenderCache.CONTENT_TYPE.font );
            return new SerializableGeneralFont( fontData, storeKey );
        } );
    }

    @Override
    public void init( ServerPluginManager spm )
    {
    }

    @Override
    public void reset()
    {

    }

    @Override
    public void restart()
    {
    }

}
