// Replacement of the PDF library on PDFBox: makes AWT fonts from embedded font data
package com.inet.pdfview.font;

import java.awt.Font;

/**
 * Registered by the host; turns the data of an embedded TrueType/OpenType font into an AWT font.
 */
@FunctionalInterface
public interface FontFactory {

    Font createFont( byte[] fontData );
}
