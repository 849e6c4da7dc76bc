// Stand-in for the comparison host: compares two images pixel by pixel in HSB colour space
package com.inet.pdfc.generator.model.forms.image;

import java.awt.Color;
import java.awt.image.BufferedImage;

/**
 * Two pixels match if hue, saturation, brightness and alpha (all 0..1) each differ by at most the tolerance.
 * Hue is ignored for a pixel without saturation or brightness; two fully transparent pixels always match.
 */
public class HSBImageComparator {

    private final double  tolerance;

    private final boolean usePixelMedium;

    /**
     * @param hueVariance the tolerance, 0..1
     * @param usePixelMedium compare each pixel of the first image with the mean of the 3x3 neighbourhood in the second
     */
    public HSBImageComparator( double hueVariance, boolean usePixelMedium ) {
        this.tolerance = hueVariance;
        this.usePixelMedium = usePixelMedium;
    }

    /** True if both images have the same size and all pixels match. */
    public boolean equals( BufferedImage a, BufferedImage b ) {
        int w = a.getWidth();
        int h = a.getHeight();
        if( w != b.getWidth() || h != b.getHeight() ) {
            return false;
        }
        for( int y = 0; y < h; y++ ) {
            for( int x = 0; x < w; x++ ) {
                if( !matches( a.getRGB( x, y ), usePixelMedium ? mean( b, x, y ) : b.getRGB( x, y ) ) ) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean matches( int p, int q ) {
        int alphaP = p >>> 24;
        int alphaQ = q >>> 24;
        if( alphaP == 0 && alphaQ == 0 ) {
            return true;
        }
        float[] c = Color.RGBtoHSB( (p >> 16) & 255, (p >> 8) & 255, p & 255, null );
        float[] d = Color.RGBtoHSB( (q >> 16) & 255, (q >> 8) & 255, q & 255, null );
        double hue = Math.abs( c[0] - d[0] );
        if( c[1] == 0 || d[1] == 0 || c[2] == 0 || d[2] == 0 ) {
            hue = 0;
        }
        return Math.min( hue, 1 - hue ) <= tolerance && Math.abs( c[1] - d[1] ) <= tolerance
            && Math.abs( c[2] - d[2] ) <= tolerance && Math.abs( alphaP - alphaQ ) / 255.0 <= tolerance;
    }

    /** The mean ARGB of the pixel's 3x3 neighbourhood inside the image. */
    private static int mean( BufferedImage img, int x, int y ) {
        int[] sum = new int[4];
        int n = 0;
        for( int j = Math.max( 0, y - 1 ); j <= Math.min( img.getHeight() - 1, y + 1 ); j++ ) {
            for( int i = Math.max( 0, x - 1 ); i <= Math.min( img.getWidth() - 1, x + 1 ); i++ ) {
                int rgb = img.getRGB( i, j );
                for( int k = 0; k < 4; k++ ) {
                    sum[k] += (rgb >>> (k * 8)) & 255;
                }
                n++;
            }
        }
        int result = 0;
        for( int k = 0; k < 4; k++ ) {
            result |= ((sum[k] + n / 2) / n) << (k * 8);
        }
        return result;
    }
}
