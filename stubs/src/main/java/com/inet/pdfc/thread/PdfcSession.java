// Stand-in for the comparison host: a comparison session with its properties and image/font store
package com.inet.pdfc.thread;

import com.inet.pdfc.generator.rendercache.SerializableImageCache;
import com.inet.thread.SessionLocator;

import java.util.Properties;

/**
 * Made current for a thread through SessionLocator.setCurrent.
 */
public class PdfcSession {

    private final Properties             properties = new Properties();

    private final SerializableImageCache storeMap   = new SerializableImageCache();

    /** The current session; IllegalStateException if the current thread has none. */
    public static PdfcSession getSession() {
        if( SessionLocator.getCurrent() instanceof PdfcSession session ) {
            return session;
        }
        throw new IllegalStateException( "No PdfcSession in this thread" );
    }

    public static boolean hasSession() {
        return SessionLocator.getCurrent() instanceof PdfcSession;
    }

    public static SerializableImageCache getStoreMapFromSession() {
        return getSession().getStoreMap();
    }

    public Properties getSessionProperties() {
        return properties;
    }

    public SerializableImageCache getStoreMap() {
        return storeMap;
    }
}
