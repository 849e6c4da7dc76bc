// Stand-in for the comparison host: the kinds of elements
package com.inet.pdfc.model;

/**
 * The kinds of drawable elements.
 */
public enum ElementType {
    Text, Word, Shape, Image, Annotation, Control, Paragraph, Block, LayoutGroup, Table, TableCell
}
