/*
 * Locates a chart in a gray camera frame and reports how far its center lies from the image
 * center, in millimetres at the chart distance. compute turns the frame to landscape, may swap in
 * an image from a file path or a mock preference, saves copies, scales the image to 1000 rows, and
 * cleans a binary mask with erosion and a cross-shaped dilation. getMinXY then finds the first
 * long dark run of rows and columns, which seeds a chess or normal bezel detector chosen by
 * mChartType. The detector's center is converted from pixels to millimetres using the diagonal
 * field of view. JavaScript setters fill the fields that the next compute reads.
 */
package com.sec.factory.cameralyzer.module;

import android.content.Context;
import android.graphics.Point;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.sec.factory.cameralyzer.CameraUtils;

import java.io.File;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

public class MulticalAligner extends BasicProcessor {

    private static final String ALIGN_REQUEST_FILE_PATH = "log/fImage/Multical/";
    private static final String ALIGN_REQUEST_FILE_NAME = "MULTICAL_ALIGN";
    private static final String ALIGN_REQUEST_FILE_EXT = ".jpg";
    private static final String ALIGN_REQUEST_FILE_RTC = "_%T";

    static final int CHESS_CHART = 0;
    static final int NORMAL_CHART = 1;

    /**
     * Target-center shift in millimetres, used only when needAdjust holds in compute.
     */
    private static final int DEVICE_MOVE_CENTER_OFFSET_X = 6; // 6mm
    private static final int DEVICE_MOVE_CENTER_OFFSET_Y = 10; // 10mm
    /**
     * Millimetres taken off dx or dy when the detector's center coordinate equals the fallback
     * minX or minY.
     */
    private static final int IMAGE_MINXY_DEFAULT_OFFSET_X = 1;
    private static final int IMAGE_MINXY_DEFAULT_OFFSET_Y = 3;

    /**
     * Diagonal field of view in degrees; it picks the kernel and margin sizes and sets the
     * millimetre scale.
     */
    double mDiagFov = 80.0;
    int mChartType = CHESS_CHART;
    /**
     * Starting length of the dark run that getMinXY looks for; compute shrinks a local copy when
     * no run is found.
     */
    int mRectSize = 20;
    double mChartDistance = 1000; // mm
    /**
     * Scan offset passed to the bezel detector; compute uses 70 instead for fields of view below
     * 35 degrees.
     */
    int mOffset = 200;
    private String mCameraType = "";
    private boolean mNeedToSaveAlignImage = false;
    private BezelDetector mBezelDetector;
    private BezelDetector.BezelInfo mBezelInfo;

    public MulticalAligner(Context context, String name) {
        super(context, name);
        TAG = "CZR/BasicProcessor";
    }


    /**
     * Scans rows inside a central band that skips hRoiSize percent at the top and bottom and
     * wRoiSize percent at each side. A row counts as dark when its darkest pixel in the band is
     * below 10. After more than rectSize dark rows in a row, minY = i + 10 - rectSize. Example: h
     * 1000 and hRoiSize 15 scan rows 150 to 849, and with rectSize 20 a run starting at row 300
     * stops the scan at i 320, giving minY 310. Columns are scanned the same way, and a coordinate
     * stays 0 when no run is found.
     */
    private Point getMinXY(int w, int h, Mat gray, int hRoiSize, int wRoiSize, int rectSize) {
        int minX = 0;
        int minY = 0;
        int count = 0;
        Point minXY = new Point(minX, minY);
        int hCenterStart = h * hRoiSize/100;
        int hCenterEnd = h * (100-hRoiSize) / 100;
        int wCenterStart = w * wRoiSize / 100;
        int wCenterEnd = w * (100-wRoiSize) / 100;

        Log.i(TAG, "getMinXY: h * hRoiSize / 100 " + hCenterStart + " h * (100 - hRoiSize) " + h * (100 - hRoiSize));
        for (int i = hCenterStart; i < hCenterEnd; ++i) {
            if ((int) Core.minMaxLoc(gray.submat(i, i + 1, wCenterStart, wCenterEnd)).minVal < 10) {
                count++;
                if (count > rectSize) {
                    minY = i + 10 - rectSize;
                    minXY.y = minY;
                    Log.i(TAG, "compute: minY " + minY + " i = " + i);
                    break;
                }
            } else {
                // Any bright row resets the count, so the dark rows must be consecutive.
                count = 0;
            }
        }
        count = 0;
        Log.i(TAG, "getMinXY: w * wRoiSize / 100 " + wCenterStart + " w * (100 - wRoiSize) " + w * (100 - wRoiSize));
        for (int i = wCenterStart; i < wCenterEnd; ++i) {
            if ((int) Core.minMaxLoc(gray.submat(hCenterStart, hCenterEnd, i, i + 1)).minVal < 10) {
                count++;
                if (count > rectSize) {
                    minX = i + 10 - rectSize;
                    minXY.x = minX;
                    Log.i(TAG, "compute: minX " + minX + " i = " + i);
                    break;
                }
            } else {
                count = 0;
            }
        }
        return minXY;
    }

    /**
     * Rebuilt on each compute, so a chart type set in between takes effect; any value other than
     * CHESS_CHART selects the normal detector.
     */
    private void setBezelDetector(){
        if (mChartType == CHESS_CHART) {
            mBezelDetector = new ChessChartDetector();
        } else {
            mBezelDetector = new NormalBezelDetector();
        }
    }

    @JavascriptInterface
    @Override
    public String compute(ImageFrame frame) {
        Log.d(TAG, "compute: v3 format width height angle - " + frame.getFormat() + " , "  + frame.getWidth() + " , " + frame.getHeight() + " , " + mDiagFov);

        Mat gray = frame.getMatGray();
        Mat dst = new Mat();

        // rotate image if portrait mode : portrait mode -> landscape mode
        int w = gray.width();
        int h = gray.height();
        Log.d(TAG, "findCenter: " + w + " " + h);
        // Portrait frames are rotated in place, so the rest of the method sees landscape.
        if (h > w) {
            Core.rotate(gray, gray, Core.ROTATE_90_COUNTERCLOCKWISE);
        }

        String imagePath = CameraUtils.buildStoragePath(ALIGN_REQUEST_FILE_PATH + ALIGN_REQUEST_FILE_NAME + ALIGN_REQUEST_FILE_RTC + ALIGN_REQUEST_FILE_EXT);
        String dirPath = imagePath.substring(0, imagePath.lastIndexOf("/"));
        File dir = new File(dirPath);
        if (!dir.isDirectory()) {
            dir.mkdirs();
        }

        String processedImgPath = null;
        String erodedDilatedImgPath = null;
        // A format containing this path marker is read as four ';'-separated parts: the image to
        // load, the output path for the eroded and dilated mask, the output path for the resized
        // image, and the real format to set back on the frame. If loading fails, the frame's own
        // image is used and neither output is written.
        if (!TextUtils.isEmpty(frame.getFormat()) && frame.getFormat().contains("/Cameralyzer/MulticalAlign/")) {
            String[] paths = frame.getFormat().split(";");
            Log.d(TAG, "compute load from file : " + paths[0]);
            Mat loaded = Imgcodecs.imread(paths[0], Imgcodecs.IMREAD_UNCHANGED);
            if (loaded.empty()) {
                Log.e(TAG, "compute fail to load image from : " + frame.getFormat());
            } else {
                gray = loaded;
                erodedDilatedImgPath = paths[1];
                processedImgPath = paths[2];
                frame.setFormat(paths[3]);
            }
        } else {
            // Without a file request, a non-empty mock preference names an image to use instead;
            // otherwise the frame image is saved to the request path.
            if(!TextUtils.isEmpty(CameraUtils.readWebAppPreference("MulticalMockAlignImage"))) {
                String mockAlignImageFilePath = CameraUtils.readWebAppPreference("MulticalMockAlignImage");
                Log.e(TAG,"compute load from mock file : " + mockAlignImageFilePath );
                Mat temp = Imgcodecs.imread(mockAlignImageFilePath, Imgcodecs.IMREAD_UNCHANGED);
                if (temp.empty()) {
                    Log.e(TAG,"compute fail to load mock file : " + mockAlignImageFilePath );
                } else {
                    gray = temp;
                }
            } else {
                Imgcodecs.imwrite(imagePath, gray);
            }
        }

        // With saving on, the image in use is also written under a name made from the camera type.
        if (mNeedToSaveAlignImage) {
            imagePath = CameraUtils.buildStoragePath(ALIGN_REQUEST_FILE_PATH + ALIGN_REQUEST_FILE_NAME + "_" + mCameraType + ALIGN_REQUEST_FILE_EXT);
            Imgcodecs.imwrite(imagePath, gray);
        }

        // Scales to 1000 rows, keeping the aspect ratio with integer arithmetic; e.g. 4000 x 3000
        // becomes 1333 x 1000.
        Imgproc.resize(gray, dst, new Size(gray.width() * 1000 / gray.height(), 1000));
        w = dst.width();
        h = dst.height();

        double meanGray = Core.mean(dst).val[0];
        Log.d(TAG, "compute: v2");
        Mat dilation = new Mat();
        Mat erosion = new Mat();
        // Pixels above 100 become 255 and the rest become 0.
        Imgproc.threshold(dst, dilation, 100, 255, Imgproc.THRESH_BINARY);

        // dilation kernel size and search margins, in percent of the image size
        int dilation_w = 45;
        int dilation_h = 45;
        int hRoiSize = 15;
        int wRoiSize = 25;
        // a narrow field of view takes a shorter bezel scan offset, for this compute only
        int offset = mOffset;
        // The checks run in order and later ones override earlier ones, so a 30-degree field ends
        // with 80 percent kernels, offset 70 and margins of 7 and 10.
        if (mDiagFov > 85) {
            dilation_w = 70;
            dilation_h = 70;
            hRoiSize = 20;
            wRoiSize = 20;
        }
        if (mDiagFov < 50) {
            dilation_w = 70;
            dilation_h = 70;
            hRoiSize = 10;
            wRoiSize = 20;
        }
        if (mDiagFov < 35) {
            dilation_w = 80;
            dilation_h = 80;
            offset = 70;
            hRoiSize = 7;
            wRoiSize = 10;
        }

        setBezelDetector();

        Mat kernel = Mat.ones(5, 5, dst.type());
        // Eroding with a 5 by 5 block grows dark areas by two pixels on each side, joining dark
        // pixels that only a few bright ones separate.
        Imgproc.erode(dilation, erosion, kernel);
        kernel.release();

        // Only the middle row and column of this element are nonzero. After dilation, a pixel
        // stays dark only if the whole horizontal and vertical arm through it, dilation_w and
        // dilation_h percent of the image size long, is dark, so smaller dark shapes vanish.
        Mat element = Mat.zeros(dst.height()*dilation_h/100, dst.width()*dilation_w/100, dst.type());
        element.row(element.height() / 2).setTo(new Scalar(255));
        element.col(element.width() / 2).setTo(new Scalar(255));
        Imgproc.dilate(erosion, dilation, element);
        element.release();

        if(erodedDilatedImgPath != null) {
            Log.d(TAG, "compute store result of eroded and dilated image to " + erodedDilatedImgPath);
            Imgcodecs.imwrite(erodedDilatedImgPath, dilation);
        }

        // the run length shrinks for this compute only
        int rectSize = mRectSize;
        Point minXY = getMinXY(w, h, dilation, hRoiSize, wRoiSize, rectSize);
        int minX = minXY.x;
        int minY = minXY.y;
        // From the default 20, this retries with run lengths 17, 14, 11, 8, 5 and 2 while either
        // coordinate is 0. A last pass with 0 accepts the first dark line and returns its index
        // plus 10.
        while ((minX == 0 || minY == 0) && rectSize >= 5) {
            rectSize = rectSize - 3;
            Log.d(TAG, "mRectSize : " + rectSize);
            minXY = getMinXY(w, h, dilation, hRoiSize, wRoiSize, rectSize);
            minX = minXY.x;
            minY = minXY.y;
        }
        if (minX == 0 || minY == 0) {
            minXY = getMinXY(w, h, dilation, hRoiSize, wRoiSize, 0);
            minX = minXY.x;
            minY = minXY.y;
        }

        Log.i(TAG, "compute: " + minX + " " + minY);

        // meanGray, the mean of the resized image, goes to the detector together with the scan
        // offset.
        mBezelInfo = mBezelDetector.detectBezel(minX, minY, dst, offset, meanGray);

        // write original align mat to file if needed
        if (processedImgPath != null) {
            Log.d(TAG, "compute write mat to file : " + processedImgPath);
            Imgcodecs.imwrite(processedImgPath, dst);
        }

        //Get image center point
        double diagonal_length = Math.hypot(w, h);
        double tanHalfFov = Math.tan(mDiagFov / 2.0 * Math.PI / 180.0);
        // Millimetres per pixel on the chart: tan of half the field over half the diagonal, times
        // the distance. Example: 1333 x 1000 at 80 degrees and 1000 mm gives 0.839 / 833.2 * 1000,
        // about 1.007 mm per pixel.
        double mm_per_px = (tanHalfFov / (diagonal_length / 2.0)) * mChartDistance; //mm scale;
        // The shifted target applies only with saving on, camera type RT2 and a chess chart.
        boolean needAdjust = ((mNeedToSaveAlignImage) && (mCameraType.equals("RT2")) && (mChartType == CHESS_CHART));
        Point centerPoint = mBezelDetector.getBezelPoint(mBezelInfo, minX, minY, needAdjust);
        Log.i(TAG, "compute needAdjust = " + needAdjust + " centerX = " + centerPoint.x + " centerY = " + centerPoint.y);
        Log.i(TAG, "compute: meter per px " + mm_per_px);

        // shift center point when adjustment is needed
        int dx = (int) Math.round((centerPoint.x - (w / 2)) * mm_per_px);
        // dx and dy are the center's rounded offset in millimetres from w / 2 and h / 2, which use
        // integer division, so a width of 1333 gives 666.
        int dy = (int) Math.round((centerPoint.y - (h / 2)) * mm_per_px);
        // With adjustment, the target moves left by 6 mm and up by 10 mm converted to pixels,
        // about 6 and 10 pixels at 1.007 mm per pixel, and dx and dy are recomputed against it.
        if (needAdjust) {
            int shiftX = (int) Math.round(-DEVICE_MOVE_CENTER_OFFSET_X / mm_per_px);
            int shiftY = (int) Math.round(-DEVICE_MOVE_CENTER_OFFSET_Y / mm_per_px);
            Log.i(TAG, "compute: adjusted Center position (" + ((w / 2) + shiftX) + ", " +  ((h / 2) + shiftY) + ")");
            dx = (int) Math.round((centerPoint.x - (w / 2 + shiftX))  * mm_per_px);
            dy = (int) Math.round((centerPoint.y - (h / 2 + shiftY)) * mm_per_px);
            // Per the log, a center coordinate equal to minX or minY means the detector fell back
            // to the scan result, and the offset is reduced by a fixed number of millimetres.
            if (centerPoint.x == minX) {
                Log.e(TAG, "compute failed to find center.x, use minX : " + (dx - IMAGE_MINXY_DEFAULT_OFFSET_X));
                dx -= IMAGE_MINXY_DEFAULT_OFFSET_X;
            }
            if (centerPoint.y == minY) {
                Log.e(TAG, "compute failed to find center.y, use minY : " + (dy - IMAGE_MINXY_DEFAULT_OFFSET_Y));
                dy -= IMAGE_MINXY_DEFAULT_OFFSET_Y;
            }
        }
        Log.i(TAG, "compute: minxy : (" + minX + "," + minY + "), x,y : (" + dx + "," + dy + ") tx1,tx2 : (" + mBezelInfo.right + "," + mBezelInfo.left + ") , ty1,ty2 : (" + mBezelInfo.bottom + "," + mBezelInfo.top + ")");

        gray.release();
        dst.release();

        // Two rounded millimetre offsets joined by a comma, e.g. '-3,12'.
        return dx + "," + dy;
    }

    @Override
    public void onFrameReceived(ImageFrame frame) {
        Log.d(TAG, "onFrameReceived: ");
        // Before each run, clears files in the request folder whose names start with
        // MULTICAL_ALIGN_R.
        CameraUtils.removeAllFiles(CameraUtils.buildStoragePath(ALIGN_REQUEST_FILE_PATH), ALIGN_REQUEST_FILE_NAME + "_R");
        CameraUtils.acquireDvfsDefault();
        String results = compute(frame);
        // data carries the 'dx,dy' text inside single quotes.
        postCallback(mProcessedCallback, "{format:'"+frame.getFormat()+"',data:'" +results+"'}");
    }

    @Override
    public void release() {
        // do nothing
    }


    @JavascriptInterface
    public void setChartType(final String s) {
        // Throws NumberFormatException for a non-integer string.
        mChartType = Integer.parseInt(s);
        Log.d(TAG, "Chart Type = " + mChartType);
    }

    @JavascriptInterface
    public void setCameraType(final String s) {
        mCameraType = s;
    }

    @JavascriptInterface
    public void setChartDistance(final double d) {
        mChartDistance = d;
    }

    @JavascriptInterface
    public void setDiagonalFov(final double d) {
        mDiagFov = d;
    }

    @JavascriptInterface
    public void setSaveAlignImage(final boolean b) {
        mNeedToSaveAlignImage = b;
    }

}
