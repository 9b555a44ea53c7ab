/*
 * Finds the edges of the chess-chart cell next to a given corner in a single-channel Mat and
 * derives a point from them. detectBezel fills a BezelInfo with left and right from a scanned row
 * and top and bottom from a scanned column. getBezelPoint turns that BezelInfo into a point and
 * falls back to the corner on any axis where the scan found nothing.
 */
package com.sec.factory.cameralyzer.module;

import android.graphics.Point;
import android.util.Log;

import org.opencv.core.Mat;

/**
 * Locates the first dark-to-bright edges of a chess chart by scanning one row and one column,
 * moving away from the corner in steps of gap.
 */
public class ChessChartDetector implements BezelDetector {
    static String logTag = "CZR/ChessChart";
    /**
     * Distance of the scanned row or column from the corner; it is reset to gap before each of the
     * two searches.
     */
    private int offset;
    @Override
    public Point getBezelPoint(BezelInfo bezelinfo, int cornerX, int cornerY, boolean isQrcode) {

        Point center = new Point(0, 0);

        // For a chess chart the point lies one cell width past the far edge, so left 100 and right
        // 110 give x 120; for a QR code it is the edge itself.
        center.x = isQrcode ? bezelinfo.right : bezelinfo.right + (bezelinfo.right - bezelinfo.left);
        center.y = isQrcode ? bezelinfo.bottom : bezelinfo.bottom + (bezelinfo.bottom - bezelinfo.top);

        // A zero edge means nothing was found on that axis, so the given corner is used instead.
        if (bezelinfo.right == 0 || bezelinfo.left == 0) center.x = cornerX;
        if (bezelinfo.bottom == 0 || bezelinfo.top == 0) center.y = cornerY;

        Log.i(logTag, "findCenter center : (" + center.x + ", " + center.y + ")");

        return center;
    }

    @Override
    public BezelInfo detectBezel(int cornerX, int cornerY, Mat srcImage, int gap, double threshold) {
        boolean found = false;
        BezelInfo info = new BezelInfo();
        offset = gap;
        info.left = 0; info.right = 0; info.top = 0; info.bottom = 0;

        // find left and right
        while (cornerY - offset > 0 && !found) {
            for (int i = cornerX + 2; i > 0; i--) {
                if (cornerY < offset) {
                    break;
                }
                // find right
                if (srcImage.get(cornerY - offset, i)[0] < threshold &&
                        srcImage.get(cornerY - offset,i - 1)[0] >= threshold &&
                        info.right == 0) {
                    info.right = i;
                }
                // find left
                if (srcImage.get(cornerY - offset, i)[0] > threshold &&
                        srcImage.get(cornerY - offset,i - 1)[0] <= threshold &&
                        info.right != 0 && info.left == 0) {
                    // Left must lie more than 5 pixels from right, and the pair is kept only if
                    // they are under 20 apart, so widths 6 to 19 pass; right 150 with left 140 is
                    // accepted.
                    if (info.right - i > 5) {
                        info.left = i;
                    }
                }

                if(info.right != 0 && info.left != 0) {
                    break;
                }
            }

            if (info.right != 0 && info.left != 0 && info.right - info.left < 20) {
                found = true;
            } else {
                info.right = 0;
                info.left = 0;
                offset += gap;
            }

            Log.d(logTag, "offset = "+ offset + "  right = " + info.right + " left = " + info.left);
        }

        found = false;
        offset = gap;

        // find bottom and top
        while (cornerX - offset > 0 && !found) {
            for (int i = cornerY + 2; i > 0; i--) {
                if (cornerX < gap) {
                    break;
                }
                // find bottom
                if (srcImage.get(i,cornerX - offset)[0] < threshold &&
                        srcImage.get(i - 1,cornerX - offset)[0] >= threshold &&
                        info.bottom == 0) {
                    info.bottom = i;
                }
                // find top
                if (srcImage.get(i,cornerX - offset)[0] > threshold &&
                        srcImage.get(i - 1,cornerX - offset)[0] <= threshold &&
                        info.bottom != 0 && info.top == 0) {
                    if (info.bottom - i > 4) {
                        info.top = i;
                    }
                }

                if(info.top != 0 && info.bottom != 0) {
                    break;
                }
            }
            if (info.bottom != 0 && info.top != 0 && info.bottom - info.top < 20) {
                found = true;
            } else {
                info.bottom = 0;
                info.top = 0;
                offset += gap;
            }

            Log.d(logTag, "offset = "+ offset + "  bottom = " + info.bottom + " top = " + info.top);
        }

        Log.d(logTag, " bezelinfo" +
                " left = " + info.left + " right = " + info.right +
                " bottom = " + info.bottom + " top = " + info.top);

        // A zero in any field means that axis was not found, which getBezelPoint checks for.
        return info;
    }
}
