/*
 * Builds and caches a FontInfo for each parsed PDF font, and caches AWT fonts derived from a base
 * font and an attribute map. getFontInfo creates a PDFFontInfo once per PDFFont. That object
 * cleans up the base font name, works out a family name and AWT style bits from name parts, the
 * font descriptor and the font's own style, and measures space width and ascent through AWT
 * FontMetrics, which it gets through the outer deriveFont cache. PDFFontInfo is an inner class
 * that reads the outer fallback flag while it is being constructed, so flags set after an info is
 * created do not change it. On Java serialization it is replaced by SerializedFontInfo, which
 * keeps only names, style, hash and ascent.
 */
package com.inet.pdfc.plugin.pdfparser;

import com.inet.annotations.JsonData;
import com.inet.cache.font.SerializableGeneralFont;
import com.inet.pdfc.model.FontInfo;
import com.inet.pdfview.PDFParser;
import com.inet.pdfview.font.BuiltinFont;
import com.inet.pdfview.font.OutlineFont;
import com.inet.pdfview.font.PDFFont;
import com.inet.pdfview.font.PDFFontDescriptor;
import com.inet.pdfview.font.PDFFontToUnicodeMap;
import com.inet.pdfview.font.PDFGlyph;
import com.inet.pdfview.font.Type0Font;
import com.inet.pdfview.font.Type3Font;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Toolkit;
import java.awt.font.TextAttribute;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FontInfoCache
{

    /**
     * Matches six uppercase ASCII letters, the form of a subset tag; it is used only when the
     * export flag is set, to decide whether the text after '+' is such a tag.
     */
    private static final Pattern SUBSET_TAG_PATTERN = Pattern.compile( "[A-Z]{6}" );

    /**
     * Only uppercase hex digits are matched, so an escape such as "#2d" stays as it is.
     */
    private static final Pattern HEX_ESCAPE_PATTERN = Pattern.compile( "#([0-9A-F]{2})" );

    /**
     * Passed to each new PDFFontInfo; changing it later does not alter infos already cached.
     */
    private boolean crystalReportsExport;

    /**
     * One info per PDFFont, looked up through the font's own equals and hashCode; entries are
     * never removed, so the map grows with every distinct font.
     */
    private HashMap<PDFFont, PDFFontInfo> fontInfos = new HashMap<>();

    /**
     * Two levels: base AWT font, then the attribute map, then the derived font.
     */
    private Map<Font, Map<Object, Font>> derivedFonts = new ConcurrentHashMap<>();

    /**
     * Read by PDFFontInfo.hasWSGlyph during construction, so it only affects infos created after
     * it is set.
     */
    private boolean disableUnicodeFallback;

    public FontInfoCache( boolean crystalReportsExport )
    {
        this.crystalReportsExport = crystalReportsExport;
    }

    public void setDisableUnicodeFallback( boolean disableUnicodeFallback )
    {
        this.disableUnicodeFallback = disableUnicodeFallback;
    }

    /**
     * A second call with the same font returns the same instance, so the whitespace and metrics
     * work is done only once per font.
     */
    public FontInfo getFontInfo( PDFFont font )
    {
        PDFFontInfo fontInfo = fontInfos.get( font );
        if( fontInfo == null )
        {
            fontInfo = new PDFFontInfo( font, crystalReportsExport );
            fontInfos.put( font, fontInfo );
        }
        return fontInfo;
    }

    public void setCrystalReportsExport( boolean crystalReportsExport )
    {
        this.crystalReportsExport = crystalReportsExport;
    }

    /**
     * The key is a map holding only SIZE, so two calls with the same size, for example 500f giving
     * {SIZE=500.0}, reach the same cache entry.
     */
    private Font deriveFontWithSize( Font font, float size )
    {
        HashMap<TextAttribute, Object> hashMap = new HashMap<TextAttribute, Object>();
        hashMap.put( TextAttribute.SIZE, size );
        return deriveFont( font, hashMap );
    }

    /**
     * The lookup uses the whole attribute map as the key, and HashMap equality compares entries,
     * so an equal map built elsewhere also hits. The two debug messages only log when more than
     * 1000 base fonts or variants are cached; nothing is evicted. Two threads can both miss and
     * both derive, and the later put replaces the earlier font.
     */
    public Font deriveFont( Font font, HashMap<TextAttribute, Object> hashMap )
    {
        Map<Object, Font> fontcache = derivedFonts.get( font );
        if( derivedFonts.size() > 1000 )
        {
            PDFParser.LOGGER.debug(
                "Many derivated fonts in the cache, currently " + derivedFonts.size() + ". This can be a performance issue!" );
        }
        if( fontcache != null )
        {
            if( fontcache.size() > 1000 )
            {
                PDFParser.LOGGER.debug( "Many derivated fonts in the cache for one font(" + font + "), currently " + fontcache.size()
                    + ". This can be a performance issue!" );
            }
            Font derivedFont = fontcache.get( hashMap );
            if( derivedFont != null )
            {
                return derivedFont;
            }
        }
        else
        {
            // Registered before deriving so the result below is stored under this base font.
            fontcache = new ConcurrentHashMap<Object, Font>();
            derivedFonts.put( font, fontcache );
        }
        return deriveAndCache( font, hashMap, fontcache );
    }

    /**
     * A SerializableGeneralFont derives through its own method so that the result keeps that type.
     * The caller's map object itself becomes the cache key, so it must not be changed after the
     * call.
     */
    private static Font deriveAndCache( Font font, HashMap<TextAttribute, Object> hashMap, final Map<Object, Font> fontcache )
    {
        final Font derivedFont = font instanceof SerializableGeneralFont ? ( (SerializableGeneralFont)font ).deriveSerializableFont( hashMap )
                        : font.deriveFont( hashMap );
        fontcache.put( hashMap, derivedFont );
        return derivedFont;
    }

    /**
     * Non-static inner class: it reads the outer disableUnicodeFallback flag and derives its fonts
     * through the outer cache, and writeReplace swaps it for SerializedFontInfo on serialization.
     */
    @JsonData
    public class PDFFontInfo implements FontInfo, Serializable
    {

        private static final long serialVersionUID = 8592625767968348243L;

        private PDFFont.Subtype type;

        private String fontName;

        private String actualFontName;

        private String familyName;

        private int style;

        /**
         * Fixed in the constructor from fontName, familyName and style, the same three fields
         * equals compares.
         */
        private int hashCode;

        /**
         * Created lazily in getMetrics and keyed by integer font size.
         */
        private HashMap<Integer, FontMetrics> fontMetricsMap;

        private PDFFont pdfFont;

        /**
         * NaN means not computed yet; once set it holds ascent per unit of font size.
         */
        private float ascend = Float.NaN;

        private boolean hasWhiteSpace = true;

        /**
         * Width of a space at font size 500, scaled by getWSWidth.
         */
        private int whitespaceWidth;

        /**
         * Compared with startsWith against the part of the raw base font name after its last '-'.
         */
        private static final String[] FONTSTYLEITALIC = new String[] {
                                                                 "It",
                                                                 "LightItalic",
                                                                 "LtIt",
                                                                 "RomanSCObliqued",
                                                                 "BookIt",
                                                                 "LightIt",
                                                                 "Obl",
                                                                 "LightIta",
                                                                 "LightIt",
                                                                 "CondensedIta",
                                                                 "BookOblique",
                                                                 "MediIta",
                                                                 "LightObl",
                                                                 "MediumItalic",
                                                                 "MdIt",
                                                                 "LightCnObl",
                                                                 "MdObl",
                                                                 "MediumOblique"};

        private static final String[] FONTSTYLEBOLD = new String[] {
                                                                "Bold", "SemiBold", "Black", "Heavy", "Bd", "Hvy", "Demi", "BlackCn", "BlkCn", "BdCn", "DemiBold", "BlackSemiExt", "Xbold" };

        private static final String[] FONTSTYLEBOLDITALIC = new String[] {
                                                                          "Bolditalic", "BoldIt", "BdIt", "SemiBoldIt", "HeavyOblique", "BlackOblique", "HeavyItalic", "BoldIta", "BlackItalic", "BkCdIt", "SemiCnIt" };

        /**
         * Order matters: name-based style bits come first, then a positive style from the font
         * replaces them entirely (for example bits 3 from the name and 1 from the font give 1),
         * and only then is the hash built from the final fields.
         */
        public PDFFontInfo( PDFFont pdfFont, boolean crystalReportsExport )
        {
            this.pdfFont = pdfFont;
            PDFFont.Subtype subtype = pdfFont.getSubtype();
            String pdfFontName = pdfFont.getBaseFont();
            this.type = subtype;
            setWinFontNameAndStyle( pdfFontName, crystalReportsExport );
            final int fontStyle = pdfFont.getStyle();
            if( fontStyle > 0 )
            {
                style = fontStyle;
            }
            hashCode = ( fontName != null ? fontName.hashCode() : 0 ) + ( familyName != null ? familyName.hashCode() : 0 ) + style;

            if( pdfFont instanceof BuiltinFont )
            {
                BuiltinFont builtinFont = (BuiltinFont)pdfFont;
                if( builtinFont.getActualFontName() != null )
                {
                    actualFontName = normalizeName( builtinFont.getActualFontName(), false );
                }
            }
            // For example, with no space glyph and a descriptor ascent of 800, the estimate is 0.8
            // * 150 = 120 units at size 500.
            hasWhiteSpace = hasWSGlyph();
            // without a usable space glyph the width is estimated from the ascent
            whitespaceWidth = hasWhiteSpace ? getMetrics( 500 ).charWidth( ' ' ) : (int)( getAscent() * 150.0 );
        }

        /**
         * Ascent as a fraction of the em: an outline font's own value, or the descriptor ascent in
         * thousandths (750 gives 0.75), or 1.0 when there is no descriptor or the value is not
         * positive.
         */
        private double getAscent()
        {
            if( pdfFont instanceof OutlineFont )
            {
                return ( (OutlineFont)pdfFont ).getAscent();
            }
            else if( pdfFont.getDescriptor() == null )
            {
                return 1.0;
            }
            final int ascent = pdfFont.getDescriptor().getAscent();
            if( ascent > 0 )
            {
                return ascent / 1000.0;
            }
            else
            {
                return 1.0;
            }
        }

        /**
         * Falls back to the cleaned base font name when the built-in font reports no actual name.
         */
        public String getActualFontName()
        {
            return actualFontName != null ? actualFontName : getFontName();
        }

        public boolean hasWhiteSpace()
        {
            return hasWhiteSpace;
        }

        @Override
        public String toString()
        {
            return fontName + ( actualFontName != null ? "(actual: " + actualFontName + ")" : "" ) + ", type:"
                + pdfFont.getClass().getSimpleName();
        }

        /**
         * Looks up the glyph for ' '. If none is found, or the glyph maps back to ' ', and the
         * fallback is enabled, it asks the ToUnicode map for the code of a space and looks that
         * code up instead. The width comes from the advance, or else from the shape's right edge.
         * An IllegalArgumentException from a lookup counts as no usable space.
         */
        private boolean hasWSGlyph()
        {
            try
            {
                PDFGlyph glyph = pdfFont.getGlyph( ' ', null, false );
                if( !disableUnicodeFallback && ( glyph == null || glyph.getChar() == ' ' ) )
                {
                    PDFFontToUnicodeMap unicode = pdfFont.getUnicodeMapping();
                    if( unicode != null )
                    {
                        int glyphCode = unicode.findGlyphCode( ' ' );
                        glyph = pdfFont.getGlyph( (char)glyphCode, null, false );
                    }
                }

                double width;
                if( glyph == null || glyph.getShape() == null )
                {
                    return false;
                }

                // Some fonts report a zero advance, so the outline's right edge is used as the
                // width instead.
                width = glyph.getAdvance().getX();
                if( width <= 0 )
                {
                    width = glyph.getShape().getBounds2D().getMaxX();
                }

                return width > 0;
            }
            catch( IllegalArgumentException e )
            {
                return false;
            }
        }

        /**
         * For example, whitespaceWidth 139 at font size 12 gives 139 * 12 / 500 = 3.336.
         */
        public double getWSWidth( float fontsize )
        {
            return whitespaceWidth * fontsize / 500f;
        }

        /**
         * Uses the PDF font's AWT font resized through the outer cache when it has one, else a new
         * AWT Font looked up by the cleaned name and style. Results are cached per size, so
         * repeated calls at size 500 or 200 reuse one FontMetrics.
         */
        public FontMetrics getMetrics( int fontsize )
        {
            if( fontMetricsMap == null )
            {
                fontMetricsMap = new HashMap<>();
            }
            FontMetrics fontMetrics = fontMetricsMap.get( fontsize );
            if( fontMetrics != null )
            {
                return fontMetrics;
            }

            Font awtFont = pdfFont.getAWTFont();
            if( awtFont == null )
            {
                awtFont = new Font( getFontName(), style, fontsize );
            }
            else
            {
                awtFont = deriveFontWithSize( awtFont, fontsize );
            }

            fontMetrics = Toolkit.getDefaultToolkit().getFontMetrics( awtFont );
            fontMetricsMap.put( fontsize, fontMetrics );
            return fontMetrics;
        }

        /**
         * Computed once per info and then scaled, for example 0.9 at size 12 gives 10.8.
         */
        public float getAscend( int fontsize )
        {
            if( Float.isNaN( ascend ) )
            {
                ascend = getAscend( pdfFont );
            }
            return ascend * fontsize;
        }

        /**
         * Takes the larger of a type-specific ascent and the metrics max ascent at size 200
         * divided by 200. A Type0 font averages its descendants recursively. Any other type starts
         * from 0, so only the metrics value counts.
         */
        private float getAscend( PDFFont font )
        {
            float ascend = 0;
            if( font instanceof OutlineFont )
            {
                ascend = ( (OutlineFont)font ).getAscent();
            }
            else if( font instanceof Type0Font )
            {
                float sum = 0;
                for( int i = 0; i < ( (Type0Font)font ).getDescendantCount(); i++ )
                {
                    sum = sum + getAscend( ( (Type0Font)font ).getDescendantFont( i ) );
                }
                ascend = sum / ( (Type0Font)font ).getDescendantCount();
            }
            else if( font instanceof Type3Font )
            {
                this.ascend = (float)( (Type3Font)font ).getBaseAscend();
                ascend = this.ascend;
            }
            float metricsAscent;
            if( font == pdfFont )
            {
                metricsAscent = getMetrics( 200 ).getMaxAscent() / 200.f;
            }
            else
            {
                // A descendant gets a temporary info, built with the export flag off and not
                // cached, only to read its metrics.
                final PDFFontInfo fontInfo = new PDFFontInfo( font, false );
                metricsAscent = fontInfo.getMetrics( 200 ).getMaxAscent() / 200.f;
            }
            // For example, 3.0 becomes 1.5 and then 0.75 in the loop below, while 1.2 is kept.
            ascend = Math.max( ascend, metricsAscent );
            // reduce implausibly large values
            while( ascend > 1.25f )
            {
                ascend = ascend / 2f;
            }
            return ascend;
        }

        /**
         * Only ORs bits into style, never clears them, and sets fontName and familyName. Later
         * steps work on the family name left by earlier ones.
         */
        private void setWinFontNameAndStyle( String pdfFontName, boolean crystalReportsExport )
        {
            this.fontName = normalizeName( pdfFontName, crystalReportsExport );

            PDFFontDescriptor descriptor = pdfFont.getDescriptor();
            String lowerCase = fontName.toLowerCase();
            // indexOf > 0 ignores a keyword at position 0, so "arial bold" (index 6) sets BOLD but
            // a name starting with "bold" does not.
            style |= lowerCase.indexOf( "bold" ) > 0 ? Font.BOLD : 0;
            style |= lowerCase.indexOf( "italic" ) > 0 ? Font.ITALIC : 0;
            style |= lowerCase.indexOf( "oblique" ) > 0 ? Font.ITALIC : 0;
            // The descriptor's family name is used only when it differs from the descriptor's font
            // name; otherwise the cleaned font name is the starting point.
            if( descriptor != null && descriptor.getFontName() != null
                && !descriptor.getFontName().equals( descriptor.getFontFamilyName() ) )
            {
                this.familyName = normalizeName( descriptor.getFontFamilyName(), crystalReportsExport );
            }
            else
            {
                this.familyName = fontName;
            }
            // Removes the first "bold" regardless of case, so "Arial Bold" becomes "Arial" after
            // the trim and gains BOLD.
            int boldIndex = familyName.toLowerCase().indexOf( "bold" );
            if( boldIndex != -1 )
            {
                this.familyName = familyName.substring( 0, boldIndex ) + familyName.substring( boldIndex + "bold".length() );
                style |= Font.BOLD;
            }
            familyName = familyName.trim();
            // "Garamond Roman" becomes "Garamond", while "Times New Roman" keeps its suffix.
            if( familyName.toLowerCase().endsWith( "roman" ) && !familyName.toLowerCase().contains( "times" ) )
            {
                this.familyName = familyName.substring( 0, familyName.length() - "roman".length() ).trim();
            }
            if( familyName.toLowerCase().endsWith( "regular" ) )
            {
                this.familyName = familyName.substring( 0, familyName.length() - "regular".length() ).trim();
            }
            // "italic" is checked first; "oblique" is removed only when no "italic" is present,
            // and only one of them is removed.
            int italicIndex = familyName.toLowerCase().indexOf( "italic" );
            if( italicIndex != -1 )
            {
                this.familyName = ( familyName.substring( 0, italicIndex ) + familyName.substring( italicIndex + "italic".length() ) ).trim();
                style |= Font.ITALIC;
            }
            else
            {
                italicIndex = familyName.toLowerCase().indexOf( "oblique" );
                if( italicIndex != -1 )
                {
                    this.familyName = ( familyName.substring( 0, italicIndex ) + familyName.substring( italicIndex + "oblique".length() ) ).trim();
                    style |= Font.ITALIC;
                }
            }
            // ".BI" is tested before ".B" because ".BI" also contains ".B".
            if( familyName.startsWith( "Adv" ) )
            {
                if( familyName.contains( ".BI" ) )
                {
                    style |= Font.BOLD;
                    style |= Font.ITALIC;
                }
                else if( familyName.contains( ".B" ) )
                {
                    style |= Font.BOLD;
                }
                else if( familyName.contains( ".I" ) )
                {
                    style |= Font.ITALIC;
                }
            }
            // Works on the raw base font name, not the cleaned one. For example, "Arial-BoldIt"
            // gives "BoldIt", which matches "BoldIt" and "Bold", so both BOLD and ITALIC are set.
            if( pdfFontName.contains( "-" ) )
            {
                String[] fontnames = pdfFontName.split( "-" );
                pdfFontName = fontnames[fontnames.length - 1];
                for( String fontstyleface : FONTSTYLEBOLDITALIC )
                {
                    if( pdfFontName.startsWith( fontstyleface ) )
                    {
                        style |= Font.BOLD;
                        style |= Font.ITALIC;
                    }
                }
                for( String fontstyleface : FONTSTYLEBOLD )
                {
                    if( pdfFontName.startsWith( fontstyleface ) )
                    {
                        style |= Font.BOLD;
                    }
                }
                for( String fontstyleface : FONTSTYLEITALIC )
                {
                    if( pdfFontName.startsWith( fontstyleface ) )
                    {
                        style |= Font.ITALIC;
                    }
                }
            }
            // Repeats so stacked suffixes go, for example "ArialMT" and "Arial MT" both become
            // "Arial".
            while( familyName.matches( ".*(MT|PS)$" ) )
            {
                familyName = familyName.substring( 0, familyName.length() - 2 ).trim();
            }
            // Inserts a space where a lowercase letter is followed by an uppercase then a
            // lowercase letter, for example "TimesNewRoman" becomes "Times New Roman".
            familyName = familyName.replaceAll( "([a-z])([A-Z])(?=[a-z])", "$1 $2" ).trim();
        }

        /**
         * The steps run in this order: decode '#' escapes, strip the subset tag, collapse Courier
         * variants, then turn '-' and ',' into spaces.
         */
        private String normalizeName( String fontName, boolean crystalReportsExport )
        {
            // decode #XX hex escapes of the PDF name
            Matcher m = HEX_ESCAPE_PATTERN.matcher( fontName );
            StringBuffer buffer = null;
            while( m.find() )
            {
                if( buffer == null )
                {
                    buffer = new StringBuffer( fontName.length() - 2 );
                }
                // Each escape becomes a character built from its single byte; quoteReplacement
                // keeps '$' or '\' in that character from being read as group references.
                m.appendReplacement( buffer, Matcher.quoteReplacement( new String( new byte[] { (byte)Integer.parseInt( m.group( 1 ), 16 ) } ) ) );
            }
            if( buffer != null )
            {
                m.appendTail( buffer );
                fontName = buffer.toString();
            }
            // strip the subset tag
            int plusIndex = fontName.indexOf( '+' );
            if( plusIndex != -1 )
            {
                // With several '+', the text from the last '+' onward is cut first, for example
                // "AB+CD+EF" becomes "AB+CD"; the first '+' is then handled below.
                int lastPlusIndex = fontName.lastIndexOf( '+' );
                if( lastPlusIndex != plusIndex )
                {
                    fontName = fontName.substring( 0, lastPlusIndex );
                }
                // With the export flag, a trailing '+' is dropped. Six uppercase letters after a
                // '+' that is not at index 6 count as a trailing tag and are removed, so
                // "Arial+ABCDEF" becomes "Arial". Otherwise only the text after '+' is kept, so
                // "ABCDEF+Arial" becomes "Arial".
                if( crystalReportsExport )
                {
                    if( plusIndex == fontName.length() - 1 )
                    {
                        fontName = fontName.substring( 0, plusIndex );
                    }
                    else
                    {
                        String possibleSubsetTag = fontName.substring( plusIndex + 1 );
                        if( possibleSubsetTag.length() == 6 && SUBSET_TAG_PATTERN.matcher( possibleSubsetTag ).matches() && plusIndex != 6 )
                        {
                            fontName = fontName.substring( 0, plusIndex );
                        }
                        else
                        {
                            fontName = possibleSubsetTag;
                        }
                    }
                }
                else
                {
                    // Without the flag, the text after the first '+' is kept ("ABCDEF+Arial"
                    // becomes "Arial"); a trailing '+' is just removed.
                    if( plusIndex < fontName.length() - 1 )
                    {
                        fontName = fontName.substring( plusIndex + 1 );
                    }
                    else
                    {
                        fontName = fontName.substring( 0, plusIndex );
                    }
                }
            }
            if( fontName.startsWith( "Courier" ) )
            {
                // "CourierNew" becomes "Courier"; "Courier-Bold" is not matched because '-' is not
                // a word character, and becomes "Courier Bold" below.
                fontName = fontName.replaceFirst( "Courier\\w+", "Courier" );
            }

            if( fontName.indexOf( '-' ) != -1 )
            {
                // This is why the style checks look for "bold" or "italic" inside a spaced name
                // such as "Arial Bold".
                fontName = fontName.replace( '-', ' ' );
            }
            if( fontName.indexOf( ',' ) != -1 )
            {
                fontName = fontName.replace( ',', ' ' );
            }

            return fontName;
        }

        @Override
        public String getFamilyName()
        {
            return familyName;
        }

        @Override
        public int getStyle()
        {
            return style;
        }

        public PDFFont.Subtype getType()
        {
            return type;
        }

        @Override
        public String getFontName()
        {
            return fontName;
        }

        /**
         * Only the names and style are compared, so infos of two different PDFFonts with the same
         * names and style are equal.
         */
        @Override
        public boolean equals( Object obj2 )
        {
            if( !( obj2 instanceof PDFFontInfo ) )
            {
                return false;
            }
            PDFFontInfo other = (PDFFontInfo)obj2;
            if( fontName != null ? !fontName.equals( other.fontName ) : other.fontName != null )
            {
                return false;
            }
            if( familyName != null ? !familyName.equals( other.familyName ) : other.familyName != null )
            {
                return false;
            }
            return style == other.style;
        }

        @Override
        public int hashCode()
        {
            return hashCode;
        }

        /**
         * Java serialization writes a SerializedFontInfo instead, leaving out the PDFFont and the
         * metrics cache.
         */
        private Object writeReplace()
        {
            return new SerializedFontInfo( this );
        }
    }

    /**
     * Static, so it holds no reference to the outer cache.
     */
    private static class SerializedFontInfo implements FontInfo, Serializable
    {

        private String fontName;

        private String actualFontName;

        private String familyName;

        private int style;

        private int hashCode;

        /**
         * Stays NaN if the original never computed its ascent before serialization.
         */
        private float ascend = Float.NaN;

        public SerializedFontInfo( PDFFontInfo original )
        {
            this.fontName = original.fontName;
            this.familyName = original.familyName;
            this.style = original.style;
            this.hashCode = original.hashCode;
            this.ascend = original.ascend;
            this.actualFontName = original.actualFontName;
        }

        public double getWSWidth( float fontsize )
        {
            // Without the PDFFont there is nothing to measure, so the metric methods throw.
            throw new UnsupportedOperationException( "After Serialization/deserialization you cannot invoke this with" + fontsize );
        }

        public FontMetrics getMetrics( int fontsize )
        {
            throw new UnsupportedOperationException( "After Serialization/deserialization you cannot invoke this with" + fontsize );
        }

        public float getAscend( int fontsize )
        {
            // NaN is returned unscaled; otherwise the result is scaled like the original, for
            // example 0.8 at size 10 gives 8.
            if( Float.isNaN( ascend ) )
            {
                return ascend;
            }
            return ascend * fontsize;
        }

        @Override
        public String getFontName()
        {
            return fontName;
        }

        public String getActualFontName()
        {
            return actualFontName != null ? actualFontName : getFontName();
        }

        @Override
        public String getFamilyName()
        {
            return familyName;
        }

        @Override
        public int getStyle()
        {
            return style;
        }

        @Override
        public boolean equals( Object obj2 )
        {
            // Accepts any FontInfo and compares it through its getters, not its fields.
            if( !( obj2 instanceof FontInfo ) )
            {
                return false;
            }
            FontInfo other = (FontInfo)obj2;
            if( fontName != null ? !fontName.equals( other.getFontName() ) : other.getFontName() != null )
            {
                return false;
            }
            if( familyName != null ? !familyName.equals( other.getFamilyName() ) : other.getFamilyName() != null )
            {
                return false;
            }
            return style == other.getStyle();
        }

        @Override
        public int hashCode()
        {
            return hashCode;
        }

    }

}
