// Stand-in for the comparison host: localized messages from a resource bundle
package com.inet.classloader;

import java.util.Locale;
import java.util.ResourceBundle;

public class I18nMessages {

    private final String      bundleName;

    private final ClassLoader loader;

    /**
     * @param bundleName the base name of the properties files
     * @param cls a class whose class loader finds them
     */
    public I18nMessages( String bundleName, Class<?> cls ) {
        this.bundleName = bundleName;
        this.loader = cls.getClassLoader();
    }

    public String getMsg( Locale locale, String key ) {
        return ResourceBundle.getBundle( bundleName, locale, loader ).getString( key );
    }
}
