// Stand-in for the comparison host: a group of elements, e.g. a paragraph or a table
package com.inet.pdfc.generator.continuous.structure;

import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.model.ElementID;
import com.inet.pdfc.model.ElementType;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

/**
 * An element grouping other elements (which may be structure elements again).
 */
public class StructureElement extends DrawableElement {

    private final ElementType           type;
    private final List<DrawableElement> children;

    /**
     * @param bounds the bounds, may be null until set
     * @param children the children, kept as the live list; null for a new empty list
     */
    public StructureElement( ElementType type, Rectangle2D bounds, List<DrawableElement> children, int pageIndex, ElementID id ) {
        super( pageIndex, bounds, id );
        this.type = type;
        this.children = children != null ? children : new ArrayList<>();
    }

    @Override
    public ElementType getType() {
        return type;
    }

    /** @return the live list of children */
    public List<DrawableElement> getChildren() {
        return children;
    }

    public void setBounds( Rectangle2D bounds ) {
        this.bounds = bounds;
    }

    /** Moves the element and its children. */
    @Override
    public void setY( double y ) {
        double dy = y - getY();
        super.setY( y );
        for( DrawableElement child : children ) {
            child.setY( child.getY() + dy );
        }
    }

    /**
     * Writes the leaf elements of the subtree in their order.
     *
     * @param out the list to append to
     */
    public void serialize( List<DrawableElement> out ) {
        for( DrawableElement child : children ) {
            if( child instanceof StructureElement ) {
                ((StructureElement)child).serialize( out );
            } else {
                out.add( child );
            }
        }
    }
}
