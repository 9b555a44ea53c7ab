/*
 * Declares a search for edge positions around a corner of a gray Mat, returned in BezelInfo, and
 * the conversion of those positions into a point.
 */
package com.sec.factory.cameralyzer.module;

import android.graphics.Point;

import org.opencv.core.Mat;

public interface BezelDetector {

    BezelDetector.BezelInfo detectBezel(int cornerX, int cornerY, Mat gray, int offset, double threshold);

    Point getBezelPoint(BezelDetector.BezelInfo bezelInfo, int cornerX, int cornerY, boolean bDuplBezel);

    class BezelInfo {
        int left;
        int right;
        int top;
        int bottom;
    }
}
