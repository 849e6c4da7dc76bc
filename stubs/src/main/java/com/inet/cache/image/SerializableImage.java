// Stand-in for the comparison host: a decoded image with its optional encoded bytes, serializable
package com.inet.cache.image;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.WritableRaster;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * An image and the encoded data it was decoded from (e.g. JPEG bytes), or null. Serialized as ARGB pixels.
 */
public class SerializableImage implements Serializable {

    private transient BufferedImage image;

    private final byte[]            rawData;

    public SerializableImage( BufferedImage image, byte[] rawData ) {
        this.image = image;
        this.rawData = rawData;
    }

    public Image getImage() {
        return image;
    }

    public int getWidth() {
        return image.getWidth();
    }

    public int getHeight() {
        return image.getHeight();
    }

    public boolean hasRawData() {
        return rawData != null;
    }

    public byte[] getRawData() {
        return rawData;
    }

    public ColorModel getColorModel() {
        return image.getColorModel();
    }

    public WritableRaster getRaster() {
        return image.getRaster();
    }

    private void writeObject( ObjectOutputStream out ) throws IOException {
        out.defaultWriteObject();
        out.writeInt( getWidth() );
        out.writeInt( getHeight() );
        out.writeObject( image.getRGB( 0, 0, getWidth(), getHeight(), null, 0, getWidth() ) );
    }

    private void readObject( ObjectInputStream in ) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        int w = in.readInt();
        int h = in.readInt();
        image = new BufferedImage( w, h, BufferedImage.TYPE_INT_ARGB );
        image.setRGB( 0, 0, w, h, (int[])in.readObject(), 0, w );
    }
}
