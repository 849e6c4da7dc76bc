/*
 * Holds two deprecated settings: a flag, false by default, for scanning OTF directories, and a
 * directory string defaulting to empty.
 */
package com.inet.pdfc.plugin.pdfparser;

import com.inet.pdfc.config.PDFCProperty;

/**
 * Deprecated properties for scanning font directories.
 */
public class FontDirectoryProperties {
    @Deprecated
    public static final PDFCProperty<Boolean> scanOtfDirectories = new PDFCProperty<>( "SCAN_OTF_DIRECTORIES", false );
    @Deprecated
    public static final PDFCProperty<String> otfDirectories    = new PDFCProperty<>( "OTF_DIRECTORIES", "", new String[0] );
}
