// Replacement of the PDF library on PDFBox: the host's cache for fonts and images used while parsing
package com.inet.pdfview;

import com.inet.cache.image.SerializableImage;

import java.awt.Font;
import java.awt.font.TextAttribute;
import java.util.HashMap;
import java.util.Map;

/**
 * Stores the images and fonts of a document for reuse.
 */
public interface CacheAccess {

    void fontGenerated( Font font, byte[] fontFileData, Map<Character, char[]> cmapAddition );

    Object putImage( SerializableImage image );

    SerializableImage getImage( Object key );

    Font deriveFont( Font font, HashMap<TextAttribute, Object> attributes );
}
