package com.sec.factory.cameralyzer.module;

import android.graphics.Point;

import org.opencv.core.Mat;

public interface MulticalAlignHelper {
    class BezelInfo
    {
        int left;
        int right;
        int top;
        int bottom;
    }

    /**
     * Scans one row and one column of gray, offset pixels above and left of the corner, for edges
     * against threshold.
     */
    BezelInfo findBezel(int cornerX, int cornerY, Mat gray, int offset, double threshold);
    Point findCenter(BezelInfo info, int cornerX, int cornerY);
}
