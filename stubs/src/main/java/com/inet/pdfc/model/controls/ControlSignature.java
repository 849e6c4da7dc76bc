// Stand-in for the comparison host: a signature field
package com.inet.pdfc.model.controls;

import com.inet.pdfc.model.ElementID;

import java.awt.geom.Rectangle2D;

/**
 * A signature field.
 */
public class ControlSignature extends ControlElement {

    public ControlSignature( String name, String value, int page, Rectangle2D bounds, ElementID id ) {
        super( name, value, page, bounds, id );
    }
}
