package com.sec.factory.cameralyzer.module;

import android.graphics.Point;
import android.util.Log;

import org.opencv.core.Mat;

public class NormalChart implements MulticalAlignHelper {

    static String TAG = "CZR/NormalChart";
    @Override
    public BezelInfo findBezel(int cornerX, int cornerY, Mat gray, int offset, double threshold) {
        BezelInfo info = new BezelInfo();
        info.left = 0; info.right = 0; info.top = 0; info.bottom = 0;
        {
            // Walks right to left along row cornerY - offset; right is the first dark pixel whose
            // left neighbour is bright, and left is the next bright pixel after a dark one, more
            // than 5 pixels further left.
            for (int x = cornerX + 2; x > 0 && cornerY >= offset; --x)
            {
                if (gray.get(cornerY - offset, x)[0] < threshold && gray.get(cornerY - offset, x - 1)[0] >= threshold && info.right == 0)
                    info.right = x;

                if (gray.get(cornerY - offset, x)[0] > threshold && gray.get(cornerY - offset, x - 1)[0] <= threshold && info.right != 0 && info.left == 0 && (info.right - x) > 5)
                    info.left = x;

                // Stop once both edges are found; zero means an edge was not found.
                if (info.right != 0 && info.left != 0)
                    break;
            }

            // Same scan bottom to top along column cornerX - offset, giving bottom then top.
            for (int y = cornerY + 2; y > 0 && cornerX >= offset; --y)
            {
                if (gray.get(y, cornerX - offset)[0] < threshold && gray.get(y - 1, cornerX - offset)[0] >= threshold && info.bottom == 0)
                    info.bottom = y;

                if (gray.get(y, cornerX - offset)[0] > threshold && gray.get(y - 1, cornerX - offset)[0] <= threshold && info.bottom != 0 && info.top == 0 && (info.bottom - y > 5))
                    info.top = y;

                if (info.bottom != 0 && info.top != 0)
                    break;
            }
        }

        Log.d(TAG, " bezelinfo left = "+info.left+" right = "+info.right+" bottom = "+info.bottom+" top = "+info.top);
        return info;
    }
    @Override
    public Point findCenter(BezelInfo info, int cornerX, int cornerY) {
        Point center = new Point(0, 0);
        // Reflects left about right: left 100, right 300 gives x = 500.
        center.x = 2 * (info.right) - info.left;
        center.y = 2 * (info.bottom) - info.top;
        // If either edge is missing, the given corner coordinate is used instead.
        if (info.right == 0 || info.left == 0) center.x = cornerX;
        if (info.bottom == 0 || info.top == 0) center.y = cornerY;

        return center;
    }
}
