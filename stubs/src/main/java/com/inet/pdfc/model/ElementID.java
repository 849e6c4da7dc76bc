// Stand-in for the comparison host: hierarchical id of an element
package com.inet.pdfc.model;

/**
 * A hierarchical id: the id of the parent plus the index among its siblings.
 */
public class ElementID {

    /** id of elements that are not part of a page */
    public static final ElementID DUMMY = new ElementID( -1 );

    private final ElementID parent;
    private final int       index;

    public ElementID( int index ) {
        this( null, index );
    }

    private ElementID( ElementID parent, int index ) {
        this.parent = parent;
        this.index = index;
    }

    /** @return the id of the first child */
    public ElementID getDescendant() {
        return new ElementID( this, 0 );
    }

    /** @return the id of the next sibling */
    public ElementID getNext() {
        return new ElementID( parent, index + 1 );
    }
}
