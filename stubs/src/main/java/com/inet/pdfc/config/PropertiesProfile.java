// Stand-in for the comparison host: a profile whose values come from Properties
package com.inet.pdfc.config;

import java.util.Properties;

/**
 * Values are looked up by the property's key and parsed to its type; absent keys give the default.
 */
public class PropertiesProfile implements IProfile {

    private final Properties values;

    public PropertiesProfile( Properties values ) {
        this.values = values;
    }

    @Override
    public boolean getBool( PDFCProperty<Boolean> property ) {
        String v = values.getProperty( property.getKey() );
        return v == null ? property.getDefault() : Boolean.parseBoolean( v.trim() );
    }

    @Override
    public boolean getBool( String key ) {
        return Boolean.parseBoolean( values.getProperty( key, "" ).trim() );
    }

    @Override
    public String getString( PDFCProperty<String> property ) {
        return values.getProperty( property.getKey(), property.getDefault() );
    }

    @Override
    public double getDouble( PDFCProperty<Double> property ) {
        String v = values.getProperty( property.getKey() );
        return v == null ? property.getDefault() : Double.parseDouble( v.trim() );
    }
}
