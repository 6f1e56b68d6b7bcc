// Stand-in for AndroidPdfViewer's OnLoadCompleteListener (com.github.barteksc.pdfviewer).
package com.github.barteksc.pdfviewer.listener;

public interface OnLoadCompleteListener {
    void loadComplete(int nbPages);
}
