// Stand-in for AndroidPdfViewer's FitPolicy (com.github.barteksc.pdfviewer).
package com.github.barteksc.pdfviewer.util;

/**
 * Only BOTH here; the library also has WIDTH and HEIGHT.
 */
public enum FitPolicy { BOTH }
