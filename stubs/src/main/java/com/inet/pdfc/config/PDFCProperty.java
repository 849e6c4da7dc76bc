// Stand-in for the comparison host: a setting's key and default value
package com.inet.pdfc.config;

public class PDFCProperty<T> {

    /** Filter names, separated by semicolons. */
    public static final PDFCProperty<String>  FILTERS                     = new PDFCProperty<>( "FILTERS", "" );

    /** Hue, saturation, brightness and alpha tolerance (0..1) for comparing image pixels. */
    public static final PDFCProperty<Double>  TOLERANCE_IMAGE_PIXEL_VALUE = new PDFCProperty<>( "TOLERANCE_IMAGE_PIXEL_VALUE", 0.0 );

    /** Compare a pixel with the mean of the other image's 3x3 neighbourhood. */
    public static final PDFCProperty<Boolean> USE_PIXEL_MEDIUM_VALUE      = new PDFCProperty<>( "USE_PIXEL_MEDIUM_VALUE", false );

    private final String                      key;

    private final T                           defaultValue;

    public PDFCProperty( String key, T defaultValue ) {
        this.key = key;
        this.defaultValue = defaultValue;
    }

    /**
     * @param values the values a user may choose from (not checked here)
     */
    public PDFCProperty( String key, T defaultValue, String[] values ) {
        this( key, defaultValue );
    }

    public String getKey() {
        return key;
    }

    public T getDefault() {
        return defaultValue;
    }
}
