// Stand-in for the comparison host: the session's store of images under unique keys
package com.inet.pdfc.generator.rendercache;

import com.inet.cache.image.SerializableImage;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

public class SerializableImageCache {

    private final Map<Object, SerializableImage> images = new HashMap<>();

    private final Map<SerializableImage, Object> keys   = new IdentityHashMap<>();

    private int                                  count;

    /** A new unique key such as "image-1" or "font-2". */
    public synchronized String nextKey( PdfcRenderCache.CONTENT_TYPE type ) {
        return type + "-" + ++count;
    }

    /** Stores the image under a new key; the same instance again returns its existing key. */
    public synchronized Object putImage( SerializableImage image ) {
        return keys.computeIfAbsent( image, img -> {
            String key = nextKey( PdfcRenderCache.CONTENT_TYPE.image );
            images.put( key, img );
            return key;
        } );
    }

    public synchronized SerializableImage getImage( Object key ) {
        return images.get( key );
    }
}
