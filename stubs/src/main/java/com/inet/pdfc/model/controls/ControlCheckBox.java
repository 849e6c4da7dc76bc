// Stand-in for the comparison host: a check box field
package com.inet.pdfc.model.controls;

import com.inet.pdfc.model.ElementID;

import java.awt.geom.Rectangle2D;

/**
 * A check box field with its state.
 */
public class ControlCheckBox extends ControlElement {

    private int stateID;

    public ControlCheckBox( String name, String value, int page, Rectangle2D bounds, ElementID id ) {
        super( name, value, page, bounds, id );
    }

    /** @return 2 checked, 1 unchecked, 0 not known */
    public int getStateID() {
        return stateID;
    }

    public void setStateID( int stateID ) {
        this.stateID = stateID;
    }
}
