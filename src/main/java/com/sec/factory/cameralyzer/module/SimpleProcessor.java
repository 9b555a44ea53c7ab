/*
 * Offers image checks on camera frames to JavaScript: barcode reading with ZXing, means over a
 * window of a 16-bit plane, a line-noise test and a corner shading ratio. Each method takes an
 * ImageFrame and works on its gray or RGB OpenCV mat, or on the raw first image plane; no state is
 * kept between calls. readBarcode copies the gray plane into a byte array and hands it to
 * decodeRegion as a luminance source. If nothing is found, it repeats on a rotated copy. The
 * line-noise test returns its ten numbers as a bracketed, comma-separated string.
 */
package com.sec.factory.cameralyzer.module;

import android.content.Context;
import android.media.Image;
import android.webkit.JavascriptInterface;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import com.sec.factory.cameralyzer.CameralyzerLog;

import java.nio.ShortBuffer;
import java.util.Collection;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfDouble;
import org.opencv.core.Rect;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class SimpleProcessor extends Module {
    private static String TAG = "CZR/ImageProcessor";

    @Override
    public void release() {
    }

    public SimpleProcessor(Context context, String moduleName) {
        super(null, null);
    }

    /**
     * Whole-frame crop; the frame size must match the gray mat, because decodeRegion checks the
     * crop against the mat's size.
     */
    public static String readBarcode(ImageFrame frame) {
        return readBarcode(frame, 0, 0, frame.getWidth(), frame.getHeight());
    }

    /**
     * Builds a new reader for each call, limited to the listed formats. It reads the y bytes as an
     * unmirrored luminance plane of width × height, cropped to [left, right) × [top, bottom).
     * Returns the decoded text, or null when no barcode is found; the reader is reset either way.
     */
    private static String decodeRegion(byte[] y, int width, int height, int left, int top, int right, int bottom) {
        MultiFormatReader reader = new MultiFormatReader();
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        Collection<BarcodeFormat> formats = EnumSet.noneOf(BarcodeFormat.class);
        formats.addAll(EnumSet.of(BarcodeFormat.QR_CODE, BarcodeFormat.PDF_417, BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, BarcodeFormat.EAN_8, BarcodeFormat.EAN_13,
                BarcodeFormat.RSS_14, BarcodeFormat.RSS_EXPANDED, BarcodeFormat.AZTEC, BarcodeFormat.CODABAR, BarcodeFormat.CODE_39, BarcodeFormat.CODE_93, BarcodeFormat.CODE_128, BarcodeFormat.DATA_MATRIX, BarcodeFormat.ITF,
                BarcodeFormat.MAXICODE, BarcodeFormat.UPC_EAN_EXTENSION));
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        reader.setHints(hints);

        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(y, width, height, left, top, right - left, bottom - top, false);
        BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(source));

        Result res = null;
        try {
            res = reader.decodeWithState(binaryBitmap);

        } catch (NotFoundException e) {
            // no barcode found in the region
        } finally {
            reader.reset();
        }

        return (res != null) ? res.getText() : null;
    }

    /**
     * Decodes from the gray plane. If that fails, it retries once on a copy rotated 90° clockwise,
     * with the crop turned with it. Both mats are released before it returns.
     */
    @JavascriptInterface
    public static String readBarcode(ImageFrame frame, int left, int top, int right, int bottom) {
        Mat mat = frame.getMatGray();
        int width = mat.width();
        int height = mat.height();
        // One byte per pixel: this assumes a single-channel 8-bit gray mat, copied whole from (0,
        // 0).
        byte[] buff = new byte[width * height];
        mat.get(0, 0, buff);

        String res = decodeRegion(buff, width, height, left, top, right, bottom);
        if (res == null) {
            // retry with rotation
            CameralyzerLog.debug(TAG, "readBarcode: null return. rotate and try again");
            Mat rotated = new Mat();
            Core.rotate(mat, rotated, Core.ROTATE_90_CLOCKWISE);
            width = rotated.width();
            height = rotated.height();
            buff = new byte[width * height];
            rotated.get(0, 0, buff);

            // (left, top, right, bottom) of the W x H frame is (H - bottom, left, H - top, right) turned
            res = decodeRegion(buff, width, height, mat.height() - bottom, left, mat.height() - top, right);
            rotated.release();
        }

        mat.release();
        return res;
    }


    @JavascriptInterface
    public double blob(ImageFrame frame) {
        return 0;
    }

    @JavascriptInterface
    public double colorShading(ImageFrame frame) {
        return 0;
    }

    @JavascriptInterface
    public double getDepthMean(ImageFrame frame, double selectX, double selectY, double selectW, double selectH) {
        // Reads plane 0 as 16-bit samples and indexes it as rows of exactly imageW samples, with
        // no separate row stride.
        Image.Plane plane = frame.getImage().getPlanes()[0];
        ShortBuffer sbuf = plane.getBuffer().asShortBuffer();
        int imageW = frame.getWidth();
        int imageH = frame.getHeight();

        // Select values below 1 are fractions of the frame; others are pixels. X and Y give the
        // window's centre. For example, on a 640-wide frame, selectW 0.1 gives (int) 64.05 = 64
        // and selectX 0.5 gives 320, so columns 288 to 351 are summed.
        int width = (int) (selectW < 1 ? selectW * imageW + 0.05 : selectW);
        int height = (int) (selectH < 1 ? selectH * imageH + 0.05 : selectH);
        int ypos = (int) (selectY < 1 ? selectY * imageH : selectY);
        int xpos = (int) (selectX < 1 ? selectX * imageW : selectX);
        xpos -= width / 2;
        ypos -= height / 2;

        // Only the low 13 bits of each sample are added.
        int mask = 0x1FFF;
        double total = 0;
        for (int y = ypos; y < ypos + height; y++) {
            for (int x = xpos; x < xpos + width; x++) {
                total += sbuf.get(y * imageW + x) & mask;
            }
        }

        // A zero-sized window gives 0.0 / 0, which is NaN.
        return total / (width * height);
    }

    @JavascriptInterface
    public double getRawMean(ImageFrame frame, double selectX, double selectY, double selectW, double selectH) {
        Image.Plane plane = frame.getImage().getPlanes()[0];

        ShortBuffer sbuf = plane.getBuffer().asShortBuffer();
        int imageW = frame.getWidth();
        int imageH = frame.getHeight();

        // Window size and position are derived as in getDepthMean.
        int w = (int) (selectW < 1 ? selectW * imageW + 0.05 : selectW);
        int h = (int) (selectH < 1 ? selectH * imageH + 0.05 : selectH);
        int cy = (int) (selectY < 1 ? selectY * imageH : selectY);
        int cx = (int) (selectX < 1 ? selectX * imageW : selectX);

        cx -= w / 2;
        cy -= h / 2;

        double total = 0;
        for (int y = cy; y < cy + h; y++) {
            for (int x = cx; x < cx + w; x++) {
               // Masking with 0xFFFF after widening to int reads the sample as unsigned 16 bits.
               total += sbuf.get(y * imageW + x) & 0xFFFF;
            }
        }

        return total / (w * h);
    }

    @JavascriptInterface
    public String lineNoisetest(ImageFrame imageFrame) {
        int windowW = 20; int windowH = 20;

        // Result slots: 0–1 hold the row index and size of the largest jump between adjacent row
        // means, and 2–3 hold the same for columns. Slots 4–7 hold left, top, right and bottom of
        // the window with the highest standard deviation, 8 holds that deviation, and 9 holds that
        // deviation over the mean deviation of all windows.
        double []resLNTest = new double[10];

        int imageW = imageFrame.getWidth();
        int imageH = imageFrame.getHeight();

        Mat matRgb = imageFrame.getMatRgb();

        Mat mat = imageFrame.getMatGray();

        matRgb.convertTo(matRgb, CvType.CV_64F);
        // This writes the gray image, as doubles, into matRgb, replacing the converted RGB data,
        // so the row and column profiles below come from gray values.
        mat.convertTo(matRgb, CvType.CV_64F);

        Mat matDiffY = new Mat();
        Mat matDiffX = new Mat();

        Mat mat_x = new Mat();
        Mat mat_y = new Mat();
        // Shrinks the image to one row and to one column (area interpolation), giving
        // per-column and per-row averages whose neighbouring differences show line noise.
        Imgproc.resize(matRgb, mat_x, new Size(imageW, 1), Imgproc.INTER_AREA);
        Imgproc.resize(matRgb, mat_y, new Size(1,imageH), Imgproc.INTER_AREA);

        // Index i in matDiffX compares columns i and i+1, and matDiffY does the same for rows; the
        // image needs at least two rows and two columns.
        Core.absdiff(mat_x.submat(new Rect(0,0, imageW-1,1)), mat_x.submat(new Rect(1,0, imageW-1,1)), matDiffX);
        Core.absdiff(mat_y.submat(new Rect(0,0, 1,imageH-1)), mat_y.submat(new Rect(0,1, 1,imageH-1)), matDiffY);

        Core.MinMaxLocResult mlResY = Core.minMaxLoc(matDiffY);
        Core.MinMaxLocResult mlResX = Core.minMaxLoc(matDiffX);

        CameralyzerLog.debug(TAG, "lntest: " + mlResY.maxVal + " " + mlResX.maxVal);

        resLNTest[0] = mlResY.maxLoc.y;
        resLNTest[1] = mlResY.maxVal;
        resLNTest[2] = mlResX.maxLoc.x;
        resLNTest[3] = mlResX.maxVal;

        MatOfDouble matSTD = new MatOfDouble();
        MatOfDouble matMean = new MatOfDouble();
        int meanIndex = 0;
        double meanSigmaSum = 0.0;
        double maxSigma = 0.0;

        // slide a half-overlapping window over the gray image and track the noisiest block
        for(int y = 0; y < (imageH/windowH)*2-1; y++) {
            for(int x = 0; x < (imageW/windowW)*2-1; x++) {
                Core.meanStdDev(mat.submat(new Rect(x*windowW/2, y*windowH/2, windowW, windowH)), matMean, matSTD);
                double sigma = matSTD.get(0,0)[0];
                meanSigmaSum += sigma;
                meanIndex++;

                // The strict comparison keeps the first window on ties. If every sigma is 0, slots
                // 4 and 5 stay 0 and slot 9 becomes 0/0 = NaN.
                if(maxSigma < sigma ){
                    resLNTest[4] = x*windowW/2;
                    resLNTest[5] = y*windowH/2;
                    maxSigma = sigma;
                }
            }
        }

        resLNTest[6] = resLNTest[4] + windowW;
        resLNTest[7] = resLNTest[5] + windowH;
        resLNTest[8] = maxSigma;
        // Multiplying by the window count turns the sum into a mean: a value of 3 means the
        // noisiest window has three times the average deviation.
        resLNTest[9] = maxSigma / meanSigmaSum * meanIndex;

        matRgb.release();
        mat.release();
        matMean.release();
        matSTD.release();
        matDiffY.release();
        matDiffX.release();
        mat_x.release();
        mat_y.release();

        // Formats the ten doubles as "[v0,v1,...,v9]" using Java's default double text.
        String results = "[" + resLNTest[0];
        for(int i = 1; i < 10; i++) results += "," + resLNTest[i];
        results += "]";
        return results;
    }

    /**
     * For each corner, divides the mean gray level of a minCorner square by that of a maxCorner
     * square in the same corner. Corners go top-left, top-right, bottom-right, bottom-left, and
     * the smallest ratio is returned. For example, minCorner 20, maxCorner 100 and a ratio of 0.8
     * mean the outermost 20×20 pixels average 80% of the 100×100 block.
     */
    @JavascriptInterface
    public double vignette(ImageFrame frame, int maxCorner, int minCorner) {
        Mat mat = frame.getMatGray();

        int imageH = frame.getHeight();
        int imageW = frame.getWidth();

        double[] vig = new double[4];
        vig[0] = Core.mean(mat.submat(new Rect(0, 0, minCorner, minCorner))).val[0] / Core.mean(mat.submat(new Rect(0, 0, maxCorner, maxCorner))).val[0];
        // Right and bottom squares start at imageW − size − 1 and imageH − size − 1, so they end
        // one pixel short of the edge. To fit, maxCorner must be at most imageW − 1 and imageH −
        // 1.
        vig[1] = Core.mean(mat.submat(new Rect(imageW - minCorner - 1, 0, minCorner, minCorner))).val[0] / Core.mean(mat.submat(new Rect(imageW - maxCorner - 1, 0, maxCorner, maxCorner))).val[0];
        vig[2] = Core.mean(mat.submat(new Rect(imageW - minCorner - 1, imageH - minCorner - 1, minCorner, minCorner))).val[0] / Core.mean(mat.submat(new Rect(imageW - maxCorner - 1, imageH - maxCorner - 1, maxCorner, maxCorner))).val[0];
        vig[3] = Core.mean(mat.submat(new Rect(0, imageH - minCorner - 1, minCorner, minCorner))).val[0] / Core.mean(mat.submat(new Rect(0, imageH - maxCorner - 1, maxCorner, maxCorner))).val[0];

        return Math.min(Math.min(vig[0], vig[1]), Math.min(vig[2], vig[3]));
    }
}
