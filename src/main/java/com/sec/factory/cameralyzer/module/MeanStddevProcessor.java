/*
 * Measures the mean and standard deviation of the sample values in small square windows of a
 * 16-bit camera image, one window per relative center point. compute picks the depth or the raw
 * reader by the frame format, runs it once per point and builds an array text of [mean,std] pairs.
 * onFrameReceived wraps that array with the frame format and posts it to the processed callback.
 * The JavaScript setters replace the point list and the window size, and the next compute uses
 * them.
 */
package com.sec.factory.cameralyzer.module;

import android.content.Context;
import android.graphics.ImageFormat;
import android.media.Image;
import android.util.Pair;
import android.webkit.JavascriptInterface;

import com.sec.factory.cameralyzer.CameralyzerLog;

import java.nio.ShortBuffer;

public class MeanStddevProcessor extends BasicProcessor {
    /**
     * Each pair is an x, y fraction of the image width and height: one point near the middle and
     * four around the central area.
     */
    float[][] mCenterPoints = {
            {0.595f, 0.595f},
            {0.3f, 0.3f},
            {0.3f, 0.7f},
            {0.7f, 0.3f},
            {0.7f, 0.7f}
    };

    /**
     * Side of the square window in pixels; each window starts half a side left of and above its
     * center point.
     */
    int mWindowSize = 10;


    public MeanStddevProcessor(Context context, String name) {
        super(null, null);
        TAG = "CZR/MeanStddevProcessor";
    }


    /**
     * Walks the window row by row, indexing the plane as rows of exactly W samples, and gets the
     * variance as the mean of squares minus the square of the mean. Every window pixel must lie
     * inside the image, or the buffer read throws.
     */
    private Pair<Float, Float> computeMeanStdDepth(Image image,
                                                   int startX, int startY, int width, int height) {
        ShortBuffer buf = image.getPlanes()[0].getBuffer().asShortBuffer();
        int W = image.getWidth();

        double sum = 0, sum2 = 0;
        for (int y = startY; y < startY + height; y++) {
            for (int x = startX; x < startX + width; x++) {
                int s = buf.get(y * W + x);
                // Keeps the low 13 bits, the range field of a DEPTH16 sample; in that format the
                // top three bits hold a confidence value.
                s &= 0x1fff;
                sum += s;
                sum2 += (double) s * s;
            }
        }

        double avg = sum / (width * height);
        // For a nearly flat window, rounding can make this difference slightly negative, so the
        // square root turns NaN; that case is only logged.
        double std = sum2 / (width * height) - avg * avg;
        std = Math.sqrt(std);
        if(Double.isNaN(std)){
            CameralyzerLog.d(TAG, "computeMeanStdDepth: NAN " + sum2 + " " + width + " " + height + " " + avg);
        }
        return new Pair<>((float) avg, (float) std);
    }


    @JavascriptInterface
    @Override
    public String compute(ImageFrame frame) {
        CameralyzerLog.d(TAG, "computeDepth: ");

        Image image = frame.getImage();
        int imageWidth = frame.getWidth();
        int imageHeight = frame.getHeight();
        CameralyzerLog.d(TAG, "computeDepth: " + imageWidth + " " + imageHeight);

        StringBuffer sb = new StringBuffer();
        if (frame.getFormatInt() == ImageFormat.RAW_SENSOR) {
            for (float[] point : mCenterPoints) {
                // Example: with a 4000-pixel-wide image, the 0.595 point and window 10, cx is 2380
                // and the window spans columns 2375 to 2384.
                int cx = (int) (point[0] * imageWidth);
                int cy = (int) (point[1] * imageHeight);
                Pair<Float, Float> meanStd = computeMeanStdRaw(image, cx - mWindowSize / 2, cy - mWindowSize / 2, mWindowSize, mWindowSize);
                // Two points leave ',[a,b],[c,d]' here, which ends as '[[a,b],[c,d]]' after the
                // closing bracket and the replace below.
                sb.append(String.format(",[%f,%f]", meanStd.first, meanStd.second));
            }
        }else if (frame.getFormatInt() == ImageFormat.DEPTH16){
            for (float[] point : mCenterPoints) {
                int cx = (int) (point[0] * imageWidth);
                int cy = (int) (point[1] * imageHeight);
                Pair<Float, Float> meanStd = computeMeanStdDepth(image, cx - mWindowSize / 2, cy - mWindowSize / 2, mWindowSize, mWindowSize);
                sb.append(String.format(",[%f,%f]", meanStd.first, meanStd.second));
            }
        }
        sb.append(']');
        // the leading comma becomes the opening bracket; with no points there is none to replace
        sb.replace(0, sb.length() > 1 ? 1 : 0, "[");

        return sb.toString();
    }

    /**
     * Same window walk as the depth reader, but each sample is read as a signed 16-bit value with
     * no masking.
     */
    public Pair<Float, Float> computeMeanStdRaw(Image image, int startX, int startY, int width, int height) {
        ShortBuffer buf = image.getPlanes()[0].getBuffer().asShortBuffer();
        int W = image.getWidth();

        CameralyzerLog.d(TAG, "computeMeanStdRaw: " + W);

        double sum = 0, sum2 = 0;
        for (int y = startY; y < startY + height; y++) {
            for (int x = startX; x < startX + width; x++) {
                short s = buf.get(y * W + x);
                sum += s;
                sum2 += (double) s * s;
            }
        }

        double avg = sum / (width * height);
        double std = sum2 / (width * height) - avg * avg;
        std = Math.sqrt(std);
        if(Double.isNaN(std)){
            CameralyzerLog.d(TAG, "computeMeanStdRaw: NAN " + sum2 + " " + width + " " + height + " " + avg);
        }
        return new Pair<>((float) avg, (float) std);
    }


    @JavascriptInterface
    public void setPoints_js(String txt) {
        // Expects an even count of comma-separated numbers taken as x, y pairs; e.g.
        // '0.5,0.5,0.2,0.8' gives two points. i << 1 is the index of each pair's x value.
        String[] cs = txt.split(",");
        mCenterPoints = new float[cs.length / 2][2];
        for (int i = 0; i << 1 < cs.length; i++) {
            mCenterPoints[i][0] = Float.parseFloat(cs[i << 1]);
            mCenterPoints[i][1] = Float.parseFloat(cs[(i << 1) + 1]);
        }
    }

    @Override
    public void onFrameReceived(ImageFrame frame) {
        CameralyzerLog.d(TAG, "onFrameReceived: ");
        String points = compute(frame);
        // data holds the bare array, e.g. {format:'...',data:[[a,b]]}.
        postCallback(mProcessedCallback, "{format:'"+frame.getFormat()+"',data:"+ points+ "}");
    }

    @Override
    public void release() {

    }

    @JavascriptInterface
    public void setWindowSize(int size){
        // Takes effect on the next compute. An odd size is halved with integer division for the
        // window offset, so 9 starts the window 4 pixels before the center.
        mWindowSize = size;
    }
}
