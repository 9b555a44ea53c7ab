/*
 * Wraps one camera2 Image with its CaptureResult and CameraCharacteristics, and exposes capture
 * metadata and pixel data to JavaScript through @JavascriptInterface methods. Pixels go from the
 * Image planes into a raw OpenCV Mat (getMat via dumpToMat). getMatGray, getMatRgb and
 * convertDepthToInt16 then derive grayscale, colour or masked-depth Mats per image format, and
 * store them in fields. The metadata getters need setMeta to have been called; hasMeta reports
 * whether it was. closeMat frees the derived Mats, and release closes the Image and clears the
 * field, so it belongs after all pixel access.
 */
package com.sec.factory.cameralyzer.module;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.params.Face;
import android.location.Location;
import android.media.Image;
import android.webkit.JavascriptInterface;

import com.samsung.android.camera.core2.local.vendorkey.SemCaptureResult;
import com.sec.factory.cameralyzer.Log;
import com.sec.factory.cameralyzer.Utils;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Base64;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.core.Scalar;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

public class Frame extends Module {
    /**
     * Starts at -1 and is only read back by getStreamType in this class.
     */
    private int mStreamType = -1;

    /**
     * Per-frame Mat caches, all freed by closeMat. getMat reuses mDumpMat (raw plane data),
     * getMatRgb reuses mRgbMat and convertDepthToInt16 reuses mDepthMat, while getMatGray rebuilds
     * mGrayMat on every call.
     */
    Mat mDumpMat = null;
    Mat mRgbMat = null;
    Mat mGrayMat = null;
    Mat mDepthMat = null;

    Image mImage = null;
    CaptureResult mResult;
    CameraCharacteristics mCc;
    /**
     * Records the gain of the most recent getMatGray call.
     */
    float mGainGray = 1;

    /**
     * Static, so every Frame shares one mask. getMatGray rebuilds it only when its row count
     * differs from the current image height.
     */
    static Mat mDepthMask;

    String mFormat;

    /**
     * Returns its argument itself, so for DEPTH16 getMatRgb ends up holding the same Mat object as
     * mGrayMat.
     */
    public Mat getPseudoColorMap(Mat src) {
        return src;
    }

    /**
     * Only the Image is stored here; mResult and mCc stay null until setMeta.
     */
    public Frame(String className, Image image) {
        super(null, className);
        Log.d(TAG, "Frame: " + image);
        mDumpMat = null;
        mImage = image;
    }

    /**
     * Each metadata getter like this unboxes the value from mResult, so a key missing from the
     * result gives null and the unboxing throws NullPointerException.
     */
    @JavascriptInterface
    public int aeMode() {
        return mResult.get(CaptureResult.CONTROL_AE_MODE);
    }

    @JavascriptInterface
    public int aeState() {
        return mResult.get(CaptureResult.CONTROL_AE_STATE);
    }

    @JavascriptInterface
    public int afMode() {
        return mResult.get(CaptureResult.CONTROL_AF_MODE);
    }

    @JavascriptInterface
    public int afState() {
        return mResult.get(CaptureResult.CONTROL_AF_STATE);
    }

    @JavascriptInterface
    public double aperture() {
        return mResult.get(CaptureResult.LENS_APERTURE);
    }

    @JavascriptInterface
    public boolean awbLock() {
        return mResult.get(CaptureResult.CONTROL_AWB_LOCK);
    }

    @JavascriptInterface
    public int awbMode() {
        return mResult.get(CaptureResult.CONTROL_AWB_MODE);
    }

    @JavascriptInterface
    public int awbState() {
        return mResult.get(CaptureResult.CONTROL_AWB_STATE);
    }

    @JavascriptInterface
    public int brightnessValue() {
        return mResult.get(SemCaptureResult.CONTROL_BRIGHTNESS_VALUE);
    }

    @JavascriptInterface
    public int captureHint() {
        return mResult.get(SemCaptureResult.CONTROL_CAPTURE_HINT);
    }

    @JavascriptInterface
    public int captureIntent() {
        return mResult.get(CaptureResult.CONTROL_CAPTURE_INTENT);
    }

    /**
     * The fields keep their references after release, and getMat, getMatRgb and
     * convertDepthToInt16 only test for null before reusing them, so call this when the frame's
     * Mats are no longer needed.
     */
    public void closeMat() {
        if (mDumpMat != null) {
            mDumpMat.release();
        }
        if (mRgbMat != null) {
            mRgbMat.release();
        }
        if (mGrayMat != null) {
            mGrayMat.release();
        }
        if (mDepthMat != null) {
            mDepthMat.release();
        }
    }

    @JavascriptInterface
    public int controlMode() {
        return mResult.get(CaptureResult.CONTROL_MODE);
    }

    public Mat convertDepthToInt16(Mat src) {
        // Computed once per frame; later calls return this cached Mat whatever src is passed.
        if (mDepthMat != null) return mDepthMat;
        mDepthMat = new Mat();
        // src is not used; the raw DEPTH16 Mat comes from getMat, so a sample of 0x2005 ends up as
        // 5.
        Mat m = getMat();
        // keep the lower 13 bits (depth range) of each DEPTH16 sample
        Core.bitwise_and(m, new Mat(m.height(), m.width(), CvType.CV_16SC1, new Scalar(8191)), mDepthMat);
        return mDepthMat;
    }

    /**
     * OpenCV's matToBitmap takes 8-bit Mats with 1, 3 or 4 channels; the bitmap is sized cols by
     * rows to match.
     */
    public Bitmap convertToBitmap(Mat mat) {
        Log.d(TAG, "convertToBitmap: ");
        Bitmap bmp = Bitmap.createBitmap(mat.cols(), mat.rows(), Bitmap.Config.ARGB_8888);
        org.opencv.android.Utils.matToBitmap(mat, bmp);
        return bmp;
    }

    /**
     * Decodes the raw bytes of plane 0 with BitmapFactory, so it only yields an image for
     * compressed data such as JPEG; BitmapFactory returns null for bytes it cannot decode.
     */
    public Bitmap convertToBitmap() {
        Log.d(TAG, "convertToBitmap: ");

        ByteBuffer buffer = mImage.getPlanes()[0].getBuffer();
        byte bytes[] = new byte[buffer.capacity()];
        buffer.get(bytes);
        // Rewinding lets later readers of the same plane buffer start again at byte 0.
        buffer.rewind();
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, null);
    }

    @JavascriptInterface
    public String cropRegion_js() {
        return WebApi.toJsString(mResult.get(CaptureResult.SCALER_CROP_REGION));
    }

    @JavascriptInterface
    public int dramTestState() {
        return mResult.get(SemCaptureResult.CONTROL_FACTORY_DRAM_TEST_STATE);
    }

    /**
     * type is ignored for YUV_420_888, which is repacked as NV12 in an 8-bit single-channel Mat.
     * JPEG becomes a 1 x N row of encoded bytes, and other formats become a height x width Mat of
     * type over plane 0.
     */
    public Mat dumpToMat(Image image, int type) {
        Log.d(TAG, "dumpToMat: E");

        Mat mat;
        if (image.getFormat() == ImageFormat.YUV_420_888) {
            int width = image.getWidth();
            int height = image.getHeight();
            int ySize = width * height;

            byte[] data = new byte[ySize + (ySize / 2)];

            // Copy Y
            ByteBuffer yBuffer = getUnpaddedBuffer(image, 0);
            // When the stride equals the width, the plane is already packed and one bulk copy
            // works. Otherwise getUnpaddedBuffer has returned a packed copy, so reading width
            // bytes per row stays contiguous.
            if (image.getPlanes()[0].getRowStride() == width) {
                yBuffer.get(data, 0, ySize);
            } else {
                for (int row = 0; row < height; row++) {
                    yBuffer.get(data, row * width, width);
                }
            }
            // the plane keeps its position for saveAs, which writes from it
            yBuffer.rewind();

            //Copy UV
            int uRowStride = image.getPlanes()[1].getRowStride();
            // The chroma planes are not unpadded; their bytes are addressed absolutely using these
            // row and pixel strides, which leaves their positions untouched.
            int uPixelStride = image.getPlanes()[1].getPixelStride();
            int vRowStride = image.getPlanes()[2].getRowStride();
            int vPixelStride = image.getPlanes()[2].getPixelStride();

            ByteBuffer uBuffer = getUnpaddedBuffer(image, 1);
            ByteBuffer vBuffer = getUnpaddedBuffer(image, 2);

            // After the Y bytes, U and V are interleaved as one pair per 2x2 block. A 4x2 image,
            // for example, has ySize 8 and a 12-byte array, and its single chroma row writes
            // U,V,U,V at offsets 8 to 11.
            int startOffset = ySize;
            int chromaWidth = width / 2;
            for (int row = 0; row < height / 2; row++) {
                for (int col = 0; col < chromaWidth; col++) {
                    data[startOffset] = uBuffer.get(row * uRowStride + col * uPixelStride);
                    data[startOffset + 1] = vBuffer.get(row * vRowStride + col * vPixelStride);
                    startOffset += 2;
                }
            }

            // NV12 needs 1.5 times the rows; 1920x1080 gives 1620 rows of 1920 bytes, which
            // matches COLOR_YUV2BGRA_NV12 in getMatRgb.
            mat = new Mat(height + (height / 2), width, CvType.CV_8UC1);
            mat.put(0, 0, data);
        }
        else {
            ByteBuffer buffer = getUnpaddedBuffer(image, 0);
            if (image.getFormat() == ImageFormat.JPEG) {
                mat = new Mat(1, buffer.remaining(), type, buffer);
            } else {
                mat = new Mat(image.getHeight(), image.getWidth(), type, buffer);
            }
        }
        return mat;
    }

    @JavascriptInterface
    public double exposureTime() {
        // Converts the nanosecond exposure to milliseconds, so 33,333,333 ns returns 33.333333.
        return (double)mResult.get(CaptureResult.SENSOR_EXPOSURE_TIME) / 1000000;
    }

    @JavascriptInterface
    public int faceDetectionMode() {
        return mResult.get(CaptureResult.STATISTICS_FACE_DETECT_MODE);
    }

    @JavascriptInterface
    public String faces_js() {
        Face[] faces = mResult.get(CaptureResult.STATISTICS_FACES);
        // Each face is written with a leading comma, and the first comma is then swapped for '['.
        // Two faces give ",{..},{..}", which becomes "[{..},{..}]"; no faces give "[]".
        StringBuffer sb = new StringBuffer();
        for (Face face : faces) {
            sb.append(",{");
            sb.append("rect:" + WebApi.toJsString(face.getBounds()) + ",");
            sb.append("id:" + face.getId() + ",");
            sb.append("leftEye:" + WebApi.toJsString(face.getLeftEyePosition()) + ",");
            sb.append("rightEye:" + WebApi.toJsString(face.getRightEyePosition()) + ",");
            sb.append("mouth:" + WebApi.toJsString(face.getMouthPosition()) + ",");
            sb.append("score:" + face.getScore());
            sb.append("}");
        }
        if (sb.length() == 0) {
            return "[]";
        }
        sb.append("]");
        sb.setCharAt(0, '[');
        return sb.toString();
    }

    @JavascriptInterface
    public int flashMode() {
        return mResult.get(CaptureResult.FLASH_MODE);
    }

    @JavascriptInterface
    public int flashState() {
        return mResult.get(CaptureResult.FLASH_STATE);
    }

    @JavascriptInterface
    public double focalLength() {
        return mResult.get(CaptureResult.LENS_FOCAL_LENGTH);
    }

    @JavascriptInterface
    public double focusDistance() {
        return mResult.get(CaptureResult.LENS_FOCUS_DISTANCE);
    }

    @JavascriptInterface
    public String fpsRange_js() {
        return WebApi.toJsString(mResult.get(CaptureResult.CONTROL_AE_TARGET_FPS_RANGE));
    }

    @JavascriptInterface
    public double frameDuration() {
        // Converts nanoseconds to milliseconds, as exposureTime does.
        return (double) mResult.get(CaptureResult.SENSOR_FRAME_DURATION) / 1000000;
    }

    @JavascriptInterface
    public String getBase64() {
        Log.d(TAG, "getBase64: ");
        byte[] byteArray;
        // JPEG frames send their encoded bytes unchanged. Other formats are encoded to JPEG from
        // getMatRgb, which for DEPTH16 is the 8-bit gray image.
        if (mImage.getFormat() == ImageFormat.JPEG) {
            ByteBuffer bb = getUnpaddedBuffer(0);
            byteArray = new byte[bb.remaining()];
            bb.get(byteArray);
            bb.rewind();
        } else {
            MatOfByte buf = new MatOfByte();
            Imgcodecs.imencode(".jpg", getMatRgb(), buf);
            byteArray = buf.toArray();
        }
        return Base64.getEncoder().encodeToString(byteArray);
    }

    @JavascriptInterface
    public String getFormat() {
        return mFormat;
    }

    /**
     * Only stored for getFormat; it is independent of getFormatInt, which reads the Image itself.
     */
    public void setFormat(String format) { mFormat = format; }

    @JavascriptInterface
    public int getFormatInt() {
        return mImage.getFormat();
    }

    @JavascriptInterface
    public int getHeight() {
        return mImage.getHeight();
    }

    @JavascriptInterface
    public Image getImage() { return mImage; }

    /**
     * Formats outside the switch leave mDumpMat null, and null is returned.
     */
    public Mat getMat() {
        Log.d(TAG, "getMat: ");
        if (mDumpMat != null) return mDumpMat;
        switch (mImage.getFormat()) {
            case ImageFormat.JPEG:
                mDumpMat = dumpToMat(mImage, CvType.CV_8UC1);
                break;
            case ImageFormat.DEPTH16:
                mDumpMat = dumpToMat(mImage, CvType.CV_16SC1);
                break;
            case ImageFormat.RAW_SENSOR:
                mDumpMat = dumpToMat(mImage, CvType.CV_16UC1);
                break;
            case ImageFormat.YUV_420_888:
                mDumpMat = dumpToMat(mImage, CvType.CV_8UC1);
                break;
        }
        return mDumpMat;
    }

    @JavascriptInterface
    public Mat getMatDepth() {
        return convertDepthToInt16(getMat());
    }

    @JavascriptInterface
    public Mat getMatGray() {
        return getMatGray(1);
    }

    @JavascriptInterface
    public Mat getMatGray(float gain) {
        Log.d(TAG, "getMatGray: " + gain);
        mGainGray = gain;
        Mat mat = getMat();
        switch (mImage.getFormat()) {
            case ImageFormat.JPEG:
                mGrayMat = Imgcodecs.imdecode(mat, Imgcodecs.IMREAD_GRAYSCALE);
                break;
            case ImageFormat.DEPTH16:
                // Rebuilt only on a change of row count; setTo fills every sample with the 13-bit
                // depth mask.
                if (mDepthMask == null || mDepthMask.rows() != mImage.getHeight()) {
                    if (mDepthMask != null) mDepthMask.release();
                    mDepthMask = new Mat(mImage.getHeight(), mImage.getWidth(), CvType.CV_16SC1);
                    mDepthMask.setTo(new Scalar(8191));
                }
                mGrayMat = new Mat();
                // The mask is applied in place, so the cached mDumpMat returned by later getMat
                // calls holds masked depth.
                Core.bitwise_and(mat, mDepthMask, mat);
                mat.convertTo(mGrayMat, CvType.CV_8UC1, gain);
                break;
            case ImageFormat.YUV_420_888:
                ByteBuffer yBuffer = getUnpaddedBuffer(0);
                // The unpadded Y buffer puts rows exactly width bytes apart; cloning makes the
                // gray Mat independent of the Image buffer.
                mGrayMat = new Mat(mImage.getHeight(), mImage.getWidth(), CvType.CV_8UC1, yBuffer).clone();
                break;
            case ImageFormat.RAW_SENSOR:
                mGrayMat = new Mat();
                // Wider frames are demosaiced from an RG Bayer pattern before scaling; narrower
                // ones are only scaled, so raw 600 with gain 0.25 becomes 150.
                if (mImage.getWidth() > 1000) {
                    Imgproc.cvtColor(mat, mGrayMat, Imgproc.COLOR_BayerRG2GRAY);
                    mGrayMat.convertTo(mGrayMat, CvType.CV_8UC1, gain);
                } else {
                    mat.convertTo(mGrayMat, CvType.CV_8UC1, gain);
                }
                break;
        }
        Log.d(TAG, "getMatGray: X." + mGrayMat.width() + " " + mGrayMat.type());
        return mGrayMat;
    }

    @JavascriptInterface
    public Mat getMatRgb() {
        return getMatRgb(1);
    }

    /**
     * The first result is cached, so gain only affects the first call for a frame.
     */
    @JavascriptInterface
    public Mat getMatRgb(float gain) {
        if (mRgbMat != null) return mRgbMat;
        Log.d(TAG, "getMatRgb: " + mImage.getFormat());
        switch (mImage.getFormat()) {
            case ImageFormat.JPEG:
                mRgbMat = Imgcodecs.imdecode(getMat(), Imgcodecs.IMREAD_COLOR);
                break;
            case ImageFormat.DEPTH16:
                if (mGrayMat == null) mGrayMat = new Mat();
                // Also overwrites mGrayMat with the scaled 8-bit depth, which getPseudoColorMap
                // then returns as the colour result.
                convertDepthToInt16(getMat()).convertTo(mGrayMat, CvType.CV_8UC1, gain);
                mRgbMat = getPseudoColorMap(mGrayMat);
                break;
            case ImageFormat.YUV_420_888:
                mRgbMat = new Mat();
                // Gives a 4-channel BGRA Mat from the NV12 layout built by dumpToMat.
                Imgproc.cvtColor(getMat(), mRgbMat, Imgproc.COLOR_YUV2BGRA_NV12);
                break;
            case ImageFormat.RAW_SENSOR:
                mRgbMat = new Mat();
                // cvtColor keeps the 16-bit depth of the RAW_SENSOR data, so the result is 16-bit
                // with 3 channels.
                Imgproc.cvtColor(getMat(), mRgbMat, Imgproc.COLOR_BayerRG2RGB);
                break;
        }
        return mRgbMat;
    }

    @JavascriptInterface
    public int getStreamType() {
        return mStreamType;
    }

    @JavascriptInterface
    public double getTimestamp() {
        return mImage.getTimestamp();
    }

    public ByteBuffer getUnpaddedBuffer(int plane) {
        return getUnpaddedBuffer(mImage, plane);
    }

    /**
     * Only a padded YUV_420_888 luma plane is copied. Every other case returns the plane's own
     * buffer, whose row stride may exceed the width.
     */
    public ByteBuffer getUnpaddedBuffer(Image image, int plane) {
        final Image.Plane p = image.getPlanes()[plane];

        int stride = p.getRowStride();
        int width = image.getWidth();
        int height = image.getHeight();
        int format = image.getFormat();

        // strip the row padding of the YUV luma plane
        if (format == ImageFormat.YUV_420_888 && stride != width && plane == 0) {
            ByteBuffer src = p.getBuffer();
            int size = width * height;
            ByteBuffer unpaddedBuffer = ByteBuffer.allocateDirect(size);
            src.rewind();
            byte[] planeData = new byte[size];
            for (int i = 0; i < height; i++) {
                src.position(i * stride);
                src.get(planeData, i * width, width);
            }
            unpaddedBuffer.put(planeData);
            unpaddedBuffer.rewind();
            return unpaddedBuffer;
        }
        return p.getBuffer();
    }

    @JavascriptInterface
    public int getWidth() {
        return mImage.getWidth();
    }

    /**
     * True once setMeta has received a non-null result; use it before calling the metadata
     * getters.
     */
    public boolean hasMeta() { return mResult != null; }

    @JavascriptInterface
    public int iso() {
        return mResult.get(CaptureResult.SENSOR_SENSITIVITY);
    }

    @JavascriptInterface
    public String jpegGpsLocation_js() {
        // Returns the JavaScript text "null" when no location is present. A missing accuracy is
        // written as 0 and a missing altitude as false.
        Location location = mResult.get(CaptureResult.JPEG_GPS_LOCATION);
        if (location == null) return "null";
        return "{accuracy:" + (location.hasAccuracy() ? location.getAccuracy() : "0") +
                ",altitude:" + (location.hasAltitude() ? location.getAltitude() : "false") +
                ",longitude:" + location.getLongitude() +
                ",latitude:" + location.getLatitude() + "}";
    }

    @JavascriptInterface
    public int jpegOrientation() {
        return mResult.get(CaptureResult.JPEG_ORIENTATION);
    }

    @JavascriptInterface
    public int jpegQuality() {
        // JPEG quality is stored as a Byte, so it is cast to return an int.
        return (int) mResult.get(CaptureResult.JPEG_QUALITY);
    }

    @JavascriptInterface
    public String jpegThumbSize_js() {
        return WebApi.toJsString(mResult.get(CaptureResult.JPEG_THUMBNAIL_SIZE));
    }

    @JavascriptInterface
    public int jpegThumbnailQuality() {
        return (int) mResult.get(CaptureResult.JPEG_THUMBNAIL_QUALITY);
    }

    @JavascriptInterface
    public String lensInfo_js() {
        return WebApi.toJsString(mResult.get(SemCaptureResult.LENS_INFO_CURRENT_INFO));
    }

    @JavascriptInterface
    public int lensState() {
        return mResult.get(CaptureResult.LENS_STATE);
    }

    @JavascriptInterface
    public String multiluminance_js() {
        return WebApi.toJsString(mResult.get(SemCaptureResult.SENSOR_MULTILUMINANCES));
    }

    @JavascriptInterface
    public int ois() {
        return mResult.get(CaptureResult.LENS_OPTICAL_STABILIZATION_MODE);
    }

    @Override
    public void release() {
        if (mImage != null) {
            mImage.close();
            mImage = null;
        }
    }

    @JavascriptInterface
    public String saveAs(String filename) {
        if (mImage.getFormat() == ImageFormat.RAW_SENSOR && filename.toLowerCase().endsWith(".dng")) {
            return Utils.saveAsDng(mImage, mCc, mResult, filename);
        } else if (filename.toLowerCase().endsWith(".jpg") && mImage.getFormat() != ImageFormat.JPEG) {
            filename = Utils.getFormattedFilename(filename);
            // The directory is everything before the last '/' in the formatted name, so that name
            // must contain a slash.
            String dirname = filename.substring(0, filename.lastIndexOf("/"));
            File dir = new File(dirname);
            if (!dir.isDirectory()) dir.mkdirs();
            Imgcodecs.imwrite(filename, getMatGray());
            return filename;
        } else {
            return Utils.saveAs(getUnpaddedBuffer(0), Utils.getFormattedFilename(filename));
        }
    }

    @JavascriptInterface
    public String saveAs(String filename, double gain) {
        if (mImage.getFormat() == ImageFormat.RAW_SENSOR && filename.toLowerCase().endsWith(".dng")) {
            return Utils.saveAsDng(mImage, mCc, mResult, filename);
        } else if (filename.toLowerCase().endsWith(".jpg") && mImage.getFormat() != ImageFormat.JPEG) {
            filename = Utils.getFormattedFilename(filename);
            String dirname = filename.substring(0, filename.lastIndexOf("/"));
            File dir = new File(dirname);
            if (!dir.isDirectory()) dir.mkdirs();
            Imgcodecs.imwrite(filename, getMatGray((float)gain));
            return filename;
        } else {
            return Utils.saveAs(getUnpaddedBuffer(0), Utils.getFormattedFilename(filename));
        }
    }

    @JavascriptInterface
    public int sceneMode() {
        return mResult.get(CaptureResult.CONTROL_SCENE_MODE);
    }

    /**
     * Must come before any metadata getter and before a DNG save, both of which read these fields.
     */
    public void setMeta(CaptureResult result, CameraCharacteristics cc) {
        Log.d(TAG, "setMeta: ");
        mCc = cc;
        mResult = result;
    }

    @JavascriptInterface
    public double timestamp() {
        // Returns the sensor timestamp from the capture result in nanoseconds, whereas
        // getTimestamp reads the Image's own timestamp.
        return mResult.get(CaptureResult.SENSOR_TIMESTAMP);
    }

    @JavascriptInterface
    public int vdis() {
        return mResult.get(CaptureResult.CONTROL_VIDEO_STABILIZATION_MODE);
    }
}
