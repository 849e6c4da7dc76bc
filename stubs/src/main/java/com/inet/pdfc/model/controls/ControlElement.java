// Stand-in for the comparison host: a form field of a page
package com.inet.pdfc.model.controls;

import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.model.ElementID;
import com.inet.pdfc.model.ElementType;

import java.awt.geom.Rectangle2D;

/**
 * A form field: its name, its value and where it is.
 */
public abstract class ControlElement extends DrawableElement {

    private final String name;
    private final String value;

    protected ControlElement( String name, String value, int page, Rectangle2D bounds, ElementID id ) {
        super( page, bounds, id );
        this.name = name;
        this.value = value;
    }

    @Override
    public ElementType getType() {
        return ElementType.Control;
    }

    /** @return the fully qualified field name */
    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
