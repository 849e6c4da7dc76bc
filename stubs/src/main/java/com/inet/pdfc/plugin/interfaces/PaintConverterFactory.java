// Stand-in for the comparison host: converts a reader's own paint into a paint the host can draw
package com.inet.pdfc.plugin.interfaces;

import com.inet.pdfc.generator.rendercache.PdfcRenderCache;

import java.awt.Paint;

public interface PaintConverterFactory<T> {

    Class<T> getConvertableClass();

    PaintConverter<T> createConverter();

    interface PaintConverter<T> {

        Paint createReplacement( Paint paint, PdfcRenderCache renderCache );
    }
}
