/*
 * Tests the PDF document factory: registration of the plugin's extensions, header detection,
 * opening from bytes, files and random-access input, encrypted documents, and how document info
 * becomes metadata. TWO_PAGES is built once with all info fields set and one word on each of two
 * pages, and several tests share it. The file helper writes bytes into JUnit's temporary
 * directory, always under the same name.
 */
package com.inet.pdfc.plugin.pdfparser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.pdfc.error.PdfcException;
import com.inet.pdfc.host.HostExample;
import com.inet.pdfc.model.Document;
import com.inet.pdfc.plugin.interfaces.DocumentFactory;
import com.inet.pdfc.plugin.interfaces.PaintComparatorFactory;
import com.inet.pdfc.plugin.interfaces.PaintConverterFactory;
import com.inet.pdfview.font.FontFactory;
import com.inet.persistence.RandomAccessRead;
import com.inet.plugin.ServerPluginManager;

import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

class DocumentFactoryTest {

    @TempDir
    File dir;

    /**
     * pdfWithInfo wraps its checked exceptions, so it can be called from this static initializer.
     */
    private static final byte[] TWO_PAGES = pdfWithInfo( "Producer", "Creator", "Title", "Author" );

    /**
     * Sets producer, creator, title and author from the arguments, and the creation and
     * modification dates to fixed days. The document has two pages, drawing "one" and "two" at the
     * same spot.
     */
    private static byte[] pdfWithInfo( String producer, String creator, String title, String author ) {
        try {
            return TestPdfs.pdf( doc -> {
                PDDocumentInformation info = doc.getDocumentInformation();
                info.setProducer( producer );
                info.setCreator( creator );
                info.setTitle( title );
                info.setAuthor( author );
                info.setCreationDate( new GregorianCalendar( 2024, Calendar.JANUARY, 2 ) );
                info.setModificationDate( new GregorianCalendar( 2024, Calendar.FEBRUARY, 3 ) );
            }, ( doc, page, cs ) -> TestPdfs.text( cs, TestPdfs.HELVETICA, 72, 700, "one" ),
                                  ( doc, page, cs ) -> TestPdfs.text( cs, TestPdfs.HELVETICA, 72, 700, "two" ) );
        } catch( Exception e ) {
            // A static field initializer cannot throw checked exceptions, so any failure becomes
            // unchecked here.
            throw new IllegalStateException( e );
        }
    }

    private File file( byte[] data ) throws Exception {
        // Every call uses the same name, so a second call in one test overwrites the first file.
        File file = new File( dir, "doc.pdf" );
        Files.write( file.toPath(), data );
        return file;
    }

    @Test
    void registersItsExtensions() {
        // The started host is expected to list this plugin's factories first for each extension
        // point, and to have exactly one font factory.
        ServerPluginManager spm = HostExample.start();
        assertTrue( spm.get( DocumentFactory.class ).get( 0 ) instanceof PDFDocumentFactory );
        assertTrue( spm.get( PaintConverterFactory.class ).get( 0 ) instanceof AwtPaintConverterFactory );
        assertTrue( spm.get( PaintComparatorFactory.class ).get( 0 ) instanceof PatternPaintComparatorFactory );
        assertEquals( 1, spm.get( FontFactory.class ).size() );
    }

    @Test
    void recognisesPdf() throws Exception {
        DocumentFactory factory = TestPdfs.factory();
        // A 100-byte buffer holds the header after four junk bytes and zeros after it, so the
        // header does not need to start at offset 0.
        byte[] shifted = new byte[100];
        System.arraycopy( "junk%PDF-1.7".getBytes(), 0, shifted, 0, 12 );
        assertTrue( factory.canRead( "a.pdf", shifted ) );
        // A bare header with nothing after it is not accepted.
        assertFalse( factory.canRead( "a.pdf", "%PDF-".getBytes() ) );
        assertFalse( factory.canRead( "a.pdf", (byte[])null ) );
        // Valid PDF content is still refused under this file name, while the same bytes are
        // accepted as doc.pdf below.
        assertFalse( factory.canRead( "toimage.pdf", TWO_PAGES ) );
        assertFalse( factory.canRead( "a.txt", "plain text, no header".getBytes() ) );
        File file = file( TWO_PAGES );
        assertTrue( factory.canRead( "doc.pdf", file ) );
        try( RandomAccessRead input = new RandomAccessRead( file ) ) {
            assertTrue( factory.canRead( "doc.pdf", input ) );
        }
        assertEquals( Set.of( "pdf" ), factory.getSupportedFileExtensions() );
        assertEquals( "PDF Document", factory.getDocumentTypeName( Locale.ENGLISH ) );
    }

    @Test
    void opensFromBytesFileAndRandomAccess() throws Exception {
        DocumentFactory factory = TestPdfs.factory();
        File file = file( TWO_PAGES );
        // No password is given; the page count and sizes are checked after the call has returned.
        Document fromFile = factory.readDocumentReduced( "doc.pdf", file, null, HostExample.FEATURES );
        // the file's buffer is closed by now: the pages still load
        assertEquals( 2, fromFile.getEstimatedPageNum() );
        assertEquals( 1, fromFile.getPage( 1 ).getPageIndex() );
        assertEquals( 612, fromFile.getPage( 0 ).getWidth(), 0.01 );
        try( RandomAccessRead input = new RandomAccessRead( file ) ) {
            // Ten bytes are read first, so the input is no longer at its start; the document still
            // opens and its second page loads.
            input.read( new byte[10] );
            assertNotNull( factory.readDocumentReduced( "doc.pdf", input, null, HostExample.FEATURES ).getPage( 1 ) );
        }
        // Bytes without a PDF header make the byte-array overload fail with a PdfcException.
        assertThrows( PdfcException.class, () -> factory.readDocumentReduced( "no PDF at all".getBytes(), "x.pdf", null ) );
    }

    @Test
    void encryptedNeedsItsPassword() throws Exception {
        byte[] encrypted = TestPdfs.pdf( doc -> {
            // The first argument is the owner password and the second the user password; reading
            // below passes the user password.
            StandardProtectionPolicy policy = new StandardProtectionPolicy( "owner", "secret", new AccessPermission() );
            policy.setEncryptionKeyLength( 128 );
            doc.protect( policy );
        }, ( doc, page, cs ) -> TestPdfs.text( cs, TestPdfs.HELVETICA, 72, 700, "hidden" ) );
        DocumentFactory factory = TestPdfs.factory();
        Document doc = factory.readDocumentReduced( encrypted, "e.pdf", "secret", HostExample.FEATURES );
        assertEquals( "hidden", TestPdfs.texts( doc.getPage( 0 ) ) );
        DocumentFactory.PasswordException missing = assertThrows( DocumentFactory.PasswordException.class,
                                                                    () -> factory.readDocumentReduced( encrypted, "e.pdf", null ) );
        // With no password given, the exception reports that no password was used.
        assertFalse( missing.wasUsingPassword() );
        assertTrue( assertThrows( DocumentFactory.PasswordException.class,
                                  () -> factory.readDocumentReduced( "e.pdf", file( encrypted ), "wrong" ) ).wasUsingPassword() );
    }

    @Test
    void metadataRules() throws Exception {
        Map<String, String> meta = TestPdfs.read( TWO_PAGES, java.util.List.of() ).getMetaData();
        // Producer and creator are joined with a comma and a space.
        assertEquals( "Producer, Creator", meta.get( "producer" ) );
        assertEquals( "Title", meta.get( "title" ) );
        assertEquals( "Author", meta.get( "author" ) );
        // Only the year, month and day prefix of the PDF date string is checked, since the
        // calendars were built in the JVM's default time zone.
        assertTrue( meta.get( "creationDate" ).startsWith( "D:20240102" ), meta.get( "creationDate" ) );
        assertTrue( meta.get( "modifiedDate" ).startsWith( "D:20240203" ), meta.get( "modifiedDate" ) );
        // a creator equal to the producer is named once, an author equal to it is dropped, a blank title too
        meta = TestPdfs.read( pdfWithInfo( "Same", "Same", " ", "Same" ), java.util.List.of() ).getMetaData();
        assertEquals( "Same", meta.get( "producer" ) );
        assertFalse( meta.containsKey( "author" ) || meta.containsKey( "title" ) );
    }
}
