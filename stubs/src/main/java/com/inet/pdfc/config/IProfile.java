// Stand-in for the comparison host: the settings of a comparison
package com.inet.pdfc.config;

public interface IProfile {

    boolean getBool( PDFCProperty<Boolean> property );

    /** False if the key is not set. */
    boolean getBool( String key );

    String getString( PDFCProperty<String> property );

    double getDouble( PDFCProperty<Double> property );
}
