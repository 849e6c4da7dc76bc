// Stand-in for the comparison host: an AWT font made from embedded font data that survives serialization
package com.inet.cache.font;

import java.awt.Font;
import java.io.ByteArrayInputStream;
import java.text.AttributedCharacterIterator;
import java.util.Map;

/**
 * A font created from TrueType/OpenType or Type 1 data; it keeps the data so that a deserialized copy is rebuilt from it.
 */
public class SerializableGeneralFont extends Font {

    private final byte[] fontData;

    private final String storeKey;

    /**
     * @param fontData the font file data
     * @param storeKey the key of the font in the session's store
     * @throws IllegalArgumentException if the data is neither a TrueType/OpenType nor a Type 1 font
     */
    public SerializableGeneralFont( byte[] fontData, String storeKey ) {
        this( create( fontData ), fontData, storeKey );
    }

    private SerializableGeneralFont( Font font, byte[] fontData, String storeKey ) {
        super( font );
        this.fontData = fontData;
        this.storeKey = storeKey;
    }

    private static Font create( byte[] data ) {
        try {
            return Font.createFont( Font.TRUETYPE_FONT, new ByteArrayInputStream( data ) );
        } catch( Exception e ) {
            try {
                return Font.createFont( Font.TYPE1_FONT, new ByteArrayInputStream( data ) );
            } catch( Exception e2 ) {
                throw new IllegalArgumentException( "Unsupported font data", e2 );
            }
        }
    }

    public SerializableGeneralFont deriveSerializableFont( Map<? extends AttributedCharacterIterator.Attribute, ?> attributes ) {
        return new SerializableGeneralFont( deriveFont( attributes ), fontData, storeKey );
    }

    private Object readResolve() {
        return new SerializableGeneralFont( fontData, storeKey ).deriveSerializableFont( getAttributes() );
    }
}
