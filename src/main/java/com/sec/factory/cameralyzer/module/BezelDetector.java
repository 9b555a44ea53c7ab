package com.sec.factory.cameralyzer.module;

import android.graphics.Point;

import org.opencv.core.Mat;

public interface BezelDetector {

    BezelDetector.BezelInfo detectBezel(int x, int y, Mat imgb, int block, double threshold);

    Point getBezelPoint(BezelDetector.BezelInfo bezelInfo, int x, int y, boolean bDuplBezel);

    class BezelInfo {
        int left;
        int right;
        int top;
        int bottom;
    }
}
