/*
 * Finds two threshold crossings along a gray row left of a corner and two along a gray column
 * above it. It then reflects the farther crossing across the nearer one to estimate a point.
 * detectBezel fills a BezelInfo in which 0 means no crossing was found, and getBezelPoint falls
 * back to the corner coordinates for such axes.
 */
package com.sec.factory.cameralyzer.module;

import android.graphics.Point;
import android.util.Log;

import org.opencv.core.Mat;

public class NormalBezelDetector implements BezelDetector {

    @Override
    public BezelDetector.BezelInfo detectBezel(int cornerX, int cornerY, Mat gray, int offset, double threshold)
    {
        BezelDetector.BezelInfo bezelInfo = new BezelDetector.BezelInfo();

        bezelInfo.left = 0;
        bezelInfo.right = 0;
        bezelInfo.top = 0;
        bezelInfo.bottom = 0;

        // Reads row cornerY - offset from column cornerX + 2 down to 1, so i - 1 never drops below
        // 0; if cornerY < offset, nothing is scanned. right is the first i where pixel i is below
        // threshold and its left neighbour is not. left is a later i where pixel i is above
        // threshold, its neighbour is not, and right - i > 5.
        for (int i = cornerX + 2; i > 0 && cornerY >= offset; i--) {
            if (gray.get(cornerY - offset, i)[0] < threshold && gray.get(cornerY - offset, i - 1)[0] >= threshold && bezelInfo.right == 0) {
                bezelInfo.right = i;
            }

            if (gray.get(cornerY - offset, i)[0] > threshold && gray.get(cornerY - offset, i - 1)[0] <= threshold && bezelInfo.right != 0 && bezelInfo.left == 0) {
                if(bezelInfo.right - i > 5)
                {
                    bezelInfo.left = i;
                }
            }
            if( bezelInfo.right != 0 && bezelInfo.left != 0)
                break;
        }

        // The same search runs up column cornerX - offset, setting bottom first and then top.
        for (int i = cornerY + 2; i > 0 && cornerX >= offset; i--) {
            if (gray.get(i, cornerX - offset)[0] < threshold && gray.get(i - 1, cornerX - offset)[0] >= threshold && bezelInfo.bottom == 0) {
                bezelInfo.bottom = i;
            }

            if (gray.get(i , cornerX - offset)[0] > threshold && gray.get(i - 1, cornerX - offset)[0] <= threshold && bezelInfo.bottom != 0 && bezelInfo.top == 0) {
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
    public Point getBezelPoint(BezelDetector.BezelInfo bezelInfo, int cornerX, int cornerY, boolean bDuplBezel)
    {
        Point bezelP = new Point(0, 0);
        // Reflects left across right: right 12 and left 4 give x = 20, the same 8 pixels beyond
        // right.
        bezelP.x = bezelInfo.right * 2 - bezelInfo.left;
        bezelP.y = bezelInfo.bottom * 2 - bezelInfo.top;

        if(bezelInfo.right == 0 || bezelInfo.left == 0){
            bezelP.x = cornerX;
        }
        if(bezelInfo.bottom == 0 || bezelInfo.top == 0){
            bezelP.y = cornerY;
        }

        return bezelP;
    }
}
