/*
 * Handles PDF input for the document factory interface. The canRead overloads look for the "%PDF-"
 * marker in the first 16 KB of a byte array, a file or a random access input. The read methods
 * wrap the source in a buffer and build a PDFDocument from it. Decryption failures become
 * PasswordException, and parse or I/O failures become PdfcException. Each read passes a font
 * listener that forwards generated fonts to the DocumentFontListener plugins, or passes null when
 * none are registered.
 */
package com.inet.pdfc.plugin.pdfparser;

import com.inet.annotations.InternalApi;
import com.inet.classloader.I18nMessages;
import com.inet.pdfc.PDFCCore;
import com.inet.pdfc.error.PdfcErrorCode;
import com.inet.pdfc.error.PdfcException;
import com.inet.pdfc.model.Document;
import com.inet.pdfc.plugin.PluginManager;
import com.inet.pdfc.plugin.interfaces.DocumentFactory;
import com.inet.pdfc.plugin.interfaces.DocumentFontListener;
import com.inet.pdfview.data.ArrayBuffer;
import com.inet.pdfview.data.FileBuffer;
import com.inet.pdfview.data.RandomAccessBuffer;
import com.inet.pdfview.decrypt.PDFDecrypter;
import com.inet.pdfview.error.PDFParseException;
import com.inet.pdfview.font.FontGenerationListener;
import com.inet.persistence.RandomAccessRead;

import java.awt.Font;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

@InternalApi
public class PDFDocumentFactory implements DocumentFactory
{

    private static final I18nMessages i18nMessages = new I18nMessages( "com.inet.pdfc.plugin.pdfparser.structure.i18n.ConfigStructure", PDFParserPlugin.class );

    @Override
    public Set<String> getSupportedFileExtensions()
    {
        // Returns a new set holding only "pdf" on every call, filled by the initializer block of
        // an anonymous subclass.
        return new HashSet<>()
        {
            {
                add( "pdf" );
            }
        };
    }

    @Override
    public String getDocumentTypeName( Locale locale )
    {
        return i18nMessages.getMsg( locale, "plugin.pdf.docname" );
    }

    @Override
    public boolean canRead( final String userFileName, byte[] startOfDocument )
    {
        // Input under 8 bytes is rejected. A name containing "toimage" in any case is refused
        // whatever the content.
        if( startOfDocument == null || startOfDocument.length < 8 )
        {
            return false;
        }
        if( userFileName.toLowerCase().contains( "toimage" ) )
        {
            return false;
        }

        // search for the "%PDF-" header
        int lenDetectable = Math.min( startOfDocument.length - 4, 16384 );
        // The length - 4 bound keeps idx + 4 inside the array: 10 bytes give start positions 0 to
        // 5, the last check reading index 9. At most 16384 start positions are checked.
        for( int idx = 0; idx < lenDetectable; idx++ )
        {
            if( startOfDocument[idx] == '%' && startOfDocument[idx + 1] == 'P' && startOfDocument[idx + 2] == 'D' && startOfDocument[idx + 3] == 'F'
                && startOfDocument[idx + 4] == '-' )
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean canRead( final String userFileName, final File documentFile )
    {
        if( documentFile == null || !documentFile.isFile() || documentFile.length() < 8 )
        {
            return false;
        }
        if( userFileName.toLowerCase().contains( "toimage" ) )
        {
            return false;
        }

        try( InputStream fin = new FileInputStream( documentFile ) )
        {
            byte[] start = new byte[16384];
            // A single read: a short file leaves the rest of the buffer zero, and a zero byte
            // never matches '%'. The name check below uses the file's own name.
            fin.read( start );
            return canRead( documentFile.getName(), start );
        }
        catch( IOException ioe )
        {
            // The error is only logged at debug level, and the method returns false.
            PDFCCore.LOGGER_CORE.debug( ioe );
        }

        return false;

    }

    @Override
    public boolean canRead( String userFileName, RandomAccessRead documentInput )
    {
        try
        {
            if( documentInput == null || documentInput.length() < 8 )
            {
                return false;
            }
            if( userFileName.toLowerCase().contains( "toimage" ) )
            {
                return false;
            }
            byte[] start = new byte[16384];
            // One read of up to 16384 bytes; any part left unfilled stays zero.
            documentInput.read( start );
            return canRead( userFileName, start );
        }
        catch( IOException ioe )
        {
            return false;
        }
    }

    @Override
    public Document readDocumentReduced( byte[] documentData, String userFileName, String password, FEATURE... requiredFeatures ) throws PasswordException, PdfcException
    {
        try
        {
            // The password exception takes its filename from the decryption exception, while the
            // other overloads pass userFileName.
            return new PDFDocument( ArrayBuffer.wrap( documentData ), userFileName, password, getFontGenerationListener(), requiredFeatures );
        }
        catch( PDFDecrypter.DecryptionExcpetion e )
        {
            throw new PasswordException( e.getCause(), e.getFilename(), e.wasUsingPassword() );
        }
        catch( PDFParseException e )
        {
            throw PdfcException.create( e );
        }
    }

    @Override
    public Document readDocumentReduced( String userFileName, File documentFile, String password, FEATURE... requiredFeatures ) throws PasswordException, PdfcException
    {
        // The file buffer is closed when this block exits, whether PDFDocument construction
        // returns or throws.
        try( FileBuffer fileBuffer = new FileBuffer( documentFile ) )
        {
            return new PDFDocument( fileBuffer, userFileName, password, getFontGenerationListener(), requiredFeatures );
        }
        catch( PDFDecrypter.DecryptionExcpetion e )
        {
            throw new PasswordException( e.getCause(), userFileName, e.wasUsingPassword() );
        }
        catch( PDFParseException e )
        {
            throw PdfcException.create( e );
        }
        catch( IOException e )
        {
            throw PdfcException.create( PdfcErrorCode.cannotReadDocument, e );
        }
    }

    @Override
    public Document readDocumentReduced( String userFileName, RandomAccessRead document, String password, FEATURE... requiredFeatures ) throws PasswordException, PdfcException
    {
        try
        {
            // The random access buffer is not closed here.
            return new PDFDocument( new RandomAccessBuffer( document ), userFileName, password, getFontGenerationListener(), requiredFeatures );
        }
        catch( PDFDecrypter.DecryptionExcpetion e )
        {
            throw new PasswordException( e.getCause(), userFileName, e.wasUsingPassword() );
        }
        catch( PDFParseException e )
        {
            throw PdfcException.create( e );
        }
        catch( IOException e )
        {
            throw PdfcException.create( PdfcErrorCode.cannotReadDocument, e );
        }
    }

    /**
     * Asks the plugin manager on each call, so listeners added later are seen by later reads. It
     * returns null when no listener is registered.
     */
    public FontGenerationListener getFontGenerationListener()
    {
        DocumentFontForwarder fontForwarder = null;
        List<DocumentFontListener> docFontListeners = PluginManager.get( DocumentFontListener.class );
        if( docFontListeners.size() > 0 )
        {
            fontForwarder = new DocumentFontForwarder( docFontListeners );
        }
        return fontForwarder;
    }

    /**
     * Keeps its own copy of the listener list and calls each listener in list order. An exception
     * from one listener stops the rest.
     */
    private class DocumentFontForwarder implements FontGenerationListener
    {

        private List<DocumentFontListener> listeners = new ArrayList<>();

        public DocumentFontForwarder( List<DocumentFontListener> initialListeners )
        {
            if( initialListeners != null )
            {
                listeners.addAll( initialListeners );
            }
        }

        @Override
        public void fontGenerated( Font font, byte[] fontData, Map<Character, char[]> cmap )
        {
            for( DocumentFontListener listener : listeners )
            {
                listener.fontGenerated( font, fontData, cmap );
            }
        }

    }

}
