// Stand-in for the comparison host: the elements of a page
package com.inet.pdfc.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The elements of a page in their order.
 */
public class ElementList {

    private final List<DrawableElement> list = new ArrayList<>();

    public void addDrawableElement( DrawableElement element ) {
        list.add( element );
    }

    /** @return the live, mutable list */
    public List<DrawableElement> getList() {
        return list;
    }
}
