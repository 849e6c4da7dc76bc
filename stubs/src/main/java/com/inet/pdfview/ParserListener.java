// Replacement of the PDF library on PDFBox: receiver of the elements found while a page is read
package com.inet.pdfview;

import com.inet.cache.image.SerializableImage;
import com.inet.pdfview.control.ControlData;
import com.inet.pdfview.decrypt.PDFDecrypter;
import com.inet.pdfview.font.PDFFont;
import com.inet.pdfview.structure.StructureType;

import java.awt.BasicStroke;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

/**
 * Gets the content of a page as it is parsed; doRead tells which kinds of elements are wanted.
 */
public interface ParserListener {

    enum ELEMENT_TYPE {
        text, textNoCharMapping, shape, image, annotation, structure
    }

    boolean doRead( ELEMENT_TYPE type );

    void startPage( PDFPage page );

    void addTextElement( PDFFont pdfFont, float fontSize, AffineTransform textRenderMatrix, String text, Paint fillPaint,
                         Paint strokePaint, double[] charWidths, double[] kerningArray, boolean glyphNotInFont, boolean isHexcoded );

    void addShapeElement( boolean isClip, int pageIndex, Point2D transformedOffset, Shape shape, BasicStroke stroke,
                          Paint strokePaint, Paint fillPaint );

    void addImageElement( SerializableImage serialImage, PDFImageMeta imageMeta, AffineTransform baseTransform, Shape clip,
                          int pageIndex, boolean store );

    void addAnnotationElement( PDFObject object, PDFPage page, PDFDecrypter decrypter, CacheAccess imageCache );

    void addControl( ControlData data );

    void setCrystalReportsExport( boolean b );

    void startStructureElement( StructureType type );

    void endStructureElement( StructureType type );

    /**
     * Facts about an image of the page: alpha channel, color type and the format of its data (e.g. "jpg", "png").
     */
    final class PDFImageMeta {

        public enum ColorType {
            GRAY, RGB, CMYK, INDEXED, OTHER
        }

        private final boolean hasAlpha;

        private final ColorType type;

        private final String format;

        public PDFImageMeta( boolean hasAlpha, ColorType type, String format ) {
            this.hasAlpha = hasAlpha;
            this.type = type;
            this.format = format;
        }

        public boolean hasAlpha() {
            return hasAlpha;
        }

        public ColorType getType() {
            return type;
        }

        public String getFormat() {
            return format;
        }
    }
}
