// Replacement of the PDF library on PDFBox: makes font files of folders available to fonts a PDF names
package com.inet.pdfview.font.otf;

import com.inet.pdfview.PDFParser;

import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.GraphicsEnvironment;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class OTFFactory {

    private static final OTFFactory INSTANCE = new OTFFactory();

    private final Pool              pool     = new Pool();

    public static OTFFactory getInstance() {
        return INSTANCE;
    }

    public Pool getPool() {
        return pool;
    }

    /**
     * Registers font files with the local GraphicsEnvironment, so AWT finds them by name.
     */
    public static class Pool {

        /**
         * @param folders folders searched with their subfolders for .ttf, .otf and .ttc files; blank entries are skipped
         */
        public void init( String[] folders ) {
            GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
            for( String folder : folders ) {
                if( folder.isBlank() || !Files.isDirectory( Paths.get( folder.trim() ) ) ) {
                    continue;
                }
                List<Path> files;
                try( Stream<Path> walk = Files.walk( Paths.get( folder.trim() ) ) ) {
                    files = walk.filter( p -> p.getFileName().toString().toLowerCase().matches( ".*\\.(ttf|otf|ttc)" ) ).collect( Collectors.toList() );
                } catch( IOException e ) {
                    PDFParser.LOGGER.warn( "font folder " + folder + " not readable: " + e );
                    continue;
                }
                for( Path file : files ) {
                    try {
                        for( Font font : Font.createFonts( file.toFile() ) ) {
                            env.registerFont( font );
                        }
                    } catch( IOException | FontFormatException e ) {
                        PDFParser.LOGGER.warn( "font file " + file + " not usable: " + e );
                    }
                }
            }
        }
    }
}
