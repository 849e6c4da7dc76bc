package com.inet.pdfc.plugin.pdfparser;

import com.inet.pdfc.generator.rendercache.BufferedGraphicsTexturePaint;
import com.inet.pdfc.generator.rendercache.PdfcRenderCache;
import com.inet.pdfc.generator.rendercache.RenderCacheBufferedGraphics;
import com.inet.pdfc.plugin.interfaces.PaintConverterFactory;
import com.inet.pdfview.pattern.PatternType1;

import java.awt.Paint;

/**
 * Converts the paint that is used internal by the pdf parser to the corresponding paint used by the generator.
 *
 */
public class AwtPaintConverterFactory implements PaintConverterFactory<PatternType1.AWTPaint> {

    /**
     * {@inheritDoc}
     */
    @Override
    public Class<PatternType1.AWTPaint> getConvertableClass() {
        return PatternType1.AWTPaint.class;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public PaintConverter<PatternType1.AWTPaint> createConverter() {
        return new AwtPaintConverter();
    }

    private static class AwtPaintConverter implements PaintConverter<PatternType1.AWTPaint> {

        /**
         * Draws the pattern into a buffered graphics and wraps it as texture paint.
         */
        public Paint convertPaint( PatternType1.AWTPaint paint, PdfcRenderCache renderCache ) {
            RenderCacheBufferedGraphics graph = new RenderCacheBufferedGraphics( renderCache );
            paint.draw( graph );
            return new BufferedGraphicsTexturePaint( graph, (float)paint.getXStep(), (float)paint.getYStep(),
                                                     paint.getTransform(), 512,
                                                     paint.hasImage() );
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Paint createReplacement( Paint paint, PdfcRenderCache renderCache ) {
            return convertPaint( (PatternType1.AWTPaint)paint, renderCache );
        }

    }

}
