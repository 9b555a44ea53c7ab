/*
 * Finds two close edges next to a chart corner in a grayscale OpenCV image and turns them into a
 * center point. findBezel first scans one row above the corner, then one column left of it. Each
 * scan walks back toward index 0 and moves out by the starting offset until it finds a narrow edge
 * pair. findCenter turns the returned edges into a point and falls back to the corner on any axis
 * with no pair. The mOffset field holds the current distance out and is reset before each scan.
 */
package com.sec.factory.cameralyzer.module;

import android.graphics.Point;

import org.opencv.core.Mat;

public class ChessChart implements MulticalAlignHelper {
    static String TAG = "CZR/ChessChart";

    private int mOffset;

    /**
     * Any edge not found stays 0, which findCenter reads as missing.
     */
    @Override
    public BezelInfo findBezel(int cornerX, int cornerY, Mat gray, int offset, double threshold){

        BezelInfo bezelinfo = new BezelInfo();

        // Reset variables
        mOffset = offset;

        bezelinfo.left = 0;
        bezelinfo.right = 0;
        bezelinfo.top = 0;
        bezelinfo.bottom = 0;

        boolean isFound_horizontal = false;
        boolean isFound_vertical = false;

        // The row index cornerY - mOffset must stay above 0; the loop ends once a pair is found or
        // the rows run out, leaving right/left at 0.
        while (((cornerY - mOffset) > 0) && !isFound_horizontal) {
            // Starts two pixels right of cornerX and stops at i = 1, so the i - 1 read stays in
            // column 0 or beyond.
            for (int i = cornerX + 2; i > 0; i--) {
                if (cornerY < mOffset) {
                    break;
                }
                // find left and right bezel
                if ((gray.get(cornerY - mOffset, i)[0] < threshold) && (gray.get(cornerY - mOffset, i - 1)[0] >= threshold) && bezelinfo.right == 0) {
                    bezelinfo.right = i;
                }

                // Left is taken only after right: a bright pixel with a non-bright left neighbour
                // more than 5 columns further left, so right 110 allows left at 104 or below.
                if ((gray.get(cornerY - mOffset, i)[0] > threshold) && (gray.get(cornerY - mOffset, i - 1)[0] <= threshold) && (bezelinfo.right != 0) && (bezelinfo.left == 0) && (bezelinfo.right - i > 5)) {
                    bezelinfo.left = i;
                }

                if (bezelinfo.right != 0 && bezelinfo.left != 0) {
                    break;
                }
            }
            // A pair 20 or more columns apart counts as a miss, so right 110 with left 85 is
            // rejected and the next row out is tried.
            if ((bezelinfo.right != 0) && (bezelinfo.left != 0) && bezelinfo.right - bezelinfo.left < 20) {
                isFound_horizontal = true;
            } else {
                // not found at this offset, retry one step further out
                bezelinfo.right = 0;
                bezelinfo.left = 0;
                mOffset += offset;
            }
            android.util.Log.d(TAG, "offset = " + mOffset + "  right = " + bezelinfo.right + " left = " + bezelinfo.left);

        }
        // Restarts the step so the column scan begins one offset left of the corner, however far
        // the row scan moved.
        mOffset = offset;

        while (((cornerX - mOffset) > 0) && !isFound_vertical) {
            for (int i = cornerY + 2; i > 0; i--) {
                if (cornerX < offset) {
                    break;
                }

                // find bottom and top bezel
                if ((gray.get(i, cornerX - mOffset)[0] < threshold) && (gray.get(i - 1, cornerX - mOffset)[0] >= threshold) && bezelinfo.bottom == 0) {
                    bezelinfo.bottom = i;
                }
                if ((gray.get(i, cornerX - mOffset)[0] > threshold) && (gray.get(i - 1, cornerX - mOffset)[0] <= threshold) && (bezelinfo.bottom != 0) && (bezelinfo.top == 0) && (bezelinfo.bottom - i > 5)) {
                    bezelinfo.top = i;
                }

                if (bezelinfo.bottom != 0 && bezelinfo.top != 0) {
                    break;
                }
            }
            if ((bezelinfo.bottom != 0) && (bezelinfo.top != 0) && bezelinfo.bottom - bezelinfo.top < 20) {
                isFound_vertical = true;
            } else {
                // not found at this offset, retry one step further out
                bezelinfo.bottom = 0;
                bezelinfo.top = 0;
                mOffset += offset;
            }
            android.util.Log.d(TAG, "offset = " + mOffset + "  bottom = " + bezelinfo.bottom + " top = " + bezelinfo.top);

        }

        android.util.Log.d(TAG, " bezelinfo left = " + bezelinfo.left + " right = " + bezelinfo.right + " bottom = " + bezelinfo.bottom + " top = " + bezelinfo.top);

        return bezelinfo;

    }

    @Override
    public Point findCenter(BezelInfo bezelInfo, int cornerX, int cornerY) {
        Point center = new Point(0, 0);
        // Reflects the far edge across the near one, so left 100 and right 110 give x 120, and top
        // 50 and bottom 60 give y 70.
        center.x = bezelInfo.right + (bezelInfo.right - bezelInfo.left);
        center.y = bezelInfo.bottom + (bezelInfo.bottom - bezelInfo.top);

        // A 0 edge means findBezel found no pair on that axis, so that coordinate uses the given
        // corner.
        if (bezelInfo.right == 0 || bezelInfo.left == 0) {
            center.x = cornerX;
        }

        if (bezelInfo.bottom == 0 || bezelInfo.top == 0) {
            center.y = cornerY;
        }

        return center;
    }
}
