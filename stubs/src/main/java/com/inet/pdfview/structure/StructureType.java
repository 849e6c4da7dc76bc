// Replacement of the PDF library on PDFBox: the standard structure types of tagged PDF
package com.inet.pdfview.structure;

/**
 * The standard structure types of the PDF specification; a marked-content tag is matched by its name.
 */
public enum StructureType {
    Document, Part, Art, Sect, Div, BlockQuote, Caption, TOC, TOCI, Index, NonStruct, Private, P, H, H1, H2, H3, H4, H5, H6, L,
    LI, Lbl, LBody, Table, TR, TH, TD, THead, TBody, TFoot, Span, Quote, Note, Reference, BibEntry, Code, Link, Annot, Ruby,
    Warichu, Figure, Formula, Form
}
