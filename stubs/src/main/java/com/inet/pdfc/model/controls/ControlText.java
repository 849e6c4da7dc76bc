// Stand-in for the comparison host: a text field
package com.inet.pdfc.model.controls;

import com.inet.pdfc.model.ElementID;

import java.awt.geom.Rectangle2D;

/**
 * A text field.
 */
public class ControlText extends ControlElement {

    public ControlText( String name, String value, int page, Rectangle2D bounds, ElementID id ) {
        super( name, value, page, bounds, id );
    }
}
