package com.sec.factory.cameralyzer.module;

import android.graphics.Point;
import android.util.Log;

import org.opencv.core.Mat;

public class NormalBezelDetector implements BezelDetector {

    @Override
    public BezelDetector.BezelInfo detectBezel(int x, int y, Mat imgb, int block, double threshold)
    {
        BezelDetector.BezelInfo bezelInfo = new BezelDetector.BezelInfo();

        bezelInfo.left = 0;
        bezelInfo.right = 0;
        bezelInfo.top = 0;
        bezelInfo.bottom = 0;

        for (int i = x + 2; i > 0 && y >= block; i--) {
            if (imgb.get(y - block, i)[0] < threshold && imgb.get(y - block, i - 1)[0] >= threshold && bezelInfo.right == 0) {
                bezelInfo.right = i;
            }

            if (imgb.get(y - block, i)[0] > threshold && imgb.get(y - block, i - 1)[0] <= threshold && bezelInfo.right != 0 && bezelInfo.left == 0) {
                if(bezelInfo.right - i > 5)
                {
                    bezelInfo.left = i;
                }
            }
            if( bezelInfo.right != 0 && bezelInfo.left != 0)
                break;
        }

        for (int i = y + 2; i > 0 && x >= block; i--) {
            if (imgb.get(i, x - block)[0] < threshold && imgb.get(i - 1, x - block)[0] >= threshold && bezelInfo.bottom == 0) {
                bezelInfo.bottom = i;
            }

            if (imgb.get(i , x - block)[0] > threshold && imgb.get(i - 1, x - block)[0] <= threshold && bezelInfo.bottom != 0 && bezelInfo.top == 0) {
                if(bezelInfo.bottom - i > 5)
                {
                    bezelInfo.top = i;
                }
            }
            if( bezelInfo.bottom != 0 && bezelInfo.top != 0)
                break;
        }
        Log.d("CZR/NormalChart", " bezelinfo left = " + bezelInfo.left + " right = " + bezelInfo.right
                 + " bottom = " + bezelInfo.bottom + " top = " + bezelInfo.top);

        return bezelInfo;
    }

    @Override
    public Point getBezelPoint(BezelDetector.BezelInfo bezelInfo, int x, int y, boolean bDuplBezel)
    {
        Point bezelP = new Point(0, 0);
        bezelP.x = bezelInfo.right * 2 - bezelInfo.left;
        bezelP.y = bezelInfo.bottom * 2 - bezelInfo.top;

        if(bezelInfo.right == 0 || bezelInfo.left == 0){
            bezelP.x = x;
        }
        if(bezelInfo.bottom == 0 || bezelInfo.top == 0){
            bezelP.y = y;
        }

        return bezelP;
    }
}
