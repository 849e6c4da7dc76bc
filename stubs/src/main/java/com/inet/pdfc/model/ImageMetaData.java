// Stand-in for the comparison host: meta data of an image
package com.inet.pdfc.model;

import java.util.EnumMap;

/**
 * Meta data of an image element by key.
 */
public class ImageMetaData extends EnumMap<ImageMetaData.KEY, Object> {

    /** ALPHAMASK: Boolean, COLORMODEL: name of the color type, FORMAT: e.g. "jpg", "png" */
    public enum KEY {
        ALPHAMASK, COLORMODEL, FORMAT
    }

    public ImageMetaData() {
        super( KEY.class );
    }
}
