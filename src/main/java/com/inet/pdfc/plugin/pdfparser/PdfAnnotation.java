package com.inet.pdfc.plugin.pdfparser;

import com.inet.pdfc.model.AdditionalBoundsInfo;
import com.inet.pdfc.model.AnnotationElement;
import com.inet.pdfc.model.ElementID;
import com.inet.pdfc.model.Page;
import com.inet.pdfc.util.LocationUtils;
import com.inet.pdfview.CacheAccess;
import com.inet.pdfview.PDFFile;
import com.inet.pdfview.PDFObject;
import com.inet.pdfview.PDFPage;
import com.inet.pdfview.PDFParser;
import com.inet.pdfview.PDFRenderer;
import com.inet.pdfview.PDFXref;
import com.inet.pdfview.ParserListener;
import com.inet.pdfview.action.PDFAction;
import com.inet.pdfview.action.UriAction;
import com.inet.pdfview.colorspace.CMYKColorSpace;
import com.inet.pdfview.decrypt.PDFDecrypter;
import com.inet.pdfview.error.PDFParseException;

import java.awt.Color;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * ElementDescription for a annotation
 * 
 */
public class PdfAnnotation extends AnnotationElement {

    private static final Pattern DATE_PATTERN =
                              Pattern.compile("D:(\\d{4})(\\d{2})(\\d{2})"
                                              + "(\\d{2})(\\d{2})(\\d{2})"
                                              + "(\\+|-)(\\d{2})'(\\d{2})'");

    private PDFPage              appearancePage;
    private FontInfoCache        fontInfoCache;
    private int                  appearanceObjectId;

    /**
     * create a PDF annotation element. Parses the normal appearance of the annotation, if any.
     * 
     * @param annot The annotation object
     * @param rootPage The page this annotation is located on
     * @param decrypter A decrypter if required
     * @param cache a data cache
     * @param listener a parser listener
     * @param fontInfoCache to add the font info
     * @param id The ID
     * @throws PDFParseException if the parsing failed
     */
    public PdfAnnotation( PDFObject annot, PDFPage rootPage, PDFDecrypter decrypter,
                         CacheAccess cache, ParserListener listener, FontInfoCache fontInfoCache, ElementID id ) throws PDFParseException {
        super( rootPage.getPageIndex(), id );

        this.fontInfoCache = fontInfoCache;
        setSubtype( annot.getDictRef( "Subtype" ).getStringValue() );
        PDFObject rectObj = annot.getDictRef( "Rect" );
        if( rectObj == null ) {
            throw new PDFParseException( "Rect attribute is missing in annotation object" );
        }
        PDFObject[] dataList = rectObj.getArray();
        Rectangle2D rect = PDFFile.parseRect( rectObj );
        rect = roundUpBounds( rect );
        if( dataList.length == 4 ) {
            setBounds( rootPage.getInitialTransform().createTransformedShape( rect ).getBounds2D() );
        }

        {// add annotation contents
            setContents( getStringEntry( "Contents", annot ) );
        }

        PDFObject colorObj = annot.getDictRef( "C" );
        PDFObject ca = annot.getDictRef( "CA" );

        if( colorObj == null ) {
            setColor( Color.YELLOW );
        } else {
            PDFObject[] arr = colorObj.getArray();
            float alpha = 1f;
            if( ca != null ) {
                alpha = clampUnit( ca.getFloatValue() );
            }

            switch( arr.length ) {
                case 0:
                    // no color components: use opaque black
                    setColor( Color.BLACK );
                    break;
                case 1: {
                    float gray = clampUnit( colorObj.getAt( 0 ).getFloatValue() );
                    setColor( new Color( gray, gray, gray, alpha ) );
                    break;
                }
                case 3: {
                    float red = clampUnit( colorObj.getAt( 0 ).getFloatValue() );
                    float green = clampUnit( colorObj.getAt( 1 ).getFloatValue() );
                    float blue = clampUnit( colorObj.getAt( 2 ).getFloatValue() );
                    setColor( new Color( red, green, blue, alpha ) );
                    break;
                }
                case 4: {
                    float cyan = clampUnit( colorObj.getAt( 0 ).getFloatValue() );
                    float magenta = clampUnit( colorObj.getAt( 1 ).getFloatValue() );
                    float yellow = clampUnit( colorObj.getAt( 2 ).getFloatValue() );
                    float black = clampUnit( colorObj.getAt( 3 ).getFloatValue() );
                    float[] cmyk = new float[]{cyan, magenta, yellow, black};
                    float[] rgb = new CMYKColorSpace().toRGB( cmyk );
                    setColor( new Color( rgb[0], rgb[1], rgb[2], alpha ) );
                    break;
                }
                default:
                    setColor( Color.YELLOW );
                    break;
            }
        }

        PDFObject rotation = annot.getDictRef( "Rotate" );
        int rotate = rotation == null ? 0 : rotation.getIntValue();

        // get the appearance object, if any
        PDFObject apObj = annot.getDictRef( "AP" );
        if( apObj != null ) {
            // get the normal appearance
            PDFObject nObj = apObj.getDictRef( "N" );
            if( nObj != null ) {
                PDFObject dictRef = nObj.getDictRef( "1" );
                if( dictRef != null ) {
                    nObj = dictRef;
                }
                PDFXref xref = nObj.getRefValue();
                setOpacity( nObj.getDictRef( "CA" ) == null ? 1 : nObj.getDictRef( "CA" ).getDoubleValue() );
                if( xref != null ) {
                    appearanceObjectId = xref.getID();
                    appearancePage = buildAppearancePage( nObj, decrypter, cache, rect, rotate, listener );
                }
            }
        }
        if( appearancePage == null ) {
            this.fontInfoCache = null;
        }

        {// additional properties
            setAuthor( getStringEntry( "T", annot ) );
            setSubject( getStringEntry( "Subj", annot ) );
            String date = getStringEntry( "CreationDate", annot );
            if( date != null ) {
                Matcher matcher = DATE_PATTERN.matcher( date );
                if( matcher.matches() ) {
                    int year = Integer.parseInt( matcher.group( 1 ) );
                    int month = Integer.parseInt( matcher.group( 2 ) ) - 1; // Calendar months are 0-based
                    int day = Integer.parseInt( matcher.group( 3 ) );
                    int hour = Integer.parseInt( matcher.group( 4 ) );
                    int minute = Integer.parseInt( matcher.group( 5 ) );
                    int second = Integer.parseInt( matcher.group( 6 ) );
                    // Sign is + or -, so we can just concatenate.
                    String timeZone = "GMT" + matcher.group( 7 ) + matcher.group( 8 ) + matcher.group( 9 );
                    GregorianCalendar calendar = new GregorianCalendar( TimeZone.getTimeZone( timeZone ) );
                    calendar.set( year, month, day, hour, minute, second );
                    calendar.set( Calendar.MILLISECOND, 0 );// we should ignore milliseconds
                    setCreationDate( calendar.getTime() );
                } else {
                    PDFParser.LOGGER.warn( "Could not derive date value from date '" + date + "'" );
                }
            }
        }

        {// Get the state, if any
            String state = getStringEntry( "State", annot );
            if( state != null ) {
                try {
                    setState( AnnotationElement.STATE.valueOf( state ) );
                } catch( IllegalArgumentException e ) {
                    PDFParser.LOGGER.warn( "Unknown annotation state '" + state + "'" );
                }
            }
            String stateModel = getStringEntry( "StateModel", annot );
            if( stateModel != null ) {
                try {
                    setStateModel( AnnotationElement.STATE_MODEL.valueOf( stateModel ) );
                } catch( IllegalArgumentException e ) {
                    PDFParser.LOGGER.warn( "Unknown annotation state '" + stateModel + "'" );
                }
            }
            setReviewID( annot.getRefValue() != null ? annot.getRefValue().getID() : -1 );
            PDFObject irt = annot.getDictRef( "IRT" );
            if( irt != null && irt.getRefValue() != null ) {
                setReplyToReviewID( irt.getRefValue().getID() );
            } else {
                setReplyToReviewID( -1 );
            }
        }

        {// parse Actions
            PDFObject action = annot.getDictRef( "A" );
            if( action != null ) {
                action = action.dereference();
                PDFAction pdfAction = PDFAction.getAction( action, action.getRoot() );
                if( pdfAction != null ) {
                    setActionType( AnnotationElement.ACTION_TYPE.valueOf( pdfAction.getType() ) );
                    switch( getActionType() ) {
                        case URI:
                            setActionTarget( ( (UriAction)pdfAction ).getDestination().toString() );
                            break;
                        default:
                            // add support for other action type here
                            break;
                    }
                }
            }
        }

        {// parse QuadPoints
            PDFObject quadPoints = annot.getDictRef( "QuadPoints" );
            if( quadPoints != null ) {
                PDFObject[] quadPointsArray = quadPoints.getArray();
                List<Rectangle2D> locationList = new ArrayList<>();
                Rectangle2D originalRect = PDFFile.parseRect( rectObj );
                originalRect = roundUpBounds( originalRect );

                for( int i = 0; i <= quadPointsArray.length - 8; i = i + 8 ) {
                    // A path is used, because not every quad point has a real
                    // rectangular bounding box.
                    Path2D path = new Path2D.Double();
                    path.moveTo( quadPointsArray[i].getDoubleValue(), quadPointsArray[i + 1].getDoubleValue() );
                    path.lineTo( quadPointsArray[i + 2].getDoubleValue(), quadPointsArray[i + 3].getDoubleValue() );
                    path.lineTo( quadPointsArray[i + 4].getDoubleValue(), quadPointsArray[i + 5].getDoubleValue() );
                    path.lineTo( quadPointsArray[i + 6].getDoubleValue(), quadPointsArray[i + 7].getDoubleValue() );
                    path.closePath();
                    Rectangle2D q = path.getBounds2D();
                    locationList.add( LocationUtils.getDoubleBounds( q ) );
                }

                if( locationList.size() >= 2 ) {
                    AffineTransform transform = rootPage.getInitialTransform();
                    setBounds( transform.createTransformedShape( locationList.get( 0 ) ).getBounds2D() );
                    AdditionalBoundsInfo[] data = new AdditionalBoundsInfo[locationList.size() - 1];
                    for( int i = 1; i < locationList.size(); i++ ) {
                        Rectangle2D toTransform = locationList.get( i );
                        Shape transformed = transform.createTransformedShape( toTransform );
                        Rectangle2D transformedRect = transformed.getBounds2D();
                        data[i - 1] = new AdditionalBoundsInfo( LocationUtils.getDoubleBounds( transformedRect ), i );
                    }
                    setAdditionalBounds( data );
                }
            }
        }
    }

    public static Rectangle2D roundUpBounds( Rectangle2D original ) {
        double x = LocationUtils.getMinX( original );
        double y = LocationUtils.getMinY( original );
        double maxX = Math.ceil( LocationUtils.getMaxX( original ) );
        double maxY = Math.ceil( LocationUtils.getMaxY( original ) );
        return new Rectangle2D.Double( x, y, maxX - x, maxY - y );
    }

    private float clampUnit( float val ) {
        if( 0f <= val && val <= 1f ) {
            return val;
        } else if( val < 0 ) {
            return 0;
        } else if( val <= 255f ) {
            // values up to 255 are scaled down to the range 0..1
            return val / 255f;
        } else {
            return 1f;
        }
    }

    /**
     * Get a String entry or null, if not defined
     * 
     * @param key the key to get
     * @param annot the PDFObject containing the key
     * @return String entry or null, if not defined
     * @throws PDFParseException if getting the String value failed
     */
    private String getStringEntry( String key, PDFObject annot ) throws PDFParseException {
        if( annot == null ) {
            return null;
        }
        PDFObject value = annot.getDictRef( key );
        return value == null ? null : value.getStringValue();
    }

    /**
     * Builds a page from a PDF object
     * 
     * @param nObj the PDF object to build the page from
     * @param decrypter a decrypter if required
     * @param cache the cache for the page
     * @param rect the bounding box of this annotation
     * @param rotate the rotation of this annotation
     * @param listener a parser listener, not used here
     * @return the build page
     * @throws PDFParseException if creating the page fails
     */
    private PDFPage buildAppearancePage( PDFObject nObj, PDFDecrypter decrypter, CacheAccess cache,
                                         Rectangle2D rect, int rotate, ParserListener listener ) throws PDFParseException {
        // get the form matrix
        AffineTransform matrix;
        PDFObject matrixObj = nObj.getDictRef( "Matrix" );
        if( matrixObj == null ) {
            matrix = new AffineTransform();
        } else {
            float[] marray = new float[6];
            for( int j = 0; j < marray.length; j++ ) {
                marray[j] = matrixObj.getAt( j ).getFloatValue();
            }
            matrix = new AffineTransform( marray );
        }

        // get the form bbox
        PDFObject bboxObj = nObj.getDictRef( "BBox" );
        if( bboxObj == null ) {
            throw new PDFParseException( "BBox is missing in XObject" );
        }
        Rectangle2D.Float bbox = PDFFile.parseRect( bboxObj );
        // an empty BBox dimension takes the size of the annotation
        if( bbox.getWidth() == 0.0 ) {
            bbox.add( bbox.getX() + rect.getWidth(), bbox.getY() );
        }
        if( bbox.getHeight() == 0.0 ) {
            bbox.add( bbox.getX(), bbox.getY() + rect.getHeight() );
        }

        double xscale = Math.sqrt( matrix.getScaleX() * matrix.getScaleX() + matrix.getShearX() * matrix.getShearX() );
        double yscale =
                        Math.sqrt( matrix.getScaleY() * matrix.getScaleY() + matrix.getShearY() * matrix.getShearY() );
        bbox.width *= xscale;
        bbox.height *= yscale;

        PDFPage appearancePage = new PDFPage( 0, bbox, rotate, decrypter, null, null );

        // apply the scale to the media box and initial transform
        AffineTransform xform = new AffineTransform( xscale, 0, 0, yscale, 0, 0 );
        appearancePage.addXform( xform );

        // read the appearance
        PDFObject xResources = nObj.getDictRef( "Resources" );

        PDFXref xref = nObj.getRefValue();

        PDFParser parser = new PDFParser( appearancePage,
                                          nObj.getStream( xref, decrypter, true ),
                                          xResources == null ? null : xResources.getDictionary(),
                                          cache, nObj.getFontCache() );
        parser.go( true );

        return appearancePage;
    }

    /**
     * Get a collection holding all elements on the appearance page
     * 
     * @return a collection holding all elements on the appearance page
     */
    public Page getAppearance() {
        if( appearancePage != null ) {
            // use the elementcollector for parsing the appearance
            PDFDocument.ElementCollector collector = new PDFDocument.ElementCollector( fontInfoCache, null );
            collector.startPage( appearancePage );

            PDFRenderer renderer = new PDFRenderer( appearancePage );
            renderer.setParserListener( collector );

            // actually parse the appearance
            renderer.go( true );
            collector.finishPage();
            PdfcPage page = collector.getCurrentPage();
            page.setBackground( null );
            return page;
        } else {
            return null;
        }
    }

    /**
     * Whether this annotation has a parsed appearance.
     * 
     * @return true if an appearance page exists
     */
    public boolean hasAppearance() {
        return appearancePage != null;
    }
}
