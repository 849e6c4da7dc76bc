// Replacement of the PDF library on PDFBox: a font of a PDF, wrapping a PDFBox font
package com.inet.pdfview.font;

import com.inet.pdfview.CacheAccess;
import com.inet.pdfview.PDFParser;
import com.inet.plugin.ServerPluginManager;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.font.PDCIDFont;
import org.apache.pdfbox.pdmodel.font.PDCIDFontType0;
import org.apache.pdfbox.pdmodel.font.PDCIDFontType2;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDFontDescriptor;
import org.apache.pdfbox.pdmodel.font.PDFontLike;
import org.apache.pdfbox.pdmodel.font.PDMMType1Font;
import org.apache.pdfbox.pdmodel.font.PDSimpleFont;
import org.apache.pdfbox.pdmodel.font.PDTrueTypeFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.font.PDType3Font;
import org.apache.pdfbox.pdmodel.font.PDVectorFont;

import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.GraphicsEnvironment;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/**
 * A font used by the content of a PDF: its names, style, glyphs and an AWT font for measuring.
 */
public abstract class PDFFont {

    public enum Subtype {
        Type0, Type1, MMType1, Type3, TrueType, CIDFontType0, CIDFontType2
    }

    private static final int    NAME_TAG = 0x6E616D65;

    final PDFontLike            font;

    private final CacheAccess   cache;

    private Font                awtFont;

    private PDFFontToUnicodeMap unicodeMap;

    PDFFont( PDFontLike font, CacheAccess cache ) {
        this.font = font;
        this.cache = cache;
    }

    /**
     * @return the one wrapper of the PDFBox font, kept in the font cache; a new wrapper makes its AWT font at once,
     *         so the cache hears of each embedded font when it is first used
     */
    public static PDFFont get( PDFont font, Map<PDFont, PDFFont> fontCache, CacheAccess cache ) {
        PDFFont result = fontCache.get( font );
        if( result == null ) {
            if( font instanceof PDType0Font t0 ) {
                result = new Type0Font( t0, cache );
            } else if( font instanceof PDType3Font t3 ) {
                result = new Type3Font( t3, cache );
            } else if( font.isStandard14() ) {
                result = new BuiltinFont( (PDSimpleFont)font, cache );
            } else {
                result = new OutlineFont( font, cache );
            }
            fontCache.put( font, result );
            result.getAWTFont();
        }
        return result;
    }

    public Subtype getSubtype() {
        if( font instanceof PDType0Font ) {
            return Subtype.Type0;
        } else if( font instanceof PDType3Font ) {
            return Subtype.Type3;
        } else if( font instanceof PDMMType1Font ) {
            return Subtype.MMType1;
        } else if( font instanceof PDTrueTypeFont ) {
            return Subtype.TrueType;
        } else if( font instanceof PDCIDFontType0 ) {
            return Subtype.CIDFontType0;
        } else if( font instanceof PDCIDFontType2 ) {
            return Subtype.CIDFontType2;
        }
        return Subtype.Type1;
    }

    /**
     * @return the /BaseFont name with its subset tag, "" when the font has no name
     */
    public String getBaseFont() {
        String name = font.getName();
        return name != null ? name : "";
    }

    /**
     * @return Font.BOLD and/or Font.ITALIC from the descriptor flags and weight, 0 when unknown
     */
    public int getStyle() {
        PDFontDescriptor d = font.getFontDescriptor();
        if( d == null ) {
            return 0;
        }
        return (d.isForceBold() || d.getFontWeight() >= 700 ? Font.BOLD : 0) | (d.isItalic() ? Font.ITALIC : 0);
    }

    public PDFFontDescriptor getDescriptor() {
        PDFontDescriptor d = font.getFontDescriptor();
        return d == null ? null : new PDFFontDescriptor( d );
    }

    /**
     * @param code the character code
     * @param name not used, the code decides
     * @param noFallback not used
     * @return the glyph with its shape and advance in em, null when the font has no glyph for the code
     */
    public PDFGlyph getGlyph( char code, String name, boolean noFallback ) {
        try {
            if( !hasGlyph( code ) ) {
                return null;
            }
            double advance = font instanceof PDFont f ? f.getDisplacement( code ).getX() : font.getWidth( code ) / 1000;
            return new PDFGlyph( code, glyphShape( code ), new Point2D.Double( advance, 0 ) );
        } catch( IOException e ) {
            return null;
        }
    }

    /**
     * @param code a character code
     * @return whether the font has a glyph for the code
     * @throws IOException if the font can not be read
     */
    public boolean hasGlyph( int code ) throws IOException {
        return ((PDVectorFont)font).hasGlyph( code );
    }

    /** The outline of the glyph in em. */
    Shape glyphShape( int code ) throws IOException {
        return AffineTransform.getScaleInstance( 0.001, 0.001 ).createTransformedShape( ((PDVectorFont)font).getNormalizedPath( code ) );
    }

    /**
     * @return the map from Unicode back to character codes, null when the font has no ToUnicode and no encoding
     */
    public PDFFontToUnicodeMap getUnicodeMapping() {
        PDFont f = font instanceof PDCIDFont c ? c.getParent() : (PDFont)font;
        if( unicodeMap == null && (f.getCOSObject().containsKey( COSName.TO_UNICODE ) || f instanceof PDType0Font
                                   || f instanceof PDSimpleFont s && s.getEncoding() != null) ) {
            unicodeMap = new PDFFontToUnicodeMap( f );
        }
        return unicodeMap;
    }

    /**
     * @return the AWT font (size 1): made from the embedded TrueType/OpenType data, else found by the family name
     */
    public Font getAWTFont() {
        if( awtFont == null ) {
            awtFont = createAWTFont();
        }
        return awtFont;
    }

    Font createAWTFont() {
        byte[] data = fontData();
        if( data != null ) {
            PDFontDescriptor d = font.getFontDescriptor();
            String name = getBaseFont().substring( getBaseFont().indexOf( '+' ) + 1 );
            data = addNameTable( data, d.getFontFamily() != null ? d.getFontFamily() : family( name ), name );
            Font f = null;
            List<FontFactory> factories = ServerPluginManager.getInstance().get( FontFactory.class );
            if( !factories.isEmpty() ) {
                try {
                    f = factories.get( 0 ).createFont( data );
                } catch( RuntimeException e ) {
                    PDFParser.LOGGER.debug( "font factory failed for " + getBaseFont() + ": " + e );
                }
            }
            try {
                if( f == null ) {
                    f = Font.createFont( Font.TRUETYPE_FONT, new ByteArrayInputStream( data ) );
                }
                if( cache != null ) {
                    cache.fontGenerated( f, data, null );
                }
                return f;
            } catch( IOException | FontFormatException e ) {
                PDFParser.LOGGER.debug( "embedded font " + getBaseFont() + " not usable: " + e );
            }
        }
        String name = this instanceof BuiltinFont b && b.getActualFontName() != null ? b.getActualFontName() : getBaseFont();
        return new Font( family( name ), getStyle(), 1 );
    }

    /** The embedded TrueType or OpenType data, or null. */
    private byte[] fontData() {
        PDFontDescriptor d = font.getFontDescriptor();
        if( d == null ) {
            return null;
        }
        PDStream s = d.getFontFile2();
        if( s == null && d.getFontFile3() != null && "OpenType".equals( d.getFontFile3().getCOSObject().getNameAsString( COSName.SUBTYPE ) ) ) {
            s = d.getFontFile3();
        }
        try {
            return s == null ? null : s.toByteArray();
        } catch( IOException e ) {
            return null;
        }
    }

    /**
     * Embedded subsets often lack the 'name' table without which AWT rejects a font; adds one (family, subfamily,
     * full name and PostScript name) at the end, with one more entry in the table directory.
     */
    private static byte[] addNameTable( byte[] font, String family, String psName ) {
        ByteBuffer in = ByteBuffer.wrap( font );
        int count = in.getShort( 4 );
        int directoryEnd = 12 + 16 * count;
        for( int i = 12; i < directoryEnd; i += 16 ) {
            if( in.getInt( i ) == NAME_TAG ) {
                return font;
            }
        }
        String[] values = { family, "Regular", family, psName };
        int[] ids = { 1, 2, 4, 6 };
        ByteArrayOutputStream strings = new ByteArrayOutputStream();
        ByteBuffer name = ByteBuffer.allocate( 6 + 12 * values.length );
        name.putShort( (short)0 ).putShort( (short)values.length ).putShort( (short)name.capacity() );
        for( int i = 0; i < values.length; i++ ) {
            byte[] utf16 = values[i].getBytes( StandardCharsets.UTF_16BE );
            name.putShort( (short)3 ).putShort( (short)1 ).putShort( (short)0x409 ).putShort( (short)ids[i] );
            name.putShort( (short)utf16.length ).putShort( (short)strings.size() );
            strings.writeBytes( utf16 );
        }
        int tableStart = font.length + 16 + 3 & ~3;
        int tableLength = name.capacity() + strings.size();
        ByteBuffer out = ByteBuffer.allocate( tableStart + tableLength );
        out.put( font, 0, directoryEnd ).putShort( 4, (short)(count + 1) );
        for( int i = 12; i < directoryEnd; i += 16 ) {
            out.putInt( i + 8, in.getInt( i + 8 ) + 16 );
        }
        out.putInt( NAME_TAG ).putInt( 0 ).putInt( tableStart ).putInt( tableLength );
        out.put( font, directoryEnd, font.length - directoryEnd );
        out.position( tableStart );
        out.put( name.array() ).put( strings.toByteArray() );
        return out.array();
    }

    /**
     * The family of a font name: that of the local font with this PostScript name (subset tag dropped), else the name
     * without style suffix and PS/MT: "ABCDEF+TimesNewRomanPS-BoldMT" gives "TimesNewRoman", or "Times New Roman" when
     * AWT does not know the name without spaces.
     */
    private static String family( String name ) {
        String psName = name.substring( name.indexOf( '+' ) + 1 );
        for( Font f : GraphicsEnvironment.getLocalGraphicsEnvironment().getAllFonts() ) {
            if( f.getPSName().equals( psName ) ) {
                return f.getFamily();
            }
        }
        String n = psName.split( "[-,]" )[0].replaceAll( "(PS|MT)+$", "" );
        return new Font( n, Font.PLAIN, 1 ).getFamily().equals( Font.DIALOG ) ? n.replaceAll( "([a-z])([A-Z])", "$1 $2" ) : n;
    }
}
