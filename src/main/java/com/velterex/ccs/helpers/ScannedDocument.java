/*
 * Carries one scan through processing: the source OpenCV Mat, a processed Mat, preview corner
 * points and size, and a detected Quadrilateral. release frees their native memory.
 */
package com.velterex.ccs.helpers;

import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Size;

public class ScannedDocument {
    public Mat original;
    public Mat processed;
    public Point[] previewPoints;
    public Size previewSize;
    public Quadrilateral quadrilateral;

    public ScannedDocument(Mat original) {
        this.original = original;
    }

    public Mat getProcessed() {
        return processed;
    }

    public ScannedDocument setProcessed(Mat processed) {
        this.processed = processed;
        return this;
    }

    /**
     * Frees each native Mat that is set, including the quadrilateral's contour; the Mats must not
     * be used after this call.
     */
    public void release() {
        if(processed != null) {
            processed.release();
        }

        if (original != null) {
            original.release();
        }
        if (quadrilateral != null && quadrilateral.contour != null) {
            quadrilateral.contour.release();
        }
    }
}
