// Replacement of the PDF library on PDFBox: conversion of CMYK colors to RGB
package com.inet.pdfview.colorspace;

public class CMYKColorSpace {

    /**
     * @param cmyk cyan, magenta, yellow, black in 0..1
     * @return red, green, blue in 0..1
     */
    public float[] toRGB( float[] cmyk ) {
        float k = 1 - cmyk[3];
        return new float[] { (1 - cmyk[0]) * k, (1 - cmyk[1]) * k, (1 - cmyk[2]) * k };
    }
}
