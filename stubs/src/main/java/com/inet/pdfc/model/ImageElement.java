// Stand-in for the comparison host: a drawn image
package com.inet.pdfc.model;

import com.inet.cache.image.SerializableImage;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

/**
 * An image placed by a transform of its unit square into page space.
 */
public class ImageElement extends DrawableElement {

    private final SerializableImage image;
    private final Object            imageKey;
    private AffineTransform         baseTransform;
    private Shape                   clip;
    private ImageMetaData           metaData;
    private boolean                 yInverted;

    /**
     * @param imageKey the key of the image in the session store, or null
     * @param clip the clip in page space, or null
     * @param store not used by this stand-in
     */
    public ImageElement( SerializableImage image, Object imageKey, AffineTransform baseTransform, Shape clip, int pageIndex,
                         boolean store, ElementID id ) {
        super( pageIndex, null, id );
        this.image = image;
        this.imageKey = imageKey;
        this.baseTransform = new AffineTransform( baseTransform );
        this.clip = clip;
    }

    @Override
    public ElementType getType() {
        return ElementType.Image;
    }

    @Override
    public Rectangle2D getBounds() {
        return baseTransform.createTransformedShape( new Rectangle2D.Double( 0, 0, 1, 1 ) ).getBounds2D();
    }

    @Override
    public void setY( double y ) {
        AffineTransform move = AffineTransform.getTranslateInstance( 0, y - getY() );
        baseTransform.preConcatenate( move );
        if( clip != null ) {
            clip = move.createTransformedShape( clip );
        }
    }

    public SerializableImage getImage() {
        return image;
    }

    public Object getImageKey() {
        return imageKey;
    }

    public Shape getClip() {
        return clip;
    }

    public ImageMetaData getImageMetaData() {
        return metaData;
    }

    public void setImageMetaData( ImageMetaData metaData ) {
        this.metaData = metaData;
    }

    public void setyInverted( boolean yInverted ) {
        this.yInverted = yInverted;
    }
}
