/*
 * Turns a parsed form field's data into a model control chosen by its field type string. Text,
 * choice, checkbox and signature fields each get a matching control. Rich-text fields, push
 * buttons and radio buttons are logged and yield null, and an unrecognised type yields null
 * without a log entry. createControl reads every field attribute once and passes them to the
 * create helpers. Of these helpers, only createList reads the annotation object, building its
 * options from the Opt array.
 */
package com.inet.pdfc.plugin.pdfparser;

import com.inet.pdfc.model.ElementID;
import com.inet.pdfc.model.controls.ControlCheckBox;
import com.inet.pdfc.model.controls.ControlElement;
import com.inet.pdfc.model.controls.ControlList;
import com.inet.pdfc.model.controls.ControlSignature;
import com.inet.pdfc.model.controls.ControlText;
import com.inet.pdfview.PDFObject;
import com.inet.pdfview.PDFParser;
import com.inet.pdfview.control.ControlData;
import com.inet.pdfview.error.PDFParseException;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

/**
 * Use this to create various controls.
 * 
 */
public class ControlFactory {

    /**
     * Creates a control with the given {@link ControlData}. Can return null, if the control can't be treated.
     *
     * @param control the control data in a {@link ControlData}-Object
     *
     * @param elementID the ID of the element
     * @return an {@link ControlElement} instance or null.
     */
    public static ControlElement createControl( ControlData control, ElementID elementID ) {
        // The annotation object is passed on to the text and choice helpers, but only the choice
        // helper reads it.
        PDFObject annot = control.getAnnot();
        String type = control.getFieldType();
        Rectangle2D bounds = control.getBounds();
        String name = control.getFieldName();
        String value = control.getFieldValue();
        int page = control.getPageNumber();

        if( "Tx".equals( type ) ) {
            // text field

            if( ( control.getFlags() & 0x2000000 ) != 0 ) {
                // rich content is yet not supported
                PDFParser.LOGGER.warn( "Rich text fields in text box is not supported currently" );
                // The rich text flag is checked before any control is built, so such a field
                // produces nothing at all.
                return null;
            }

            return createText( annot, name, value, page, bounds, elementID );
        } else if( "Ch".equals( type ) ) {
            // choice field
            PDFParser.LOGGER.warn( "choice controls are currently not supported" );
            // Despite the warning, a choice field still yields a list control.
            return createList( annot, name, value, page, bounds, elementID );
        } else if( "Btn".equals( type ) ) {
            // button field
            if( ( control.getFlags() & 0x10000 ) != 0 ) {
                // push button
                PDFParser.LOGGER.warn( "Push button controls are currently not supported" );
                return null;
            }
            // This is reached only when the push button bit is clear, so a field with both bits
            // set is reported as a push button.
            if( ( control.getFlags() & 0x8000 ) != 0 ) {
                // radio checkbox is not supported yet
                PDFParser.LOGGER.warn( "radio controls are currently not supported" );
                return null;
            }

            // checkbox: state 2 is checked, 1 is unchecked
            ControlCheckBox ret = createCheckBox( name, value, page, bounds, elementID );
            // An undefined state leaves the checkbox's default state id unchanged; on maps to 2
            // and any other defined state maps to 1.
            ControlData.CBSTATE controlState = control.getState();
            if( controlState != ControlData.CBSTATE.undefined ) {
                ret.setStateID(controlState == ControlData.CBSTATE.on ? 2 : 1 );
            }
            return ret;
        } else if( type.equals( "Sig" ) ) {
            return createSignature( name, value, page, bounds, elementID );
        }

        // Any other field type string, for example "Xyz", ends here with null.
        return null;
    }

    public static ControlSignature createSignature( String name, String value, int pageNumber, Rectangle2D bounds, ElementID elementID ) {
        return new ControlSignature( name, value, pageNumber, bounds, elementID );
    }

    /**
     * The annotation object is accepted but not used, so the text control gets only name, value,
     * page, bounds and id.
     */
    public static ControlText createText( PDFObject annot, String name, String value, int pageNumber, Rectangle2D bounds, ElementID elementID ) {
        return new ControlText( name, value, pageNumber, bounds, elementID );
    }

    public static ControlList createList( PDFObject annot, String name, String value, int pageNumber, Rectangle2D bounds, ElementID elementID ) {
        // The index is 1-based, and 0 means nothing is selected. For example, with Opt
        // [["a","Apple"],["b","Banana"]] and value "b", the match is at loop index 1, so
        // selectedIndex becomes 2.
        int selectedIndex = 0;// without selection
        // Stays null when Opt is absent or not an array, so the list control then receives null
        // rather than an empty list.
        List<ControlList.Option> options = null;
        try {
            PDFObject optionObj = annot.getDictRef( "Opt" );
            // object type 5 is an array
            if( optionObj != null && optionObj.getType() == 5 ) {
                // the Opt-entry defines the names of the options in a list/combobox
                // the order is the same as it appears in the list presented
                options = new ArrayList<>();

                PDFObject[] objs = optionObj.getArray();
                for( int index = 0, count = objs.length; index < count; index++ ) {
                    // These are the defaults when no string is found: a null export value and a
                    // name such as "value#2" for the third entry.
                    String exportValue = null, optionName = "value#" + index;
                    PDFObject obj = objs[index];
                    try {
                        if( obj.getType() == 5 ) {
                            PDFObject[] arr = obj.getArray();

                            for( int j = 0; j < arr.length; j++ ) {
                                // object type 3 is a string
                                if( arr[j].getType() == 3 ) {
                                    // In a pair entry, a string in the first position is the
                                    // export value. Each later string overwrites the display name,
                                    // so the last string wins, and non-string elements are
                                    // skipped.
                                    if( j == 0 ) {
                                        exportValue = arr[j].getStringValue();
                                    } else {
                                        optionName = arr[j].getStringValue();
                                    }
                                }
                            }
                        } else if( obj.getType() == 3 ) {
                            // A plain string entry sets only the display name, so its export value
                            // stays null and can never match the field value.
                            optionName = obj.getStringValue();
                        }

                    } catch( PDFParseException ex ) {
                        // A parse error in one entry is logged and the option is still added with
                        // whatever values were read before the error.
                        PDFParser.LOGGER.error( "can't read list values " + ex );
                    }

                    ControlList.Option option = new ControlList.Option( exportValue, optionName );
                    if( value != null ) {
                        // check the selected option
                        if( selectedIndex == 0 && value.equals( option.getExportValue() ) ) {
                            // The selectedIndex == 0 guard keeps the first match when several
                            // options share the same export value.
                            selectedIndex = index + 1;
                        }
                    }
                    options.add( option );
                }
            }
        } catch( PDFParseException ex ) {
            // An outer parse failure is logged, and the list is still built with any options
            // collected so far, or with null.
            PDFParser.LOGGER.error( "instantiation of list control failed: " + ex.getMessage() );
        }
        return new ControlList( options, selectedIndex, name, value, pageNumber, bounds, elementID );
    }

    public static ControlCheckBox createCheckBox( String name, String value, int pageNumber, Rectangle2D bounds, ElementID elementID ) {
        return new ControlCheckBox( name, value, pageNumber, bounds, elementID );
    }

}
