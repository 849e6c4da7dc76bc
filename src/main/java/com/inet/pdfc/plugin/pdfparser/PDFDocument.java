/*
 * Adapts a parsed PDF file to the comparison Document model. The constructor builds an
 * ElementCollector and passes it as the ParserListener of a PDFFile, together with a ResourceCache
 * that shares the collector's font cache and the session image store. Loading a page through the
 * PDFFile fires the collector's callbacks (startPage, then text, shape, image, annotation, control
 * and structure events), which fill the collector's current PdfcPage. getPage checks that this
 * page has the requested index, calls finishPage to flush pending text lines, paragraphs and open
 * structures, and returns it. Pages are therefore built one at a time through the shared collector
 * state, and setProfile must run before reading pages for its ordering options to apply.
 */
package com.inet.pdfc.plugin.pdfparser;

import com.inet.annotations.InternalApi;
import com.inet.cache.image.SerializableImage;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.error.PdfcException;
import com.inet.pdfc.generator.continuous.structure.StructureElement;
import com.inet.pdfc.generator.filter.bidi.BidiSortFilter;
import com.inet.pdfc.generator.model.text.TextModuleUtils;
import com.inet.pdfc.generator.model.text.WordElement;
import com.inet.pdfc.generator.rendercache.SerializableImageCache;
import com.inet.pdfc.model.Document;
import com.inet.pdfc.model.DocumentProgressListener;
import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.model.ElementID;
import com.inet.pdfc.model.ElementList;
import com.inet.pdfc.model.ElementType;
import com.inet.pdfc.model.EnumerationProgress;
import com.inet.pdfc.model.FontInfo;
import com.inet.pdfc.model.ImageElement;
import com.inet.pdfc.model.ImageMetaData;
import com.inet.pdfc.model.Page;
import com.inet.pdfc.model.ShapeElement;
import com.inet.pdfc.model.TextElement;
import com.inet.pdfc.model.controls.ControlElement;
import com.inet.pdfc.plugin.interfaces.DocumentFactory;
import com.inet.pdfc.thread.PdfcSession;
import com.inet.pdfc.util.LocationUtils;
import com.inet.pdfview.CacheAccess;
import com.inet.pdfview.PDFFile;
import com.inet.pdfview.PDFObject;
import com.inet.pdfview.PDFPage;
import com.inet.pdfview.PDFParser;
import com.inet.pdfview.ParserListener;
import com.inet.pdfview.control.ControlData;
import com.inet.pdfview.data.IDataBuffer;
import com.inet.pdfview.decrypt.PDFDecrypter;
import com.inet.pdfview.error.PDFParseException;
import com.inet.pdfview.font.FontGenerationListener;
import com.inet.pdfview.font.PDFFont;
import com.inet.pdfview.font.otf.OTFFactory;
import com.inet.pdfview.structure.StructureType;
import com.inet.shared.bidi.BidiString;
import com.inet.thread.SessionLocator;

import java.awt.BasicStroke;
import java.awt.Font;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.font.TextAttribute;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Implementation of a PDF document using the PDF-Viewer software.
 *
 */
@InternalApi
public class PDFDocument implements Document {

  /**
   * Maps tagged-PDF structure types to model element types; all heading levels collapse to
   * Paragraph. A type that is not listed yields null in startStructureElement, so it gets a stack
   * entry but no element of its own.
   */
  private static final Map<StructureType, ElementType> structureTypeMap = new HashMap<>();
  static {
    structureTypeMap.put(StructureType.P, ElementType.Paragraph);
    structureTypeMap.put(StructureType.H, ElementType.Paragraph);
    structureTypeMap.put(StructureType.H1, ElementType.Paragraph);
    structureTypeMap.put(StructureType.H2, ElementType.Paragraph);
    structureTypeMap.put(StructureType.H3, ElementType.Paragraph);
    structureTypeMap.put(StructureType.H4, ElementType.Paragraph);
    structureTypeMap.put(StructureType.H5, ElementType.Paragraph);
    structureTypeMap.put(StructureType.H6, ElementType.Paragraph);
    structureTypeMap.put(StructureType.Div, ElementType.Block);
    structureTypeMap.put(StructureType.Figure, ElementType.LayoutGroup);
    structureTypeMap.put(StructureType.L, ElementType.LayoutGroup);
    structureTypeMap.put(StructureType.Table, ElementType.Table);
    structureTypeMap.put(StructureType.TD, ElementType.TableCell);
  }

  /** Current PDF file. */
  private PDFFile pdfFile;

  /** Cache for font information. */
  private FontInfoCache fontInfoCache = new FontInfoCache(true);

  /**
   * Single listener reused for every page; it holds the state of the page being parsed, and
   * getPage hands out its currentPage.
   */
  private ElementCollector collector;

  /**
   * Only assigned here, so getTextOrientation always reports left-to-right whatever the page
   * content is.
   */
  private TextOrientation textOrientation = TextOrientation.LEFTTORIGHT;

  /**
   * Substring looked for in the profile's FILTERS value; when present, the collector keeps text in
   * parse order and groups it into paragraphs instead of adding loose elements.
   */
  public final static String ORIGINALORDER_FILTER_KEY = "ORIGINALORDER";

  /**
   * Create a new PDFDocument based on a PDFFile.
   *
   * @param buf {@link IDataBuffer}
   * @param filename name of the document to open
   * @param password the password for reading encrypted PDFs
   * @param fontGenerationListener the FontGenerationListener
   * @throws PDFParseException if the document can not be parsed
   */
  public PDFDocument( final IDataBuffer buf,
                      final String filename,
                      final String password,
                      final FontGenerationListener fontGenerationListener,
                      DocumentFactory.FEATURE... requiredFeatures ) throws PDFParseException {
    // The collector has to exist before the PDFFile because it is handed over as the listener; the
    // required features decide what doRead reports to the parser.
    collector = new ElementCollector( fontInfoCache, requiredFeatures );
    // The same fontInfoCache goes to both the collector and the ResourceCache, so font information
    // produced while loading resources is seen when text elements are created.
    pdfFile = new PDFFile( buf, filename, password, new ResourceCache( fontGenerationListener, fontInfoCache,
                                                                       getSessionImageCache() ), collector );
    // OCR counts as active only when a session exists and its property "ocr.active" is exactly the
    // string "true"; in that case downscaling on the PDFFile is switched off.
    boolean ocr = PdfcSession.hasSession() && "true".equals( PdfcSession.getSession().getSessionProperties().getProperty( "ocr.active" ) );
    if( ocr ) {
      pdfFile.setDownScaling( false );
    }

    // The Unicode fallback of the font cache is switched off exactly when the textNoCharMapping
    // feature was requested.
    fontInfoCache.setCrystalReportsExport( pdfFile.isCrystalReportExport() );
    fontInfoCache.setDisableUnicodeFallback( collector.doRead( ParserListener.ELEMENT_TYPE.textNoCharMapping ) );
  }

  /**
   * Returns the session's store map only when the current session is a PdfcSession; otherwise
   * null, and the ResourceCache then stores no images and putImage and getImage return null.
   */
  private static SerializableImageCache getSessionImageCache() {
      return SessionLocator.exists() && SessionLocator.getCurrent() instanceof PdfcSession
              ? ((PdfcSession) SessionLocator.getCurrent()).getStoreMap()
              : null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public TextOrientation getTextOrientation() {
    return textOrientation;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Map<String, String> getMetaData() {
    // Keys appear only for values that are present; title and author are also skipped when blank.
    // Producer and creator are joined: producer "A" and creator "B" give "A, B", a creator equal
    // to the producer gives just "A", and if both exist but are blank the key holds an empty
    // string.
    Map<String, String> map = new HashMap<>();
    if( pdfFile.getCreationDate() != null ) {
      map.put( "creationDate", pdfFile.getCreationDate() );
    }
    if( pdfFile.getModDate() != null ) {
      map.put( "modifiedDate", pdfFile.getModDate() );
    }
    if( pdfFile.getCreator() != null || pdfFile.getProducer() != null ) {
      StringBuilder sb = new StringBuilder();
      if( pdfFile.getProducer() != null && !pdfFile.getProducer().isBlank() ) {
        sb.append( pdfFile.getProducer() );
      }
      if( pdfFile.getCreator() != null && !pdfFile.getCreator().isBlank() && !pdfFile.getCreator().equals( sb.toString() ) ) {
        if( sb.length() > 0 ) {
          sb.append( ", " );
        }
        sb.append( pdfFile.getCreator() );
      }
      map.put( "producer", sb.toString() );
    }
    if( pdfFile.getTitle() != null && !pdfFile.getTitle().isBlank() ) {
      map.put( "title", pdfFile.getTitle() );
    }
    if( pdfFile.getAuthor() != null && !pdfFile.getAuthor().isBlank() ) {
      map.put( "author", pdfFile.getAuthor() );
    }

    // drop the author if it is identical to the producer
    if( Objects.equals( map.get( "producer" ), map.get( "author" ) ) ) {
      map.remove( "author" );
    }
    return map;
  }

  /**
   * assign a profile to the Document. the profile contains information like
   * available fonts or import source
   *
   * @param profile the profile
   */
  @Override
  public void setProfile( IProfile profile ) {
    // OTF directories are a semicolon-separated list; the pool is initialised only when at least
    // one entry is non-blank, and it receives the whole array, blank entries included.
    if( profile.getBool( FontDirectoryProperties.scanOtfDirectories ) ) {
      String[] otfDirectories = profile.getString( FontDirectoryProperties.otfDirectories ).split( ";" );
      boolean create = false;
      for( String dir : otfDirectories ) {
        if( !dir.trim().isEmpty() ) {
          create = true;
          break;
        }
      }
      // With no usable directory configured on macOS (os.name containing "os x"), the system and
      // user Library/Fonts folders are used instead.
      if( !create && System.getProperty( "os.name" ).toLowerCase().contains( "os x" ) ) {
        otfDirectories = new String[]{"/Library/Fonts",
                                      System.getProperty( "user.home" ) + "/Library/Fonts",
        };
        create = true;
      }
      if( create ) {
        OTFFactory.getInstance().getPool().init( otfDirectories );
      }
    }
    // useStructureTree needs both USE_PDF_STRUCTURE and the original-order filter, so structure
    // events are ignored unless parse order is kept as well.
    String filter = profile.getString( PDFCProperty.FILTERS );
    collector.originalOrder = filter.contains( ORIGINALORDER_FILTER_KEY );
    collector.useStructureTree = profile.getBool( "USE_PDF_STRUCTURE" ) && collector.originalOrder;
  }

  /**
   * Get the number of pages in the PDF.
   *
   * @return number of pages in the PDF
   */
  private int getPageCount() {
    return pdfFile.getNumPages();
  }

  /**
   * {@inheritDoc}
   *
   * @return Page containing the PDF page
   * @see Document#getPage(int)
   */
  @Override
  public Page getPage( int num ) throws DocumentFactory.PasswordException {
    // An out-of-range index returns null rather than throwing; with 5 pages, index 5 and index -1
    // both give null.
    if( num < 0 || num >= getPageCount() ) {
      return null;
    }
    PDFPage page = pdfFile.getPage( num );
    // Loading a page reports problems through getRecentError instead of throwing; a decryption
    // failure is turned into a PasswordException, and any other error is recorded on the
    // collector's current page.
    Exception error = page.getRecentError();
    if( error != null ) {
      if( error instanceof PDFDecrypter.DecryptionExcpetion de ) {
        throw new DocumentFactory.PasswordException( de.getCause(), de.getFilename(), de.wasUsingPassword() );
      }
      collector.currentPage.setRecentError( error );
    }
    // If the collector's page does not carry the requested index, that page was not started by the
    // parser; the message uses 1-based numbers, so index 2 is reported as page #3.
    if( num != collector.currentPage.getPageIndex() ) {
      if( error != null ) {
        throw new IllegalStateException( "Cannot read page #" + (num + 1) + " due to an error: " + error.getMessage(), error );
      } else {
        throw new IllegalStateException( "Inconsistent page: requested " + (num + 1) + ", got " + (collector.currentPage.getPageIndex() + 1) );
      }
    }
    // Must run before the page is returned: until then the last text line, the open paragraph and
    // any open structure elements are not yet in the page's element list.
    collector.finishPage();
    return collector.currentPage;
  }

  /**
   * {@inheritDoc}
   *
   * @return {@link EnumerationProgress} to extract all Pages
   */
  public EnumerationProgress getPages( DocumentProgressListener indexer, int index ) throws RuntimeException {
    // The enumeration fetches pages through getPage, starting at the given index, so each step
    // goes through the same page checks.
    return new PageEnumeration( indexer, index );
  }

  public void close() {
    pdfFile.close();
  }

  /**
   * An IllegalStateException thrown by close is ignored so finalization does not fail on it; other
   * throwables propagate.
   */
  @Override
  protected void finalize() throws Throwable {
    try {
      pdfFile.close();
    } catch( IllegalStateException e ) {
      // ignore
    }
  }

  /**
   * The estimate is the exact page count of the parsed file.
   */
  public int getEstimatedPageNum() {
    return getPageCount();
  }

  /**
   * Enumeration of pages for this document.
   */
  private class PageEnumeration implements EnumerationProgress {

    /** The DocumentProgressListener that should be used. */
    private DocumentProgressListener listener;

    /** The index of the next page. */
    private int pageIndex = 0;

    /**
     * Create a PageEnumeration with a given DocumentProgressListener.
     *
     * @param indexer DocumentProgressListener
     * @param pageIndex index of starting page
     */
    public PageEnumeration( DocumentProgressListener indexer, int pageIndex ) {
      listener = indexer;
      this.pageIndex = pageIndex;
    }

    /**
     * {@inheritDoc}
     *
     * @return true if there are more elments
     */
    @Override
    public boolean hasMoreElements() {
      // With a start index at or beyond the page count, the enumeration is empty from the start.
      return pageIndex < getPageCount();
    }

    /**
     * {@inheritDoc}
     *
     * @return {@link Page} constructed from current position
     */
    @Override
    public Page nextElement() throws PdfcException {
      if( listener != null ) {
        listener.progress( (double)(pageIndex + 1) / getPageCount() );
      }
      // The index is advanced by the post-increment before getPage runs, so a page that throws is
      // not retried by the next call.
      return getPage( pageIndex++ );
    }

    @Override
    public double getProgress() {
      // Fraction of pages already handed out; after 3 of 12 pages this is 0.25. With zero pages
      // and index 0 the double division gives NaN.
      return ((double)pageIndex) / getPageCount();
    }
  }

  /**
   * A ParserListener implementation collecting the data to create the document.
   */
  public static class ElementCollector implements ParserListener {

    /** The page currently being collected. */
    private PdfcPage currentPage;

    /** The {@link TextLine} collecting text elements at the same Y coordinate. */
    private TextLine currentLine = null;

    /** Value to check for approximate equality for Y coordinates. */
    private final double lineTolerance = 5.0;

    /** number of right to left characters */
    private long rightToLeftCount = 0;

    /** number of left to right characters */
    private long leftToRightCount = 0;

    private FontInfoCache fontCache;

    /**
     * Open paragraph used only in original-order mode without structure; it is already in the page
     * list, so text added to its children appears there.
     */
    private StructureElement currentParagraph = null;

    private boolean originalOrder = false;

    private boolean useStructureTree = false;

    /**
     * Null until the first structure start on a page and reset by startPage; while non-null,
     * addToOutput adds text directly instead of grouping it into paragraphs.
     */
    private LinkedList<StructureEntry> structureStack;

    /**
     * Innermost open structure element; addElement puts new elements into its children instead of
     * the page list. startPage does not reset it.
     */
    private StructureElement currentStructure = null;

    private int pageIndex;

    /**
     * Next ID to hand out; startPage restarts it at the first descendant of the page's own ID.
     */
    private ElementID nextElementId;

    private boolean textEnabled = true;

    private boolean textNoCharMappingEnabled = false;

    private boolean shapesEnabled = true;

    private boolean imagesEnabled = true;

    private boolean metaEnabled = true;

    private boolean structureEnabled = true;

    /**
     * A null feature array keeps every kind enabled except textNoCharMapping. Any non-null array,
     * even an empty one, first disables everything and then enables only the listed features; a
     * varargs call with no features passes an empty array, not null.
     */
    public ElementCollector( FontInfoCache fontInfoCache, DocumentFactory.FEATURE... requiredFeatures ) {
      if( requiredFeatures != null ) {
        this.textEnabled = false;
        this.shapesEnabled = false;
        this.imagesEnabled = false;
        this.metaEnabled = false;
        this.structureEnabled = false;
        for( DocumentFactory.FEATURE f : requiredFeatures ) {
          switch( f ) {
            case text:
              this.textEnabled = true;
              break;
            case shapes:
              this.shapesEnabled = true;
              break;
            case textNoCharMapping:
              this.textNoCharMappingEnabled = true;
              break;
            case images:
              this.imagesEnabled = true;
              break;
            case meta:
              this.metaEnabled = true;
              break;
            case structure:
              this.structureEnabled = true;
              break;
            default:
              break;
          }
        }
      }
      this.fontCache = fontInfoCache;
    }

    @Override
    public boolean doRead( ELEMENT_TYPE type ) {
      // Annotations follow the meta feature, and element types not listed here are always read.
      switch( type ) {
        case text:
          return this.textEnabled;
        case textNoCharMapping:
          return this.textNoCharMappingEnabled;
        case shape:
          return this.shapesEnabled;
        case image:
          return this.imagesEnabled;
        case annotation:
          return this.metaEnabled;
        case structure:
          return this.structureEnabled;
        default:
          return true;
      }
    }

    /**
     * RTL wins only with strictly more right-to-left than left-to-right characters; a tie counts
     * as left-to-right.
     */
    private boolean isRightToLeftDominant() {
      return rightToLeftCount - leftToRightCount > 0L;
    }

    /**
     * Clears the paragraph and structure stack of the previous page, creates the new PdfcPage and
     * restarts the ID sequence from this page's index.
     */
    @Override
    public void startPage( PDFPage page ) {
      currentParagraph = null;
      structureStack = null;
      currentPage = new PdfcPage( page );
      pageIndex = page.getPageIndex();
      nextElementId = new ElementID( pageIndex ).getDescendant();
    }

    /**
     * Hands out the current ID and advances, so IDs within a page are unique and follow the order
     * of creation.
     */
    private ElementID nextElementId() {
      ElementID result = nextElementId;
      nextElementId = nextElementId.getNext();
      return result;
    }

    public PdfcPage getCurrentPage() {
      return currentPage;
    }

    @Override
    public void addTextElement( PDFFont pdfFont, float fontSize, AffineTransform textRenderMatrix, String text, Paint fillPaint, Paint strokePaint, double[] charWidths, double[] kerningArray, boolean glyphNotInFont, boolean isHexcoded ) {

      FontInfo fontInfo = fontCache.getFontInfo( pdfFont );
      // count amount of right to left and left to right characters to get
      // dominant orientaion for this page
      rightToLeftCount += BidiString.getNumberOfRightChar( text );
      leftToRightCount += BidiString.getNumberOfLeftChar( text );

      // check if we have arabic text and perform ligature replacement
      if( !text.isEmpty() && (BidiString.hasRightToLeftChars( text ) || BidiString.hasArabicCharacters( text )) ) {
        String reducedText = removeArabicOptional( text, charWidths, kerningArray );
        if( reducedText.isEmpty() ) {
          return;
        }
        // Compacts the arrays by skipping the -1 markers set in removeArabicOptional; for example
        // widths [4, -1, 5, 6] for a four-character text with one optional character become [4, 5,
        // 6], matching the three remaining characters.
        if( reducedText.length() != text.length() ) {
          double[] newCharWidths = new double[reducedText.length()];
          double[] newKerningArray = new double[reducedText.length()];
          int currentCharWidthIndex = 0;
          for( int i = 0; i < newCharWidths.length; i++ ) {
            while( charWidths[currentCharWidthIndex] == -1 ) {
              currentCharWidthIndex++;
            }
            newCharWidths[i] = charWidths[currentCharWidthIndex++];
          }
          if( kerningArray != null ) {
            currentCharWidthIndex = 0;
            for( int i = 0; i < newKerningArray.length; i++ ) {
              while( kerningArray[currentCharWidthIndex] == -1 ) {
                currentCharWidthIndex++;
              }
              newKerningArray[i] = kerningArray[currentCharWidthIndex++];
            }
          }
          charWidths = newCharWidths;
          kerningArray = newKerningArray;
          text = reducedText;
        }

        // A single remaining character with zero width is given width 1.
        if( text.length() == 1 && charWidths[0] == 0 ) {
          charWidths[0] = 1;
        }

        // the text is not on the current line
        if( currentLine != null && Math.abs( currentLine.getY() - textRenderMatrix.getTranslateY() ) >= lineTolerance ) {
          flushLine();
          currentLine = null;
        }
        if( currentLine == null ) {
          // The insert index is the size of the current children taken before earlier same-line
          // elements are removed; flushLine falls back to appending when the index is out of
          // range.
          List<DrawableElement> children = currentChildren();
          TextElement el = new TextElement( fontInfo, fontSize, textRenderMatrix, text, fillPaint, strokePaint,
                                            charWidths, kerningArray,
                                            glyphNotInFont, isHexcoded, nextElementId() );
          currentLine = new TextLine( pageIndex, el.getY() );
          currentLine.addElement( el );
          currentLine.setInsertIndex( currentChildren().size() );
          double y = textRenderMatrix.getTranslateY();
          // move the text elements already added at the same Y coordinate into the new line
          List<DrawableElement> sameLine = new ArrayList<>();
          // Earlier text elements within the tolerance of this Y are moved into the new line so
          // that the whole visual line is reordered together; the backward scan adds them in
          // reverse, but getElements sorts by X anyway.
          for( int i = children.size() - 1; i >= 0; i-- ) {
            DrawableElement child = children.get( i );
            if( child.getType() == ElementType.Text && Math.abs( child.getY() - y ) < lineTolerance ) {
              currentLine.addElement( (TextElement)child );
              sameLine.add( child );
            }
          }
          // Removal happens after the scan so the indexes of the backward loop stay valid.
          for( DrawableElement child : sameLine ) {
            children.remove( child );
          }
          return;
        }
      }

      // Left-to-right text, and right-to-left text that matched the pending line, arrive here.
      if( !text.isEmpty() ) {
        // Text at the pending line's Y is added to it and the insert index is refreshed, so the
        // flushed line lands after anything added in the meantime.
        if( currentLine != null && Math.abs( currentLine.getY() - textRenderMatrix.getTranslateY() ) < lineTolerance ) {
          TextElement el = new TextElement( fontInfo, fontSize, textRenderMatrix, text, fillPaint, strokePaint,
                                            charWidths, kerningArray,
                                            glyphNotInFont, isHexcoded, nextElementId() );
          currentLine.addElement( el );
          currentLine.setInsertIndex( currentChildren().size() );
          return;
        }
        if( currentLine != null ) {
          flushLine();
        }

        // check if we have to split because of the kerning value (separates texts with large space between)
        boolean removeSpace = false;
        // A split is triggered when a kerning value is below minus half of the previous
        // character's width; with a width of 10, a kerning of -6 splits and -5 does not.
        if( kerningArray != null ) {
          for( int i = 1; i < kerningArray.length; i++ ) {
            if( kerningArray[i] < -charWidths[i - 1] / 2 ) {
              removeSpace = true;
              break;
            }
          }
        }
        // Each split emits the characters since the last split with the current matrix, then moves
        // the matrix by the widths accumulated since then less the kerning. A width counts the
        // adjustment before its character: for widths [10, 10, 18] and kerning [0, 0, -8], "ab" is
        // emitted, the width of the third character becomes 18 + (-8) = 10, the matrix moves by
        // 20 - (-8) = 28, and "c" follows as its own element.
        if( removeSpace ) {
          int offset = 0;
          double offsetX = 0;
          for( int i = 1; i < kerningArray.length; i++ ) {
            offsetX += charWidths[i - 1];
            if( kerningArray[i] < -charWidths[i - 1] / 2 ) {
              String currentText = text.substring( offset, i );
              double[] currentCharWidths = Arrays.copyOfRange( charWidths, offset, i );
              double[] currentKerningArray = Arrays.copyOfRange( kerningArray, offset, i );
              // zero out first kerning entry
              if( offset > 0 ) {
                currentKerningArray[0] = 0;
              }
              // strip kerning of the first character to get full glyph width
              charWidths[i] += kerningArray[i];
              addToOutput( new TextElement( fontInfo, fontSize, textRenderMatrix, currentText, fillPaint, strokePaint,
                                            currentCharWidths, currentKerningArray,
                                            glyphNotInFont, isHexcoded, nextElementId() ) );
              offsetX -= kerningArray[i];
              // The matrix is copied before translating so the caller's transform and elements
              // already emitted keep theirs; translate works in the matrix's own space, so a
              // scaled text matrix scales the offset too.
              textRenderMatrix = new AffineTransform( textRenderMatrix );
              textRenderMatrix.translate( offsetX, 0 );
              offsetX = 0;
              offset = i;
            }

          }
          // The tail covers the characters after the last split, up to the length of the kerning
          // array, and its first kerning entry is zeroed like every other piece's.
          if( offset < kerningArray.length ) {
            String currentText = text.substring( offset, kerningArray.length );
            double[] currentCharWidths = Arrays.copyOfRange( charWidths, offset, kerningArray.length );
            double[] currentKerningArray = Arrays.copyOfRange( kerningArray, offset, kerningArray.length );
            currentKerningArray[0] = 0;
            addToOutput( new TextElement( fontInfo, fontSize, textRenderMatrix,
                                          currentText, fillPaint, strokePaint,
                                          currentCharWidths, currentKerningArray,
                                          glyphNotInFont, isHexcoded, nextElementId() ) );
          }
        } else {
          addToOutput( new TextElement( fontInfo, fontSize, textRenderMatrix, text, fillPaint, strokePaint,
                                        charWidths, kerningArray,
                                        glyphNotInFont, isHexcoded, nextElementId() ) );
        }
      }
    }

    /**
     * combine all elements contained in the current line into one element
     *
     */
    private TextElement mergeLine() {

      // Elements are merged pairwise in X order, so the line must hold at least one element;
      // clearing currentLine here is what ends the line for the RTL branch of flushLine.
      List<TextElement> elements = currentLine.getElements();
      TextElement result = elements.get( 0 );

      for( int i = 1; i < elements.size(); i++ ) {
        result = mergeElements( result, elements.get( i ) );
      }
      currentLine = null;
      return result;
    }

    /**
     * Elements go straight to addElement unless original-order mode is on and no structure tree is
     * in use; only then is text grouped into paragraphs.
     */
    private void addToOutput( TextElement text ) {
      text.setPageIndex( pageIndex );
      if( !originalOrder || (structureStack != null) || useStructureTree ) {
        addElement( text );
        return;
      }
      if( currentParagraph == null ) {
        currentParagraph = new StructureElement( ElementType.Paragraph, text.getBounds(), null, currentPage.getPageIndex(), nextElementId() );
      }
      // A paragraph with no children was just created above; it is added to the page list together
      // with its first child.
      if( currentParagraph.getChildren().size() == 0 ) {
        currentParagraph.getChildren().add( text );
        currentPage.getElementList().addDrawableElement( currentParagraph );
      } else {
        DrawableElement lastChild = currentParagraph.getChildren().get( currentParagraph.getChildren().size() - 1 );
        // A new paragraph starts when the text lies lower than the previous child by more than
        // that child's height; with the last child at y 700 and height 12, text at 687 starts a
        // paragraph and text at 690 joins the current one.
        if( text.getY() < lastChild.getY() - Math.abs( lastChild.getBounds().getHeight() ) ) {
          updateBounds( currentParagraph );
          currentParagraph = new StructureElement( ElementType.Paragraph, text.getBounds(), null, currentPage.getPageIndex(), nextElementId() );
          currentPage.getElementList().addDrawableElement( currentParagraph );
        }
        currentParagraph.getChildren().add( text );
      }
    }

    private List<DrawableElement> currentChildren() {
      // Text that is not in a line sits either in the open paragraph or directly in the page list,
      // and new lines pick up earlier same-line text from there.
      return currentParagraph != null ? currentParagraph.getChildren() : currentPage.getElementList().getList();
    }

    /**
     * Process the elements collected in the current line.
     */
    private void flushLine() {
      List<DrawableElement> output = new ArrayList<>();
      ArrayList<DrawableElement> text = new ArrayList<>();
      ElementList doclist = currentPage.getElementList();
      // In RTL mode the whole line becomes one merged element whose text, widths and kerning are
      // reversed, neutral and numeric runs are put back into reading order, and the result is
      // split into words placed at the end of the page list; otherwise the line's elements, sorted
      // by X, are inserted at the recorded index.
      if( isRightToLeftDominant() ) { // RTL layout
        TextElement bigBlob = mergeLine();
        String reversedText = new StringBuilder( bigBlob.getText() ).reverse().toString();
        double[] reversedCharWidths = bigBlob.getCharacterWidths();
        for( int i = 0; i < reversedCharWidths.length / 2; i++ ) {
          double temp = reversedCharWidths[i];
          reversedCharWidths[i] = reversedCharWidths[reversedCharWidths.length - i - 1];
          reversedCharWidths[reversedCharWidths.length - i - 1] = temp;
        }
        double[] reversedKerningArray = bigBlob.getKerningArray();
        for( int i = 0; i < reversedKerningArray.length / 2; i++ ) {
          double temp = reversedKerningArray[i];
          reversedKerningArray[i] = reversedKerningArray[reversedKerningArray.length - i - 1];
          reversedKerningArray[reversedKerningArray.length - i - 1] = temp;
        }
        // Shifts kerning values one place to the right from index 2 upward; [a, b, c, d] becomes
        // [a, b, b, c], while entries 0 and 1 keep their values.
        for( int i = reversedKerningArray.length - 1; i > 1; i-- ) {
          reversedKerningArray[i] = reversedKerningArray[i - 1];
        }
        // correct neutral characters that appear in the wrong order since
        // the string is reversed
        String correctedText = reverseNeutralRuns( reversedText, reversedCharWidths, new double[reversedKerningArray.length] );
        correctedText = reverseNumericRuns( correctedText, reversedCharWidths, new double[reversedKerningArray.length] );

        // remove leading whitespace again
        int leadingWS = 0;
        for( int i = 0; i < correctedText.length(); i++ ) {
          if( TextModuleUtils.isWhitespace( correctedText.charAt( i ) ) ) {
            leadingWS++;
          } else {
            break;
          }
        }
        if( leadingWS != 0 ) {
          correctedText = correctedText.substring( leadingWS );
          reversedCharWidths = Arrays.copyOfRange( reversedCharWidths, leadingWS, reversedCharWidths.length );
          reversedKerningArray = Arrays.copyOfRange( reversedKerningArray, leadingWS, reversedKerningArray.length );
        }
        bigBlob.setText( correctedText );
        bigBlob.setCharWidths( reversedCharWidths );
        bigBlob.setKerning( reversedKerningArray );

        text.add( bigBlob );
        // split the merged line into words
        boolean useWordbreakiterator = true;
        // The break iterator is used unless the session property "filter.nobreakiterator" is
        // exactly "true"; without a session it is always used.
        if(PdfcSession.hasSession()) {
          useWordbreakiterator = !"true".equals(PdfcSession.getSession().getSessionProperties().getProperty("filter.nobreakiterator"));
        }
        TextModuleUtils.convertText( 0, text, output, new TextModuleUtils.StyleState(), null, useWordbreakiterator );
        DrawableElement lastWord = output.get( output.size() - 1 );
        // The offset is how far the right edge of the last word lies from the right edge of the
        // merged line; it is handed to swapElementsBounds together with the full word range.
        double currentRightX = lastWord.getX() + lastWord.getBounds().getWidth();
        double originalRightX = bigBlob.getX() + bigBlob.getBounds().getWidth();
        double offset = currentRightX - originalRightX;
        BidiSortFilter.swapElementsBounds( 0, output.size() - 1, output, offset );

        // Each word gets a start point taken from its current position and a fresh copy of its
        // bounds; RTL words are always appended to the page list, whatever the insert index or
        // open paragraph.
        for( DrawableElement we : output ) {
          ((WordElement)we).setStartPointX( new Point2D.Double( we.getX(), we.getY() ) );
          Rectangle2D b = we.getBounds();
          Rectangle2D.Double b2 = new Rectangle2D.Double( b.getX(), b.getY(), b.getWidth(), b.getHeight() );
          ((WordElement)we).setBounds( b2 );
          doclist.addDrawableElement( we );
        }
      } else {
        // An insert index beyond the current list, or the initial -1, falls back to appending the
        // line at the end.
        if( currentLine.getInsertIndex() >= 0 && currentLine.getInsertIndex() < doclist.getList().size() ) {
          doclist.getList().addAll( currentLine.getInsertIndex(), currentLine.getElements() );
        } else {
          doclist.getList().addAll( currentLine.getElements() );
        }
        currentLine = null;
      }
    }

    /**
     * Takes a string that should be in left to right order and corrects the order
     * of the neutral characters which resulted from horizontal reversing
     *
     * @param string the reversed string
     * @return the corrected string
     */
    private String reverseNeutralRuns( String string, double[] charWidths, double[] kerning ) {
      return mirrorNeutralRuns( string, charWidths, kerning, 0, string.length() );
    }

    /**
     * Reverses every maximal run of neutral characters within [start, end), except comma, period,
     * space, slash and double quote, which end a run and keep their place; neutral characters n1
     * n2 n3 between two letters become n3 n2 n1. Widths and kerning are swapped in step.
     */
    private String mirrorNeutralRuns( String string, double[] charWidths, double[] kerning, int start, int end ) {
      char[] chars = string.toCharArray();
      int runstart = -1;
      int runend = -1;
      for( int i = start; i < end; i++ ) {
        if( BidiString.isNeutralType( chars[i] ) && chars[i] != ',' && chars[i] != '.' && chars[i] != ' ' && chars[i] != '/' && chars[i] != '\"' ) {
          if( runstart == -1 ) {
            runstart = i;
          }
          runend = i;
        } else {
          if( runstart != -1 ) {
            swapChars( chars, runstart, runend, charWidths, kerning );
            runstart = -1;
            runend = -1;
          }
        }
      }
      if( runstart != -1 ) {
        swapChars( chars, runstart, runend, charWidths, kerning );
      }
      return new String( chars );
    }

    /**
     * Runs of digits, slashes and periods are reversed to restore their reading order, for example
     * "21.3" becomes "3.12"; neutral runs inside each reversed run are then mirrored again, which
     * leaves slash and period where the numeric reversal put them.
     */
    private String reverseNumericRuns( String string, double[] charWidths, double[] kerning ) {
      char[] chars = string.toCharArray();
      int runstart = -1;
      int runend = -1;
      for( int i = 0; i < chars.length; i++ ) {
        if( Character.isDigit( chars[i] ) || chars[i] == '/' || chars[i] == '.' ) {
          if( runstart == -1 ) {
            runstart = i;
          }
          runend = i;
        } else {
          if( runstart != -1 ) {
            swapChars( chars, runstart, runend, charWidths, kerning );
            chars = mirrorNeutralRuns( new String( chars ), charWidths, kerning, runstart, runend + 1 ).toCharArray();
            runstart = -1;
            runend = -1;
          }
        }
      }
      if( runstart != -1 ) {
        swapChars( chars, runstart, runend, charWidths, kerning );
        chars = mirrorNeutralRuns( new String( chars ), charWidths, kerning, runstart, runend + 1 ).toCharArray();
      }
      return new String( chars );
    }

    /**
     * Reverses the inclusive range [start, top] in the three parallel arrays by swapping the ends
     * and recursing inward; the recursion depth is half the range length, and all arrays must hold
     * at least top + 1 entries.
     */
    private void swapChars( char[] charArray, int start, int top, double[] charWidths, double[] kerning ) {
      if( start >= top ) {
        return;
      }
      char c = charArray[start];
      charArray[start] = charArray[top];
      charArray[top] = c;

      double temp = charWidths[start];
      charWidths[start] = charWidths[top];
      charWidths[top] = temp;

      temp = kerning[start];
      kerning[start] = kerning[top];
      kerning[top] = temp;
      swapChars( charArray, start + 1, top - 1, charWidths, kerning );
    }

    /**
     * Drops the optional Arabic characters and marks their widths and kerning values with -1.
     *
     * @param text A string containing Arabic characters
     * @param charWidths the character widths
     * @param kerningArray the kerning values, can be null
     * @return A string without the optional characters
     */
    private String removeArabicOptional( String text, double[] charWidths, double[] kerningArray ) {
      // The caller's width and kerning arrays are marked in place; every occurrence of each
      // optional character is removed from the text, so the number of removed characters equals
      // the number of -1 markers. Text without Arabic characters comes back unchanged.
      String result = text;
      if( BidiString.hasArabicCharacters( text ) ) {
        HashSet<Character> optional = new HashSet<>();
        for( int i = 0; i < text.length(); i++ ) {
          if( BidiString.isArabicOptionalCharacter( text.charAt( i ) ) ) {
            optional.add( text.charAt( i ) );
            charWidths[i] = -1;
            if( kerningArray != null ) {
              kerningArray[i] = -1;
            }
          }
        }
        for( Character c : optional ) {
          result = result.replaceAll( "[" + c + "]", "" );
        }
      }
      return result;
    }

    /**
     * Merges one TextElement to another.
     *
     * @param element1 {@link TextElement}
     * @param element2 {@link TextElement}
     * @return TextElement with combined text of the input elements
     */
    private TextElement mergeElements( TextElement element1, TextElement element2 ) {
      // The text is joined in argument order; font, size and paints come from the first element.
      // The merged matrix keeps only the translation of the element further left, with unit
      // horizontal scale and a vertical scale of -1 or 1 following the sign of its matrix entry d.
      FontInfo fontInfo = element1.getFontInfo();
      float fontSize = element1.getFontSize();
      String text = element1.getLabel() + element2.getLabel();
      double[] transformMatrix = element1.getX() < element2.getX() ? element1.getTransformMatrix() : element2.getTransformMatrix();
      AffineTransform correctMatrix = new AffineTransform( 1, 0, 0, transformMatrix[3] < 0 ? -1 : 1, transformMatrix[4], transformMatrix[5] );
      Paint fillPaint = element1.getFillPaint();
      Paint strokePaint = element1.getStrokePaint();
      double[] fontCharWidth1 = element1.getCharacterWidths();
      double[] fontCharWidth2 = element2.getCharacterWidths();
      // Since the merged matrix has scale 1, widths are multiplied by each element's horizontal
      // scale; a width of 10 at scale 0.5 becomes 5.
      if( element1.getTransformMatrix()[0] != 1 ) {
        double factor = element1.getTransformMatrix()[0];
        for( int i = 0; i < fontCharWidth1.length; i++ ) {
          fontCharWidth1[i] = fontCharWidth1[i] * factor;
        }
      }
      if( element2.getTransformMatrix()[0] != 1 ) {
        double factor = element2.getTransformMatrix()[0];
        for( int i = 0; i < fontCharWidth2.length; i++ ) {
          fontCharWidth2[i] = fontCharWidth2[i] * factor;
        }
      }

      double[] charWidths = concatArrays( fontCharWidth1, fontCharWidth2 );

      double[] kerningArray = null;
      double[] kerningArray1 = element1.getKerningArray();
      double[] kerningArray2 = element2.getKerningArray();
      // The merged kerning array is sized to both width arrays; a side without kerning stays zero,
      // and the first part is copied with the length of its width array.
      if( kerningArray1 != null || kerningArray2 != null ) {
        kerningArray = new double[element1.getCharacterWidths().length + element2.getCharacterWidths().length];
        if( kerningArray1 != null ) {
          System.arraycopy( kerningArray1, 0, kerningArray, 0, element1.getCharacterWidths().length );
        }
        if( kerningArray2 != null ) {
          System.arraycopy( kerningArray2, 0, kerningArray, element1.getCharacterWidths().length, kerningArray2.length );
        }
      }
      TextElement result = new TextElement( fontInfo, fontSize, correctMatrix, text, fillPaint, strokePaint, charWidths, kerningArray, false, nextElementId() );
      result.setPageIndex( pageIndex );
      return result;
    }

    /**
     * Returns a new array holding the first array followed by the second; the inputs are not
     * changed.
     */
    private double[] concatArrays( double[] first, double[] second ) {
      double[] result = new double[first.length + second.length];
      System.arraycopy( first, 0, result, 0, first.length );
      System.arraycopy( second, 0, result, first.length, second.length );
      return result;
    }

    @Override
    public void addShapeElement( boolean isClip, int pageIndex, Point2D transformedOffset, Shape shape, BasicStroke stroke, Paint strokePaint, Paint fillPaint ) {
      // The shape carries the page index passed by the parser, not the collector's field.
      addElement( new ShapeElement( isClip, pageIndex, transformedOffset, shape, stroke, strokePaint, fillPaint, nextElementId() ) );
    }

    @Override
    public void addImageElement( SerializableImage serialImage, PDFImageMeta imageMeta, AffineTransform baseTransform, Shape clip, int pageIndex, boolean store ) {
      // The image is registered in the session store only when the current session is a
      // PdfcSession; otherwise the element gets a null key.
      Object imageKey = null;
      if( SessionLocator.exists() && SessionLocator.getCurrent() instanceof PdfcSession ) {
        imageKey = PdfcSession.getStoreMapFromSession().putImage( serialImage );
      }
      ImageElement img = new ImageElement( serialImage, imageKey, baseTransform, clip, pageIndex, store, nextElementId() );
      ImageMetaData meta = new ImageMetaData();
      meta.put( ImageMetaData.KEY.ALPHAMASK, imageMeta.hasAlpha() );
      meta.put( ImageMetaData.KEY.COLORMODEL, imageMeta.getType().name() );
      meta.put( ImageMetaData.KEY.FORMAT, imageMeta.getFormat() );
      img.setImageMetaData( meta );
      // Images are flagged as Y-inverted, and their metadata records the alpha flag, color model
      // type name and format from the parser.
      img.setyInverted( true );
      addElement( img );
    }

    /**
     * Elements go to the innermost open structure element when there is one, otherwise directly
     * into the page list.
     */
    private void addElement( DrawableElement element ) {
      if( currentStructure != null ) {
        currentStructure.getChildren().add( element );
      } else {
        currentPage.getElementList().addDrawableElement( element );
      }
    }

    @Override
    public void addAnnotationElement( final PDFObject object, PDFPage page, final PDFDecrypter decrypter, CacheAccess imageCache ) {
      // An annotation that fails to parse is logged and skipped, so one bad annotation does not
      // stop the page.
      try {
        addElement( new PdfAnnotation( object, page, decrypter, imageCache, this, fontCache, nextElementId() ) );
      } catch( PDFParseException e ) {
        PDFParser.LOGGER.warn( "Could not add AnnotationElement '" + e + "'" );
      }
    }

    @Override
    public void addControl( final ControlData data ) {
      // Controls the factory cannot build are ignored. The Y value is flipped against the page
      // height: on a 792-high page a control at y 100 with height 20 gets y 672.
      ControlElement ele = ControlFactory.createControl( data, nextElementId() );
      if( ele == null ) {
        return;
      }
      ele.setY( currentPage.getBounds().getHeight() - ele.getBounds().getY() - ele.getBounds().getHeight() );
      addElement( ele );
    }

    @Override
    public void setCrystalReportsExport( boolean b ) {
      fontCache.setCrystalReportsExport( b );
    }

    /**
     * Order matters: the pending line is flushed before the paragraph bounds are computed, and
     * open structure elements are closed innermost first so each is added to its parent. Every
     * endStructureElement call removes one entry, so the loop ends.
     */
    public void finishPage() {
      if( currentLine != null ) {
        flushLine();
      }
      rightToLeftCount = 0;
      leftToRightCount = 0;
      if( currentParagraph != null ) {
        currentParagraph.setBounds( LocationUtils.getJoinedBounds( currentParagraph.getChildren() ) );
        currentParagraph = null;
      }
      if( structureStack != null ) {
        while( !structureStack.isEmpty() ) {
          final StructureType t = structureStack.peekLast().type;
          endStructureElement( t );
        }
      }
    }

    /**
     * Ignored unless the structure tree is in use. An open parse-order paragraph is closed first,
     * and the page list is replaced by what a temporary Block root over it writes through
     * serialize.
     */
    public void startStructureElement( StructureType type ) {
      if( !useStructureTree ) {
        return;
      }
      if( currentParagraph != null ) {
        updateBounds( currentParagraph );
        List<DrawableElement> list = currentPage.getElementList().getList();
        ArrayList<DrawableElement> newList = new ArrayList<>( list.size() );
        StructureElement root = new StructureElement( ElementType.Block, null, list, pageIndex, ElementID.DUMMY );
        root.serialize( newList );
        list.clear();
        list.addAll( newList );
        currentParagraph = null;
      }
      if( structureStack == null ) {
        structureStack = new LinkedList<>();
      }
      // A new element is created only for a mapped type that differs from the current structure's
      // type; a Table nested in a Table gets an entry with no element. Every call pushes exactly
      // one entry, so starts and ends stay paired.
      ElementType t = structureTypeMap.get( type );
      StructureElement e = null;
      if( t != null && (currentStructure == null || currentStructure.getType() != t) ) {
        currentStructure = new StructureElement( t, null, new ArrayList<>(), pageIndex, nextElementId() );
        e = currentStructure;
      }
      structureStack.add( new StructureEntry( type, e ) );
    }

    /**
     * Pops the newest entry whatever type is passed. Entries without an element end here;
     * otherwise the nearest enclosing entry with an element becomes the current structure before
     * the closed element is added, so it lands in that parent or in the page list. Empty elements
     * are dropped.
     */
    public void endStructureElement( StructureType type ) {
      if( structureStack == null || !useStructureTree ) {
        return;
      }
      StructureEntry entry = structureStack.pollLast();
      if( entry == null || entry.element == null ) {
        return;
      }
      Iterator<StructureEntry> it = structureStack.descendingIterator();
      StructureElement newParent = null;
      while( it.hasNext() ) {
        StructureEntry e = it.next();
        if( e.element != null ) {
          newParent = e.element;
          break;
        }
      }
      currentStructure = newParent;
      if( entry.element.getChildren().size() > 0 ) {
        updateBounds( entry.element );
        addElement( entry.element );
      }
    }

    /**
     * Bounds are joined with the flagged variant first, falling back to the plain join when that
     * gives null for a non-empty list; if both give null, the element keeps its old bounds.
     */
    private void updateBounds( StructureElement element ) {
      List<DrawableElement> children = element.getChildren();
      Rectangle2D bounds = LocationUtils.getJoinedBounds( children, true );
      if( bounds == null && children.size() > 0 ) {
        bounds = LocationUtils.getJoinedBounds( children );
      }
      if( bounds != null ) {
        element.setBounds( bounds );
      }
    }
  }

  /**
   * Pairs a started structure type with the element created for it, or null when the type was
   * unmapped or repeated the current one.
   */
  private static class StructureEntry {
    private StructureType type;
    private StructureElement element;

    public StructureEntry( StructureType type, StructureElement element ) {
      this.type = type;
      this.element = element;
    }

    @Override
    public String toString() {
      return "(" + type + ", " + element + ")";
    }
  }

  /**
   * Cache which stores Resources like images and fonts to save some memory via reuse.
   */
  private static class ResourceCache implements CacheAccess {

    private FontGenerationListener fontListener;

    private FontInfoCache fontCache;

    private SerializableImageCache imageCache;

    /**
     * Remembers the cache key per image fingerprint, so an equal image passed to putImage again
     * reuses the earlier key instead of being stored twice.
     */
    private Map<ImageCacheKey, Object> imageKeys = new HashMap<>();

    public ResourceCache( FontGenerationListener fontListener, FontInfoCache fontCache,
                          SerializableImageCache imageCache ) {
      this.fontListener = fontListener;
      this.fontCache = fontCache;
      this.imageCache = imageCache;
    }

    @Override
    public void fontGenerated( Font font, byte[] fontFileData, Map<Character, char[]> cmapAddition ) {
      // Font events are forwarded only when a listener was given; otherwise they are dropped.
      if( fontListener != null ) {
        fontListener.fontGenerated( font, fontFileData, cmapAddition );
      }
    }

    @Override
    public Object putImage( SerializableImage serializableImage ) {
      if( imageCache != null ) {
        ImageCacheKey key = new ImageCacheKey( serializableImage, imageCache );
        Object imageKey = imageKeys.get( key );
        if( imageKey == null ) {
          imageKey = imageCache.putImage( serializableImage );
          // Setting the stored key releases the image reference; later comparisons load this
          // entry's image back through the cache.
          key.setStoredKey( imageKey );
          imageKeys.put( key, imageKey );
        }
        return imageKey;
      }
      return null;
    }

    @Override
    public SerializableImage getImage( Object key ) {
      if( imageCache != null ) {
        return imageCache.getImage( key );
      }
      return null;
    }

    @Override
    public Font deriveFont( Font font, HashMap<TextAttribute, Object> attributes ) {
      return fontCache.deriveFont( font, attributes );
    }

  }

  /**
   * Image Cache key for comparing image with same paramaters.
   */
  public static class ImageCacheKey {
    /**
     * The fingerprint fields feed hashCode and the cheap checks in equals: raster buffer and
     * sample model classes, color model, size and three sampled pixels.
     */
    private Class<? extends DataBuffer> rasterDataBufferClass;

    private Class<? extends SampleModel> sampleModelClass;

    private ColorModel colorModel;

    private int width;

    private int height;

    private int hash;

    private int[] samplePixelsA;

    private int[] samplePixelsB;

    private int[] samplePixelsC;

    private Object storedKey;

    private SerializableImageCache imageCache;

    private SerializableImage image;

    public ImageCacheKey( SerializableImage image, SerializableImageCache imageCache ) {
      this.image = image;
      this.imageCache = imageCache;
      if( image.getImage() instanceof BufferedImage bi ) {
        WritableRaster raster = bi.getRaster();
        // The raster classes are recorded only for rasters without a parent, so keys from
        // sub-rasters compare with null classes.
        if( raster.getParent() == null ) {
          rasterDataBufferClass = raster.getDataBuffer().getClass();
          sampleModelClass = raster.getSampleModel().getClass();
        }
        colorModel = bi.getColorModel();
        int width = raster.getWidth();
        int height = raster.getHeight();
        // Pixels are sampled on the diagonal at one quarter, one half and three quarters; a 100 by
        // 40 raster is sampled at (25,10), (50,20) and (75,30).
        samplePixelsA = raster.getPixel( width / 4, height / 4, (int[])null );
        samplePixelsB = raster.getPixel( width / 2, height / 2, (int[])null );
        samplePixelsC = raster.getPixel( (width * 3) / 4, (height * 3) / 4, (int[])null );
        this.hash += Arrays.hashCode( samplePixelsA ) + Arrays.hashCode( samplePixelsB ) + Arrays.hashCode( samplePixelsC );
      }
      this.width = image.getWidth();
      this.height = image.getHeight();
      // This uses the width and height fields just set from the SerializableImage; an overflowing
      // product just wraps, and since it is deterministic, equal keys still hash alike.
      this.hash += (width << 16) * height
                   + (rasterDataBufferClass != null ? rasterDataBufferClass.hashCode() : 0)
                   + (sampleModelClass != null ? sampleModelClass.hashCode() : 0)
                   + (colorModel != null ? colorModel.hashCode() : 0);
    }

    /**
     * Set the stored key from the cache. After that the image is not needed to compare both image keys.
     *
     * @param storedKey the stored key
     */
    public void setStoredKey( Object storedKey ) {
      this.storedKey = storedKey;
      this.image = null;
    }

    @Override
    public int hashCode() {
      return hash;
    }

    @Override
    public boolean equals( Object obj ) {
      if( !(obj instanceof ImageCacheKey other) ) {
        return false;
      }
      if( this.width != other.width || this.height != other.height ) {
        return false;
      }
      if( !Objects.equals( rasterDataBufferClass, other.rasterDataBufferClass ) ) {
        return false;
      }
      if( !Objects.equals( sampleModelClass, other.sampleModelClass ) ) {
        return false;
      }
      if( !Objects.equals( colorModel, other.colorModel ) ) {
        return false;
      }
      if( !Objects.deepEquals( samplePixelsA, other.samplePixelsA ) ) {
        return false;
      }
      if( !Objects.deepEquals( samplePixelsB, other.samplePixelsB ) ) {
        return false;
      }
      if( !Objects.deepEquals( samplePixelsC, other.samplePixelsC ) ) {
        return false;
      }

      // In a HashMap lookup the probe is this and the stored entry is other, which fits: the probe
      // still holds its image, while the stored key, whose image was released, resolves it through
      // the cache.
      SerializableImage imgA = this.image != null ? this.image : imageCache.getImage( this.storedKey );
      SerializableImage imgB = imageCache.getImage( other.storedKey );
      if( imgA == null || imgB == null ) {
        return false;
      }
      // Without raw data on either side the decoded rasters are compared row by row through their
      // data elements; data element arrays other than byte, int, float or double are not compared.
      // Otherwise the raw bytes decide.
      if( !imgA.hasRawData() && !imgB.hasRawData() ) {
        // second check
        if( !imgA.getColorModel().equals( imgB.getColorModel() ) ) {
          return false;
        }
        WritableRaster rasterA = imgA.getRaster();
        WritableRaster rasterB = imgB.getRaster();
        if( rasterA.getWidth() != rasterB.getWidth() || rasterA.getHeight() != rasterB.getHeight() ) {
          return false;
        }

        Object dataElementsA = null;
        Object dataElementsB = null;

        for( int i = 0; i < rasterA.getHeight(); i++ ) {
          dataElementsA = rasterA.getDataElements( 0, i, rasterA.getWidth(), 1, dataElementsA ); // get a DataElements-Array for pixel-data
          dataElementsB = rasterB.getDataElements( 0, i, rasterA.getWidth(), 1, dataElementsB );
          // try each possible DataElements Array
          if( dataElementsA instanceof byte[] ) {
            if( !Arrays.equals( (byte[])dataElementsA, (byte[])dataElementsB ) ) {
              return false;
            }
          } else if( dataElementsA instanceof int[] ) {
            if( !Arrays.equals( (int[])dataElementsA, (int[])dataElementsB ) ) {
              return false;
            }
          } else if( dataElementsA instanceof float[] ) {
            if( !Arrays.equals( (float[])dataElementsA, (float[])dataElementsB ) ) {
              return false;
            }
          } else if( dataElementsA instanceof double[] ) {
            if( !Arrays.equals( (double[])dataElementsA, (double[])dataElementsB ) ) {
              return false;
            }
          }
        }
      } else {
        byte[] rawA = imgA.getRawData();
        byte[] rawB = imgB.getRawData();
        if( rawA.length == rawB.length ) {
          return Arrays.equals( rawA, rawB );
        } else {
          return false;
        }
      }

      return true;
    }
  }

  /**
   * Collects the text elements that share one Y within the tolerance until flushLine writes them
   * out; the insert index stays -1 until set.
   */
  private static class TextLine {

    /**
     * One shared comparator serves all lines; it keeps no state.
     */
    private static XPositionComparator comparator = new XPositionComparator();

    private List<TextElement> elements = new ArrayList<>();

    private int pageIndex;

    private double y;

    private int insertIndex = -1;

    public TextLine( int pageIndex, double y ) {
      this.pageIndex = pageIndex;
      this.y = y;
    }

    public void addElement( TextElement e ) {
      e.setPageIndex( pageIndex );
      elements.add( e );
    }

    /**
     * Sorts the list in place on every call with more than one element, so callers receive it in X
     * order.
     */
    public List<TextElement> getElements() {
      if( elements.size() > 1 ) {
        Collections.sort( elements, comparator );
      }
      return elements;
    }

    public int getInsertIndex() {
      return insertIndex;
    }

    public void setInsertIndex( int insertIndex ) {
      this.insertIndex = insertIndex;
    }

    public double getY() {
      return y;
    }
  }

  /**
   * Orders text elements by X plus the first character's width scaled by the matrix's horizontal
   * factor; at x 50 with width 10 and scale 2 the sort key is 70. Each element needs at least one
   * width entry.
   */
  private static class XPositionComparator implements Comparator {

    public int compareX( TextElement o1, TextElement o2 ) {
      double x1 = o1.getX() + o1.getCharacterWidths()[0] * o1.getTransformMatrix()[0];
      double x2 = o2.getX() + o2.getCharacterWidths()[0] * o2.getTransformMatrix()[0];
      return Double.compare( x1, x2 );
    }

    @Override
    public int compare( Object o1, Object o2 ) {
      return compareX( (TextElement)o1, (TextElement)o2 );
    }

  }

}
