// Stand-in for the comparison host: told of every font made from a document's font data
package com.inet.pdfc.plugin.interfaces;

import java.awt.Font;
import java.util.Map;

public interface DocumentFontListener {

    void fontGenerated( Font font, byte[] fontData, Map<Character, char[]> cmap );
}
