/*
 * Checks that the PDF parser turns PDFBox annotations and AcroForm widgets into the model's
 * annotation and control elements. Each test builds a document in memory with TestPdfs.pdf, whose
 * first lambda edits the document and whose EMPTY content leaves the page stream blank. It then
 * reads the document back with TestPdfs.elements and checks the element list in the order the
 * annotations were added. The place helper gives every annotation a 100 by 20 rectangle, so each
 * expected top-down y value is 792 minus the rectangle's top edge.
 */
package com.inet.pdfc.plugin.pdfparser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.pdfc.model.AnnotationElement;
import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.model.ElementType;
import com.inet.pdfc.model.TextElement;
import com.inet.pdfc.model.controls.ControlCheckBox;
import com.inet.pdfc.model.controls.ControlElement;
import com.inet.pdfc.model.controls.ControlList;
import com.inet.pdfc.model.controls.ControlSignature;
import com.inet.pdfc.model.controls.ControlText;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.color.PDColor;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceGray;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceRGB;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationHighlight;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationSquare;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationText;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDCheckBox;
import org.apache.pdfbox.pdmodel.interactive.form.PDListBox;
import org.apache.pdfbox.pdmodel.interactive.form.PDPushButton;
import org.apache.pdfbox.pdmodel.interactive.form.PDRadioButton;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.apache.pdfbox.pdmodel.interactive.form.PDTerminalField;
import org.apache.pdfbox.pdmodel.interactive.form.PDTextField;
import org.junit.jupiter.api.Test;

import java.awt.Color;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

class AnnotationsFormsTest {

    /**
     * Page content that draws nothing, so the only parsed elements come from annotations or form
     * fields.
     */
    private static final TestPdfs.Content EMPTY = ( doc, page, cs ) -> { };

    /**
     * Sets a 100 by 20 rectangle with its lower-left corner at (x, y) and appends the annotation
     * to the page's list. It returns the same object so callers can cast it back to its concrete
     * subtype.
     */
    private static PDAnnotation place( PDPage page, PDAnnotation annotation, float x, float y ) throws IOException {
        // With this fixed height, an annotation placed at y 700 has its top edge at 720, which
        // becomes 792 - 720 = 72 in the parsed bounds.
        annotation.setRectangle( new PDRectangle( x, y, 100, 20 ) );
        page.getAnnotations().add( annotation );
        return annotation;
    }

    @Test
    void noteReplyAndLink() throws Exception {
        List<DrawableElement> elements = TestPdfs.elements( TestPdfs.pdf( doc -> {
            PDPage page = doc.getPage( 0 );
            PDAnnotationText note = (PDAnnotationText)place( page, new PDAnnotationText(), 100, 700 );
            note.setContents( "A note" );
            note.setColor( new PDColor( new float[] { 1, 0, 0 }, PDDeviceRGB.INSTANCE ) );
            note.setTitlePopup( "Ann" );
            note.setSubject( "Subject" );
            // The creation date is written as a raw PDF date string with a +01'00' offset,
            // bypassing the typed setter; the assertion below rebuilds the same instant in a
            // GMT+01:00 calendar.
            note.getCOSObject().setString( COSName.CREATION_DATE, "D:20240102030405+01'00'" );
            note.setState( "Accepted" );
            note.setStateModel( "Review" );
            PDAnnotationText reply = (PDAnnotationText)place( page, new PDAnnotationText(), 100, 650 );
            // The reply points at the note, so the parser must give the note a positive review ID
            // and copy that ID into the reply's reply-to ID.
            reply.setInReplyTo( note );
            reply.setColor( new PDColor( new float[] { 0.5f }, PDDeviceGray.INSTANCE ) );
            // An opacity of 2 lies outside the usual 0..1 range; the assertion below shows it is
            // taken as an alpha of 2 out of 255.
            reply.setConstantOpacity( 2 );
            PDAnnotationLink link = (PDAnnotationLink)place( page, new PDAnnotationLink(), 300, 700 );
            PDActionURI uri = new PDActionURI();
            uri.setURI( "https://example.com/" );
            link.setAction( uri );
        }, EMPTY ) );
        // Three annotations give three elements, ordered note, reply, link as they were added to
        // the page.
        assertEquals( 3, elements.size() );
        AnnotationElement note = (AnnotationElement)elements.get( 0 );
        assertEquals( "Text", note.getSubtype() );
        assertEquals( "A note", note.getContents() );
        // The RGB components 1, 0, 0 must come back as exactly Color.RED.
        assertEquals( Color.RED, note.getColor() );
        assertEquals( "Ann", note.getAuthor() );
        assertEquals( "Subject", note.getSubject() );
        Calendar created = new GregorianCalendar( TimeZone.getTimeZone( "GMT+01:00" ) );
        created.set( 2024, Calendar.JANUARY, 2, 3, 4, 5 );
        // A new GregorianCalendar starts at the current time, and set(...) leaves the milliseconds
        // untouched, so they are cleared to match a date that has only whole seconds.
        created.set( Calendar.MILLISECOND, 0 );
        assertEquals( created.getTime(), note.getCreationDate() );
        assertEquals( AnnotationElement.STATE.Accepted, note.getState() );
        assertEquals( AnnotationElement.STATE_MODEL.Review, note.getStateModel() );
        assertEquals( 100, note.getBounds().getX(), 0.01 );
        // Bounds use top-down page coordinates: the top edge of 700 + 20 = 720 maps to 792 - 720.
        assertEquals( 792 - 720, note.getBounds().getY(), 0.01 );
        AnnotationElement reply = (AnnotationElement)elements.get( 1 );
        assertTrue( note.getReviewID() > 0 );
        assertEquals( note.getReviewID(), reply.getReplyToReviewID() );
        // gray, with the opacity 2 read as 2 of 255
        assertEquals( new Color( 0.5f, 0.5f, 0.5f, 2 / 255f ), reply.getColor() );
        AnnotationElement link = (AnnotationElement)elements.get( 2 );
        assertEquals( AnnotationElement.ACTION_TYPE.URI, link.getActionType() );
        assertEquals( "https://example.com/", link.getActionTarget() );
    }

    @Test
    void highlightOfTwoLines() throws Exception {
        List<DrawableElement> elements = TestPdfs.elements( TestPdfs.pdf( doc -> {
            PDAnnotationHighlight highlight = (PDAnnotationHighlight)place( doc.getPage( 0 ), new PDAnnotationHighlight(), 72, 600 );
            // Replaces the 100 by 20 rectangle from place with one that covers both highlighted
            // lines, 300 wide and 40 high.
            highlight.setRectangle( new PDRectangle( 72, 600, 300, 40 ) );
            // Two quads of four corner points each: the first spans x 72..372 and y 620..640, the
            // second spans x 72..200 and y 600..620. The main bounds take the first line, with its
            // top at 640 giving y 152 and a width of 300. The second line becomes the single
            // additional bound, 128 wide, with its top at 620 giving y 172.
            highlight.setQuadPoints( new float[] { 72, 640, 372, 640, 72, 620, 372, 620, 72, 620, 200, 620, 72, 600, 200, 600 } );
        }, EMPTY ) );
        AnnotationElement highlight = (AnnotationElement)elements.get( 0 );
        assertEquals( 792 - 640, highlight.getBounds().getY(), 0.01 );
        assertEquals( 300, highlight.getBounds().getWidth(), 0.01 );
        assertEquals( 1, highlight.getAdditionalBounds().length );
        assertEquals( 128, highlight.getAdditionalBounds()[0].getBounds().getWidth(), 0.01 );
        assertEquals( 792 - 620, highlight.getAdditionalBounds()[0].getBounds().getY(), 0.01 );
    }

    @Test
    void appearanceElements() throws Exception {
        List<DrawableElement> elements = TestPdfs.elements( TestPdfs.pdf( doc -> {
            PDAnnotationSquare square = (PDAnnotationSquare)place( doc.getPage( 0 ), new PDAnnotationSquare(), 100, 500 );
            // The stream's BBox matches the annotation's 100 by 20 rectangle, and it gets its own
            // resources so the font set by the text call can be registered in them.
            PDAppearanceStream stream = new PDAppearanceStream( doc );
            stream.setBBox( new PDRectangle( 100, 20 ) );
            stream.setResources( new PDResources() );
            try( PDPageContentStream cs = new PDPageContentStream( doc, stream ) ) {
                cs.addRect( 2, 2, 96, 16 );
                cs.stroke();
                TestPdfs.text( cs, TestPdfs.HELVETICA, 10, 6, "Inside" );
            }
            PDAppearanceDictionary appearance = new PDAppearanceDictionary();
            appearance.setNormalAppearance( stream );
            square.setAppearance( appearance );
        }, EMPTY ) );
        // The appearance is reached through the plugin's PdfAnnotation type.
        PdfAnnotation square = (PdfAnnotation)elements.get( 0 );
        assertTrue( square.hasAppearance() );
        List<DrawableElement> drawn = square.getAppearance().getElementList().getList();
        // The appearance is parsed like page content and keeps drawing order: the stroked
        // rectangle comes first, then the text drawn after it.
        assertEquals( ElementType.Shape, drawn.get( 0 ).getType() );
        assertEquals( "Inside", ( (TextElement)drawn.get( 1 ) ).getText() );
    }

    /**
     * Names the field, ties its first widget to the page, puts that widget on the page's
     * annotation list at x 72, and registers the field with the form. A field is only set up
     * completely when all of these steps are done.
     */
    private static void add( PDAcroForm form, PDTerminalField field, String name, PDPage page, float y ) throws IOException {
        field.setPartialName( name );
        field.getWidgets().get( 0 ).setPage( page );
        place( page, field.getWidgets().get( 0 ), 72, y );
        form.getFields().add( field );
    }

    @Test
    void formFields() throws Exception {
        List<DrawableElement> elements = TestPdfs.elements( TestPdfs.pdf( doc -> {
            PDPage page = doc.getPage( 0 );
            PDAcroForm form = new PDAcroForm( doc );
            doc.getDocumentCatalog().setAcroForm( form );
            PDTextField text = new PDTextField( form );
            add( form, text, "name", page, 700 );
            // Writes the V entry directly on the field dictionary.
            text.getCOSObject().setString( COSName.V, "Alice" );
            PDListBox list = new PDListBox( form );
            add( form, list, "fruit", page, 650 );
            // The export values a, b, c pair with the display names Apple, Banana, Cherry.
            list.setOptions( List.of( "a", "b", "c" ), List.of( "Apple", "Banana", "Cherry" ) );
            // The selected value is the export value "b", not its display name.
            list.getCOSObject().setString( COSName.V, "b" );
            PDCheckBox box = new PDCheckBox( form );
            add( form, box, "agree", page, 600 );
            box.getCOSObject().setName( COSName.V, "Yes" );
            // The widget's appearance state matches the field value, so the box is checked.
            box.getWidgets().get( 0 ).getCOSObject().setName( COSName.AS, "Yes" );
            add( form, new PDSignatureField( form ), "signature", page, 550 );
            add( form, new PDPushButton( form ), "push", page, 500 );
            add( form, new PDRadioButton( form ), "radio", page, 450 );
        }, EMPTY ) );
        List<ControlElement> controls = new ArrayList<>();
        elements.forEach( e -> controls.add( (ControlElement)e ) );
        // Six fields are added but only four controls come back: in this test the push button and
        // the radio button yield no element.
        assertEquals( 4, controls.size() );
        ControlText text = (ControlText)controls.get( 0 );
        assertEquals( "name", text.getName() );
        assertEquals( "Alice", text.getValue() );
        // The text widget sits at y 700, so its top edge of 720 maps to 792 - 720.
        assertEquals( 792 - 720, text.getBounds().getY(), 0.01 );
        ControlList list = (ControlList)controls.get( 1 );
        assertEquals( "Banana", list.getOptions().get( 1 ).getName() );
        // getOptions is indexed from 0, so option "b" is at index 1, but the selected index
        // reported for it is 2.
        assertEquals( 2, list.getSelectedIndex() );
        assertEquals( 2, ( (ControlCheckBox)controls.get( 2 ) ).getStateID() );
        assertEquals( "signature", ( (ControlSignature)controls.get( 3 ) ).getName() );
    }
}
