// Replacement of the PDF library on PDFBox: a form field widget found on a page
package com.inet.pdfview.control;

import com.inet.pdfview.PDFObject;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.form.PDCheckBox;
import org.apache.pdfbox.pdmodel.interactive.form.PDChoice;
import org.apache.pdfbox.pdmodel.interactive.form.PDTerminalField;

import java.awt.geom.Rectangle2D;

public class ControlData {

    /** State of a check box. */
    public enum CBSTATE {
        on, off, undefined
    }

    private final PDFObject annot;

    private final String fieldType;

    private final String fieldName;

    private final String fieldValue;

    private final int flags;

    private final Rectangle2D bounds;

    private final int pageNumber;

    private final CBSTATE state;

    /**
     * @param field the form field
     * @param widget the widget of the field
     * @param annot the widget as PDF object
     * @param pageNumber the index of the page of the widget
     */
    public ControlData( PDTerminalField field, PDAnnotationWidget widget, PDFObject annot, int pageNumber ) {
        this.annot = annot;
        this.pageNumber = pageNumber;
        fieldType = field.getFieldType();
        fieldName = field.getFullyQualifiedName();
        // a choice field's value is the first selected option, not the list PDFBox prints
        fieldValue = field instanceof PDChoice choice ? ( choice.getValue().isEmpty() ? null : choice.getValue().get( 0 ) )
                        : field.getValueAsString();
        flags = field.getFieldFlags();
        PDRectangle r = widget.getRectangle();
        bounds = new Rectangle2D.Float( r.getLowerLeftX(), r.getLowerLeftY(), r.getWidth(), r.getHeight() );
        if( field instanceof PDCheckBox ) {
            COSName as = widget.getAppearanceState();
            state = "Off".equals( as != null ? as.getName() : fieldValue ) ? CBSTATE.off : CBSTATE.on;
        } else {
            state = CBSTATE.undefined;
        }
    }

    /**
     * @return the widget annotation
     */
    public PDFObject getAnnot() {
        return annot;
    }

    /**
     * @return "Tx", "Ch", "Btn" or "Sig"
     */
    public String getFieldType() {
        return fieldType;
    }

    /**
     * @return the fully qualified field name
     */
    public String getFieldName() {
        return fieldName;
    }

    public String getFieldValue() {
        return fieldValue;
    }

    /**
     * @return the field flags (/Ff)
     */
    public int getFlags() {
        return flags;
    }

    /**
     * @return the widget rectangle in PDF user space
     */
    public Rectangle2D getBounds() {
        return bounds;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public CBSTATE getState() {
        return state;
    }
}
