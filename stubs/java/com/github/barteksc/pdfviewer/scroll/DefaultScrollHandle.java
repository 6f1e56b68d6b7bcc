// Stand-in for AndroidPdfViewer's DefaultScrollHandle (com.github.barteksc.pdfviewer): no handle is shown.
package com.github.barteksc.pdfviewer.scroll;

import android.content.Context;

public class DefaultScrollHandle {
    public DefaultScrollHandle(Context context) {
    }
}
