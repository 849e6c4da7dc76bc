// Replacement of the PDF library on PDFBox: told about each AWT font made from embedded font data
package com.inet.pdfview.font;

import java.awt.Font;
import java.util.Map;

public interface FontGenerationListener {

    void fontGenerated( Font font, byte[] fontData, Map<Character, char[]> cmap );
}
