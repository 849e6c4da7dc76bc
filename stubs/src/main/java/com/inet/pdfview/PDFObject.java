// Replacement of the PDF library on PDFBox: a PDF object (a PDFBox COSBase with its document)
package com.inet.pdfview;

import com.inet.pdfview.decrypt.PDFDecrypter;
import com.inet.pdfview.error.PDFParseException;
import com.inet.pdfview.font.PDFFont;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSBoolean;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSNull;
import org.apache.pdfbox.cos.COSNumber;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.font.PDFont;

import java.util.Map;

/**
 * A value of a PDF file. A reference is resolved on creation; its object number is kept as getRefValue.
 */
public class PDFObject {

    private final COSBase base;

    private final int number;

    private final PDDocument document;

    private final Map<PDFont, PDFFont> fontCache;

    PDFObject( COSBase value, PDDocument document, Map<PDFont, PDFFont> fontCache ) {
        int num = -1;
        if( value instanceof COSObject ref ) {
            num = (int)ref.getKey().getNumber();
            value = ref.getObject();
        }
        this.base = value;
        this.number = num;
        this.document = document;
        this.fontCache = fontCache;
    }

    /**
     * @return 1 boolean, 2 number, 3 string, 4 name, 5 array, 6 dictionary, 7 stream, 8 null
     */
    public int getType() {
        if( base instanceof COSBoolean ) {
            return 1;
        }
        if( base instanceof COSNumber ) {
            return 2;
        }
        if( base instanceof COSString ) {
            return 3;
        }
        if( base instanceof COSName ) {
            return 4;
        }
        if( base instanceof COSArray ) {
            return 5;
        }
        if( base instanceof COSStream ) {
            return 7;
        }
        return base instanceof COSDictionary ? 6 : 8;
    }

    /**
     * @param key the key without slash
     * @return the value of a dictionary entry, null if absent, null or this is no dictionary
     * @throws PDFParseException if reading fails
     */
    public PDFObject getDictRef( String key ) throws PDFParseException {
        if( !(base instanceof COSDictionary dict) ) {
            return null;
        }
        COSBase item = dict.getItem( key );
        if( item == null ) {
            return null;
        }
        PDFObject value = new PDFObject( item, document, fontCache );
        return value.base == null || value.base instanceof COSNull ? null : value;
    }

    /**
     * @return the elements of an array, an empty array for other objects
     * @throws PDFParseException if reading fails
     */
    public PDFObject[] getArray() throws PDFParseException {
        if( !(base instanceof COSArray array) ) {
            return new PDFObject[0];
        }
        PDFObject[] result = new PDFObject[array.size()];
        for( int i = 0; i < result.length; i++ ) {
            result[i] = new PDFObject( array.get( i ), document, fontCache );
        }
        return result;
    }

    /**
     * @param index the index
     * @return the array element, null if this is no array or the index is outside it
     */
    public PDFObject getAt( int index ) {
        if( base instanceof COSArray array && index >= 0 && index < array.size() ) {
            return new PDFObject( array.get( index ), document, fontCache );
        }
        return null;
    }

    /**
     * @return the text of a string or name, else null
     * @throws PDFParseException if reading fails
     */
    public String getStringValue() throws PDFParseException {
        if( base instanceof COSString str ) {
            return str.getString();
        }
        return base instanceof COSName name ? name.getName() : null;
    }

    public float getFloatValue() {
        return base instanceof COSNumber num ? num.floatValue() : 0;
    }

    public double getDoubleValue() {
        return getFloatValue();
    }

    public int getIntValue() {
        return base instanceof COSNumber num ? num.intValue() : 0;
    }

    /**
     * @return the reference by which this object was reached, null for a direct object
     */
    public PDFXref getRefValue() {
        return number < 0 ? null : new PDFXref( number );
    }

    /**
     * @return this object; references are already resolved
     */
    public PDFObject dereference() {
        return this;
    }

    /**
     * @return the document catalog
     */
    public PDFObject getRoot() {
        return new PDFObject( document.getDocumentCatalog().getCOSObject(), document, fontCache );
    }

    /**
     * @param xref unused, the object is resolved already
     * @param decrypter unused, PDFBox decrypted on loading
     * @param decode unused, PDFBox decodes when the stream is read
     * @return the stream or null if this is no stream
     */
    public COSStream getStream( PDFXref xref, PDFDecrypter decrypter, boolean decode ) {
        return base instanceof COSStream stream ? stream : null;
    }

    /**
     * @return the dictionary (also of a stream) or null
     */
    public COSDictionary getDictionary() {
        return base instanceof COSDictionary dict ? dict : null;
    }

    /**
     * @return the fonts of the document, one wrapper per PDFBox font
     */
    public Map<PDFont, PDFFont> getFontCache() {
        return fontCache;
    }
}
