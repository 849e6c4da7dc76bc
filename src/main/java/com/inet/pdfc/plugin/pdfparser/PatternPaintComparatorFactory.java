/*
 * Supplies comparators for AWTPaint pattern paints. Each comparison renders both patterns into
 * ARGB images of their pattern size and compares them with an HSB image comparator configured from
 * the profile. Results are cached for both orderings of a pair in weak-keyed maps, so repeated
 * comparisons skip rendering. The returned value only signals equality: 0 for equal, 1 for
 * different, and -1 when either paint is not an AWTPaint.
 */
package com.inet.pdfc.plugin.pdfparser;

import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.generator.model.forms.image.HSBImageComparator;
import com.inet.pdfc.plugin.interfaces.PaintComparatorFactory;
import com.inet.pdfc.util.LocationUtils;
import com.inet.pdfview.pattern.PatternType1.AWTPaint;

import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.Comparator;
import java.util.Map;
import java.util.WeakHashMap;

public class PatternPaintComparatorFactory implements PaintComparatorFactory<AWTPaint> {

    @Override
    public Class<AWTPaint> getComparableClass() {
        return AWTPaint.class;
    }

    @Override
    public Comparator<Paint> createComparator( IProfile config ) {
        // Each call creates a new comparator, with its own cache bound to the given profile.
        return new PatternPaintComparator( config );
    }

    /**
     * Compares two <tt>AWTPaint</tt> patterns
     *
     */
    private static class PatternPaintComparator implements Comparator {

        //A cache that contains info if two patterns have been compared previously and with what result (equal or not)
        private Map<AWTPaint, Map<AWTPaint, Boolean>> comparisonCache = new WeakHashMap<>();
        /**
         * The profile is read on every uncached comparison, not when the comparator is
         * constructed.
         */
        private IProfile                              profile;

        public PatternPaintComparator( IProfile profile ) {
            this.profile = profile;
        }

        public int comparePaints( Paint patternPaint1, Paint patternPaint2 ) {
            if( patternPaint1 instanceof AWTPaint && patternPaint2 instanceof AWTPaint ) {

                AWTPaint p1 = (AWTPaint)patternPaint1;
                AWTPaint p2 = (AWTPaint)patternPaint2;

                // A cached result returns at once, before any image is allocated or drawn.
                Boolean cachedResult = getCachedResult( p1, p2 );
                if(cachedResult != null) {
                    return cachedResult ? 0 : 1;
                }

                // The first pattern's size passes through LocationUtils.getBounds, while the
                // second is used as returned by getPatternSize.
                Rectangle patternBounds = LocationUtils.getBounds( p1.getPatternSize() );
                BufferedImage patternImage = new BufferedImage( patternBounds.width, patternBounds.height, BufferedImage.TYPE_INT_ARGB );
                Graphics2D g2D = (Graphics2D)patternImage.getGraphics();
                // The clip keeps drawing inside the image area, which is as large as the pattern
                // tile.
                g2D.setClip( 0, 0, patternBounds.width, patternBounds.height );
                p1.draw( g2D );
                g2D.dispose();

                Rectangle referencePatternBounds = p2.getPatternSize();
                BufferedImage referencePatternImage = new BufferedImage( referencePatternBounds.width,
                                                                         referencePatternBounds.height,
                                                                         BufferedImage.TYPE_INT_ARGB );
                g2D = (Graphics2D)referencePatternImage.getGraphics();
                g2D.setClip( 0, 0, referencePatternBounds.width, referencePatternBounds.height );
                p2.draw( g2D );
                g2D.dispose();

                // The pixel tolerance and the pixel-medium flag decide how strict the HSB image
                // match is.
                double hueVariance = profile.getDouble( PDFCProperty.TOLERANCE_IMAGE_PIXEL_VALUE );
                boolean usePixelMedium = profile.getBool( PDFCProperty.USE_PIXEL_MEDIUM_VALUE );
                HSBImageComparator imageComparator = new HSBImageComparator( hueVariance, usePixelMedium );
                boolean areEqual = imageComparator.equals( patternImage, referencePatternImage );
                cacheResult( p1, p2, areEqual );
                // Both orderings are stored, so after comparing a with b, a comparison of b with a
                // is also a cache hit.
                cacheResult( p2, p1, areEqual );
                return areEqual ? 0 : 1;
            }
            return -1;
        }

        /**
         * Synchronized on the comparator so that concurrent callers never access the
         * unsynchronized WeakHashMaps at the same time.
         */
        private synchronized Boolean getCachedResult( AWTPaint p1, AWTPaint p2 ) {
            Map<AWTPaint, Boolean> p1Map = comparisonCache.get( p1 );
            return p1Map == null ? null : p1Map.get( p2 );
        }

        private synchronized void cacheResult( AWTPaint p1, AWTPaint p2, boolean areEqual ) {
            Map<AWTPaint, Boolean> existing = comparisonCache.get( p1 );

            if( existing == null ) {
                // The inner map is also weak-keyed, so an entry can disappear once the second
                // paint is no longer strongly referenced elsewhere.
                existing = new WeakHashMap<>();
                comparisonCache.put( p1, existing );
            }

            existing.put( p2, areEqual );
        }

        @Override
        public int compare( Object o1, Object o2 ) {
            // Both arguments are cast to Paint, so a non-Paint argument throws ClassCastException.
            return comparePaints( (Paint)o1, (Paint)o2 );
        }
    }
}
