// Stand-in for the comparison host: a command-line host that loads the plug-in, reads PDFs and prints what it gets.
package com.inet.pdfc.host;

import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.config.PropertiesProfile;
import com.inet.pdfc.error.PdfcException;
import com.inet.pdfc.generator.continuous.structure.StructureElement;
import com.inet.pdfc.generator.rendercache.PdfcRenderCache;
import com.inet.pdfc.model.AnnotationElement;
import com.inet.pdfc.model.Document;
import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.model.EnumerationProgress;
import com.inet.pdfc.model.ImageElement;
import com.inet.pdfc.model.ImageMetaData;
import com.inet.pdfc.model.Page;
import com.inet.pdfc.model.ShapeElement;
import com.inet.pdfc.model.TextElement;
import com.inet.pdfc.model.controls.ControlCheckBox;
import com.inet.pdfc.model.controls.ControlElement;
import com.inet.pdfc.model.controls.ControlList;
import com.inet.pdfc.plugin.interfaces.DocumentFactory;
import com.inet.pdfc.plugin.interfaces.DocumentFactory.FEATURE;
import com.inet.pdfc.plugin.interfaces.DocumentFontListener;
import com.inet.pdfc.plugin.interfaces.PaintComparatorFactory;
import com.inet.pdfc.plugin.interfaces.PaintConverterFactory;
import com.inet.pdfc.plugin.pdfparser.PDFParserPlugin;
import com.inet.pdfc.plugin.pdfparser.PdfAnnotation;
import com.inet.pdfc.thread.PdfcSession;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.ServerPluginManager;
import com.inet.thread.SessionLocator;

import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.imageio.ImageIO;

/**
 * Does the host's part: registers the plug-in, opens a session, reads each PDF named on the command line
 * (--password, --out FOLDER and KEY=VALUE profile entries), prints its pages and writes them as PNG.
 */
public class HostExample {

    /** The features the host asks for. */
    public static final FEATURE[] FEATURES = { FEATURE.text, FEATURE.shapes, FEATURE.images, FEATURE.meta, FEATURE.structure };

    /**
     * Registers the plug-in once and opens a session as the current one.
     *
     * @return the plug-in manager
     */
    public static synchronized ServerPluginManager start() {
        ServerPluginManager spm = ServerPluginManager.getInstance();
        if( spm.get( DocumentFactory.class ).isEmpty() ) {
            PDFParserPlugin plugin = new PDFParserPlugin();
            plugin.registerHelp( new HelpProviderContainer() );
            plugin.registerExtension( spm );
        }
        if( !PdfcSession.hasSession() ) {
            SessionLocator.setCurrent( new PdfcSession() );
        }
        return spm;
    }

    public static void main( String[] args ) throws Exception {
        ServerPluginManager spm = start();
        spm.register( DocumentFontListener.class, ( font, data, cmap ) -> System.out.println( "font generated: " + font.getFontName() + ", " + data.length + " bytes" ) );
        String password = null;
        File out = null;
        Properties values = new Properties();
        List<File> files = new ArrayList<>();
        for( int i = 0; i < args.length; i++ ) {
            if( args[i].equals( "--password" ) ) {
                password = args[++i];
            } else if( args[i].equals( "--out" ) ) {
                out = new File( args[++i] );
                out.mkdirs();
            } else if( args[i].contains( "=" ) ) {
                values.put( args[i].substring( 0, args[i].indexOf( '=' ) ), args[i].substring( args[i].indexOf( '=' ) + 1 ) );
            } else {
                files.add( new File( args[i] ) );
            }
        }
        IProfile profile = new PropertiesProfile( values );
        Map<String, Paint> firstPaints = null;
        for( File file : files ) {
            Map<String, Paint> paints = new HashMap<>();
            // documents stay open: the paints of the first are compared with the second's
            read( spm, file, password, profile, out, paints );
            if( firstPaints == null ) {
                firstPaints = paints;
            } else {
                comparePaints( spm, profile, firstPaints, paints );
            }
        }
    }

    private static void read( ServerPluginManager spm, File file, String password, IProfile profile, File out, Map<String, Paint> paints ) throws Exception {
        DocumentFactory factory = spm.get( DocumentFactory.class ).stream().filter( f -> f.canRead( file.getName(), file ) ).findFirst().orElse( null );
        if( factory == null ) {
            System.out.println( file + ": no plug-in reads this file" );
            return;
        }
        System.out.println( file + ": " + factory.getDocumentTypeName( Locale.getDefault() ) );
        Document doc;
        try {
            doc = factory.readDocumentReduced( file.getName(), file, password, FEATURES );
        } catch( DocumentFactory.PasswordException e ) {
            System.out.println( "  password error: " + e.getMessage() );
            return;
        } catch( PdfcException e ) {
            System.out.println( "  cannot read: " + e.getMessage() );
            return;
        }
        doc.setProfile( profile );
        new TreeMap<>( doc.getMetaData() ).forEach( ( key, value ) -> System.out.println( "  " + key + ": " + value ) );
        EnumerationProgress pages = doc.getPages( null, 0 );
        while( pages.hasMoreElements() ) {
            Page page = pages.nextElement();
            int number = page.getPageIndex() + 1;
            System.out.println( "page " + number + ": " + page.getWidth() + " x " + page.getHeight() + ", rotation " + page.getRotation() );
            for( DrawableElement element : page.getElementList().getList() ) {
                print( spm, element, "  ", number, paints );
            }
            File png = new File( out != null ? out : file.getAbsoluteFile().getParentFile(), file.getName().replaceFirst( "\\.pdf$", "" ) + "-page" + number + ".png" );
            ImageIO.write( page.getImage( (int)Math.ceil( page.getWidth() ), (int)Math.ceil( page.getHeight() ), null, true, true ), "png", png );
            System.out.println( "  written: " + png );
        }
    }

    private static String bounds( Rectangle2D r ) {
        return String.format( Locale.ROOT, "[%.1f, %.1f, %.1f x %.1f]", r.getX(), r.getY(), r.getWidth(), r.getHeight() );
    }

    private static void print( ServerPluginManager spm, DrawableElement e, String indent, int page, Map<String, Paint> paints ) {
        StringBuilder line = new StringBuilder( indent + e.getType() + " " + bounds( e.getBounds() ) );
        if( e instanceof TextElement text ) {
            line.append( " \"" + text.getText() + "\" " + text.getFontInfo().getFamilyName() + " style " + text.getFontInfo().getStyle() + " size " + text.getFontSize() );
        } else if( e instanceof ShapeElement shape ) {
            line.append( ( shape.isClip() ? " clip" : "" ) + " fill " + shape.getFillPaint() + " stroke " + shape.getStrokePaint() + ( shape.getStroke() != null ? " width " + shape.getStroke().getLineWidth() : "" ) );
            if( shape.getFillPaint() != null ) {
                paints.put( page + " " + bounds( e.getBounds() ), shape.getFillPaint() );
                for( PaintConverterFactory<?> f : spm.get( PaintConverterFactory.class ) ) {
                    if( f.getConvertableClass().isInstance( shape.getFillPaint() ) ) {
                        line.append( "\n" + indent + "  converted: " + colours( f.createConverter().createReplacement( shape.getFillPaint(), new PdfcRenderCache() ) ) );
                    }
                }
            }
        } else if( e instanceof ImageElement image ) {
            ImageMetaData meta = image.getImageMetaData();
            line.append( " key " + image.getImageKey() + " format " + meta.get( ImageMetaData.KEY.FORMAT ) + " colours " + meta.get( ImageMetaData.KEY.COLORMODEL ) + " alpha " + meta.get( ImageMetaData.KEY.ALPHAMASK ) );
        } else if( e instanceof AnnotationElement a ) {
            line.append( " " + a.getSubtype() + " contents \"" + a.getContents() + "\" colour " + a.getColor() + " opacity " + a.getOpacity() + " author " + a.getAuthor() + " subject " + a.getSubject()
                         + " created " + a.getCreationDate() + " state " + a.getState() + " review " + a.getReviewID() + " reply to " + a.getReplyToReviewID()
                         + " action " + a.getActionType() + " " + a.getActionTarget() );
            if( a.getAdditionalBounds() != null ) {
                line.append( " more bounds " + a.getAdditionalBounds().length );
            }
            if( a instanceof PdfAnnotation pdfAnnotation && pdfAnnotation.hasAppearance() ) {
                line.append( " appearance elements " + pdfAnnotation.getAppearance().getElementList().getList().size() );
            }
        } else if( e instanceof ControlElement control ) {
            line.append( " " + control.getClass().getSimpleName() + " " + control.getName() + " = " + control.getValue() );
            if( control instanceof ControlCheckBox box ) {
                line.append( " state " + box.getStateID() );
            } else if( control instanceof ControlList list && list.getOptions() != null ) {
                list.getOptions().forEach( o -> line.append( " [" + o.getExportValue() + ": " + o.getName() + "]" ) );
                line.append( " selected " + list.getSelectedIndex() );
            }
        }
        System.out.println( line );
        if( e instanceof StructureElement structure ) {
            for( DrawableElement child : structure.getChildren() ) {
                print( spm, child, indent + "  ", page, paints );
            }
        }
    }

    /** The paint's class and the colours it fills a 40 by 40 image with. */
    private static String colours( Paint paint ) {
        BufferedImage image = new BufferedImage( 40, 40, BufferedImage.TYPE_INT_ARGB );
        Graphics2D g = image.createGraphics();
        g.setPaint( paint );
        g.fillRect( 0, 0, 40, 40 );
        Set<String> colours = new TreeSet<>();
        for( int rgb : image.getRGB( 0, 0, 40, 40, null, 0, 40 ) ) {
            colours.add( String.format( "#%08x", rgb ) );
        }
        return paint.getClass().getSimpleName() + " filling " + colours;
    }

    private static void comparePaints( ServerPluginManager spm, IProfile profile, Map<String, Paint> first, Map<String, Paint> second ) {
        for( Map.Entry<String, Paint> entry : second.entrySet() ) {
            Paint paint = first.get( entry.getKey() );
            for( PaintComparatorFactory<?> f : spm.get( PaintComparatorFactory.class ) ) {
                if( paint != null && f.getComparableClass().isInstance( paint ) ) {
                    int result = f.createComparator( profile ).compare( paint, entry.getValue() );
                    System.out.println( "paint on page " + entry.getKey() + ": " + ( result == 0 ? "equal" : "different" ) );
                }
            }
        }
    }
}
