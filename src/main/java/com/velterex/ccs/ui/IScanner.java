/*
 * Callback contract for scanning a bitmap and receiving a selected image.
 */
package com.velterex.ccs.ui;

import android.graphics.Bitmap;
import android.net.Uri;

public interface IScanner {
    String onScanFinish(Bitmap arg);
    void onBitmapSelect(Uri uri);
}
