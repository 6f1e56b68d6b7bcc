/*
 * Holds an OpenCV contour together with an array of its points, both stored as the references
 * passed in.
 */
package com.velterex.ccs.helpers;

import org.opencv.core.MatOfPoint;
import org.opencv.core.Point;

public class Quadrilateral {
    public MatOfPoint contour;
    public Point[] points;

    public Quadrilateral(MatOfPoint contour, Point[] points) {
        this.contour = contour;
        this.points = points;
    }
}
