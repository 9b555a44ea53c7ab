/*
 * Wraps one captured android.media.Image with its CaptureResult, so page JavaScript can read
 * capture metadata and get the pixels as OpenCV Mats. getMat decodes the planes once, by format,
 * into cachedMat. The gray, RGB and depth views build on that Mat, while Base64 export and saving
 * either build on it or read plane 0 directly. For YUV frames, getContiguousPlane strips row
 * padding from the Y plane first. grayMat, rgbMat and depthMat hold the latest derived results,
 * and the static depthMask is shared by all instances. setMetadata must run before any metadata
 * getter or DNG save; release closes the Image.
 */
package com.sec.factory.cameralyzer.module;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.params.Face;
import android.location.Location;
import android.media.Image;
import android.webkit.JavascriptInterface;

import app.camera.vendor.VendorCaptureKeys;

import com.sec.factory.cameralyzer.CameraUtils;
import com.sec.factory.cameralyzer.CameralyzerLog;

import java.io.File;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Base64;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.core.Scalar;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

/**
 * {@link Module} containing data about a Image
 * capture and it's metadata, and helper methods
 * to manipulate the captured Image.
 *
 */
public class ImageFrame extends Module {

    /**
     * Shared by all frames: a DEPTH16 mask with 8191 in each element, sized to the latest depth
     * frame.
     */
    static Mat depthMask;
    Image image = null;
    /**
     * Filled by the first getMat call and returned as-is afterwards.
     */
    Mat cachedMat = null;
    /**
     * Reused for JPEG, YUV and RAW frames once built; rebuilt on every call for DEPTH16.
     */
    Mat rgbMat = null;
    /**
     * Overwritten by each getMatGray call.
     */
    Mat grayMat = null;
    /**
     * Built once by applyDepthMask and never rebuilt for this frame.
     */
    Mat depthMat = null;
    String format;
    CaptureResult captureResult;
    CameraCharacteristics characteristics;
    /**
     * Last gain given to getMatGray; getMatRgb uses its own parameter instead.
     */
    float gain = 1.0f;
    private int streamType = -1;


    /**
     * Constructor. Creates a new {@link ImageFrame} namespace object
     * with an unique identifier and an associated Image object
     * containing raw capture data.
     * @param id An unique identifier, relevant for debugging multiple
     *           running instances of ImageFrame instances
     */
    public ImageFrame(String id, Image img)  {

        // No parent module is passed, and captureResult and characteristics stay null until
        // setMetadata is called.
        super(null, id);
        TAG = "CZR/Frame";
        CameralyzerLog.debug(TAG, "Frame: " + img);
        this.cachedMat = null;
        this.image = img;
    }

    @JavascriptInterface
    public int aeMode() {
        // Like the other metadata getters, this needs setMetadata first; an absent key gives null,
        // and unboxing it into the int return throws NullPointerException.
        return captureResult.get(CaptureResult.CONTROL_AE_MODE);
    }

    @JavascriptInterface
    public int aeState() {
        return captureResult.get(CaptureResult.CONTROL_AE_STATE);
    }

    @JavascriptInterface
    public int afMode() {
        return captureResult.get(CaptureResult.CONTROL_AF_MODE);
    }

    @JavascriptInterface
    public int afState() {
        return captureResult.get(CaptureResult.CONTROL_AF_STATE);
    }

    @JavascriptInterface
    public double aperture() {
        // The float aperture is widened to double, so 1.8f comes back as 1.7999999523162842.
        return captureResult.get(CaptureResult.LENS_APERTURE);
    }

    @JavascriptInterface
    public boolean awbLock() {
        return captureResult.get(CaptureResult.CONTROL_AWB_LOCK);
    }

    @JavascriptInterface
    public int awbMode() {
        return captureResult.get(CaptureResult.CONTROL_AWB_MODE);
    }

    @JavascriptInterface
    public int awbState() {
        return captureResult.get(CaptureResult.CONTROL_AWB_STATE);
    }

    /**
     * Masks getMat() rather than its argument: ANDing each 16-bit sample with 8191 keeps the low
     * 13 bits, the range part of a DEPTH16 sample, and drops the top 3 confidence bits. For
     * example, 0xE3E8 becomes 0x03E8, which is 1000. The result is cached, so later calls return
     * it unchanged.
     */
    public Mat applyDepthMask(Mat image) {

        if (depthMat != null)  {
            return depthMat;
        }

        depthMat = new Mat();
        Mat depth = getMat();

        // The mask matches depth's size and its CV_16SC1 type, which getMat uses for DEPTH16.
        Mat mask = new Mat(depth.height(), depth.width(), CvType.CV_16SC1, new Scalar(8191));
        Core.bitwise_and(depth, mask, depthMat);

        return depthMat;
    }
    @JavascriptInterface
    public int brightnessValue() {
        return captureResult.get(VendorCaptureKeys.brightnessValue);
    }
    /**
     * The bitmap is sized from the Mat's cols and rows, not from the Image, and OpenCV's Android
     * utilities copy the pixels into it.
     */
    public Bitmap toBitmap(Mat image)  {
        CameralyzerLog.debug(TAG, "convertToBitmap: ");

        Bitmap bmp = Bitmap.createBitmap(image.cols(), image.rows(), Bitmap.Config.ARGB_8888);
        org.opencv.android.Utils.matToBitmap(image, bmp);
        return bmp;
    }

    @JavascriptInterface
    public int captureHint() {
        return captureResult.get(VendorCaptureKeys.captureHint);
    }

    @JavascriptInterface
    public int captureIntent() {
        return captureResult.get(CaptureResult.CONTROL_CAPTURE_INTENT);
    }

    @JavascriptInterface
    public int controlMode() {
        return captureResult.get(CaptureResult.CONTROL_MODE);
    }

    @JavascriptInterface
    public String cropRegion_js() {
        return WebApi.toJsString(captureResult.get(CaptureResult.SCALER_CROP_REGION));
    }

    /**
     * Builds a Mat from the Image planes. YUV_420_888 is repacked into a new NV12 byte array. JPEG
     * becomes a single row of compressed bytes. Other formats are wrapped over plane 0 as
     * height×width Mats of the caller's type.
     */
    public Mat dumpToMat(Image img, int matType)  {
        CameralyzerLog.debug(TAG, "dumpToMat: E");
        Mat mat;

        if (img.getFormat() == ImageFormat.YUV_420_888) {

            int w = img.getWidth(), h = img.getHeight();

            // Y plane followed by interleaved U/V samples (NV12 layout)
            byte[] nv12Data = new byte[w * h * 3 / 2];

            // When plane 0 has row padding, this returns a compacted copy, so its rows sit back to
            // back.
            ByteBuffer buffer = getContiguousPlane(img, 0);

            // The test uses the original plane's stride. In the padded case, the row loop reads
            // the compacted copy w bytes at a time, giving the same bytes as the bulk read.
            if (img.getPlanes()[0].getRowStride() == w) {
                buffer.get(nv12Data, 0, w * h);
            } else {
                for (int row = 0; row < h; row++) {
                    buffer.get(nv12Data, row*w, w);
                }
            }
            // the plane keeps its position for saveAs, which writes from it
            ((Buffer) buffer).rewind();

            // getContiguousPlane does not compact the U and V planes, so each chroma sample is
            // found using its own plane's row and pixel stride.
            int uPixelStride = img.getPlanes()[1].getPixelStride();
            int uRowStride = img.getPlanes()[1].getRowStride();
            int vPixelStride = img.getPlanes()[2].getPixelStride();
            int vRowStride = img.getPlanes()[2].getRowStride();

            int index = w * h;
            ByteBuffer uBuffer = getContiguousPlane(img, 1);
            ByteBuffer vBuffer = getContiguousPlane(img, 2);

            // Absolute get calls leave the U/V buffer positions unchanged. For a 4×2 frame, Y
            // fills bytes 0-7, then one chroma row of two columns writes U0, V0, U1, V1 into bytes
            // 8-11, filling all 12 (4·2·3/2).
            for (int row = 0; row < h/2; row++) {
                for (int col = 0; col < w/2; col++) {
                    nv12Data[index++] = uBuffer.get(row * uRowStride + col * uPixelStride);
                    nv12Data[index++] = vBuffer.get(row * vRowStride + col * vPixelStride);
                }
            }

            // Height h + h/2 stacks the Y rows above the chroma rows, the single-channel layout
            // COLOR_YUV2BGRA_NV12 reads. A 4000×3000 frame gives a 4500×4000 Mat of 18,000,000
            // bytes.
            mat = new Mat(h + h / 2, w, CvType.CV_8UC1);
            mat.put(0, 0, nv12Data);

            return mat;
        } else {

            ByteBuffer buffer = getContiguousPlane(img, 0);
            if (img.getFormat() == ImageFormat.JPEG) {
                // Compressed bytes go into one row of buffer.remaining() columns, the form
                // Imgcodecs.imdecode accepts.
                mat = new Mat(1, buffer.remaining(), matType, buffer);
            } else {
                // The Mat shares the plane buffer's memory rather than copying it.
                mat = new Mat(img.getHeight(), img.getWidth(), matType, buffer);
            }
        }

        return mat;
    }

    @JavascriptInterface
    public int dramTestState() {
        return captureResult.get(VendorCaptureKeys.factoryDramTestState);
    }

    /**
     * Returns the Mat containing the image,
     * with one of the supported encodings for OpenCV.
     * To get a RGB or gray image, use getMatRgb or getMatGray.
     * @return the {@link Mat} containing the image untouched
     */
    public Mat getMat() {

        CameralyzerLog.debug(TAG, "getMat: ");
        // Decodes at most once per frame. The element type follows the format: signed 16-bit for
        // DEPTH16, unsigned 16-bit for RAW_SENSOR, 8-bit for JPEG and YUV. Any other format leaves
        // cachedMat null, so null is returned.
        if (this.cachedMat != null) {
            return this.cachedMat;
        }
        else if (image.getFormat() == ImageFormat.DEPTH16) {
            this.cachedMat = dumpToMat(image, CvType.CV_16SC1);
        } else if (image.getFormat() == ImageFormat.RAW_SENSOR) {
            this.cachedMat = dumpToMat(image, CvType.CV_16UC1);
        }
        else if ((image.getFormat() == ImageFormat.JPEG)  ||
                (image.getFormat() == ImageFormat.YUV_420_888)) {
            this.cachedMat = dumpToMat(image, CvType.CV_8UC1);

        }

        return this.cachedMat;
    }

    @JavascriptInterface
    public double exposureTime() {
        // SENSOR_EXPOSURE_TIME is in nanoseconds, so dividing by 1,000,000 gives milliseconds:
        // 33,333,333 ns becomes 33.333333 ms.
        return ((double)captureResult.get(CaptureResult.SENSOR_EXPOSURE_TIME)) / 1000000;
    }

    @JavascriptInterface
    public int faceDetectionMode() {
        return captureResult.get(CaptureResult.STATISTICS_FACE_DETECT_MODE);
    }

    @JavascriptInterface
    public String faces_js() {

        Face[] faces = captureResult.get(CaptureResult.STATISTICS_FACES);
        // Returning here is required, because setCharAt(0) below would throw on an empty buffer.
        if (faces.length == 0) {
            return "[]";
        }
        StringBuffer sb = new StringBuffer();

        for (Face f : faces) {
            // Each entry starts with a comma, and the first one is later replaced by '[', so two
            // faces give [{...},{...}].
            sb.append(",{");
            // Keys are written unquoted, so the output is a JavaScript object literal rather than
            // strict JSON.
            sb.append("rect:" + WebApi.toJsString(f.getBounds()) + ",");
            sb.append("id:" + f.getId() + ",");
            sb.append("leftEye:" + WebApi.toJsString(f.getLeftEyePosition()) + ",");
            sb.append("rightEye:" + WebApi.toJsString(f.getRightEyePosition()) + ",");
            sb.append("mouth:" + WebApi.toJsString(f.getMouthPosition()) + ",");
            sb.append("score:" + f.getScore());
            sb.append("}");
        }

        sb.append("]");
        sb.setCharAt(0, '[');

        return sb.toString();
    }
    @JavascriptInterface
    public int flashMode() {
        return captureResult.get(CaptureResult.FLASH_MODE);
    }

    @JavascriptInterface
    public int flashState() {
        return captureResult.get(CaptureResult.FLASH_STATE);
    }

    @JavascriptInterface
    public double focalLength() {
        return captureResult.get(CaptureResult.LENS_FOCAL_LENGTH);
    }

    @JavascriptInterface
    public double focusDistance() {
        return captureResult.get(CaptureResult.LENS_FOCUS_DISTANCE);
    }

    @JavascriptInterface
    public String fpsRange_js() {
        return WebApi.toJsString(captureResult.get(CaptureResult.CONTROL_AE_TARGET_FPS_RANGE));
    }

    @JavascriptInterface
    public double frameDuration() {
        // Also converted from nanoseconds to milliseconds.
        return ((double)captureResult.get(CaptureResult.SENSOR_FRAME_DURATION)) / 1000000;
    }

    /**
     * Goes through getContiguousPlane, so a padded YUV Y plane comes back compacted.
     */
    public ByteBuffer getPlaneBuffer(int plane) {
        return getContiguousPlane(image, plane);
    }
    @JavascriptInterface
    public String getBase64()  {
        CameralyzerLog.debug(TAG, "getBase64: ");
        byte[] byteArray = null;

        // JPEG frames are already compressed, so plane 0's bytes are encoded directly; the rewind
        // lets later reads of that buffer start again at byte 0.
        if (image.getFormat() ==  ImageFormat.JPEG) {
            ByteBuffer buffer = getPlaneBuffer(0);
            byteArray = new byte[buffer.remaining()];
            buffer.get(byteArray);
            ((Buffer) buffer).rewind();
        } else  {
            // Other formats are JPEG-encoded from getMatRgb at gain 1 first.
            MatOfByte matOfByte = new MatOfByte();
            Imgcodecs.imencode(".jpg", getMatRgb(), matOfByte);
            byteArray = matOfByte.toArray();
        }
         return Base64.getEncoder().encodeToString(byteArray);
    }
    @JavascriptInterface
    public String getFormat() {
        return format;
    }
    @JavascriptInterface
    public int getFormatInt() {
        return image.getFormat();
    }
    @JavascriptInterface
    public int getHeight() {
        return image.getHeight();
    }
    @JavascriptInterface
    public Image getImage() {
        return image;
    }
    @JavascriptInterface
    public Mat getMatDepth() {
        // Returns the masked Mat that applyDepthMask built on its first call.
        return applyDepthMask(getMat());
    }

    @JavascriptInterface
    public Mat getMatGray() {
        // Gain 1 leaves raw and depth values unscaled, so any above 255 saturate to 255.
        return getMatGray(1);
    }
    @JavascriptInterface
    public Mat getMatRgb() {
        return getMatRgb(1);
    }
    @JavascriptInterface
    public int getStreamType() {
        return streamType;
    }

    @JavascriptInterface
    public double getTimestamp() {
        // Image timestamp in nanoseconds, returned as a double.
        return image.getTimestamp();
    }
    @JavascriptInterface
    public int getWidth() {
        return image.getWidth();
    }

    /**
     * Only plane 0 of a YUV_420_888 image whose row stride differs from its width is copied, into
     * a new direct buffer of width × height bytes. Every other plane or format gets the plane's
     * own buffer, padding included. With width 4000 and stride 4032, row 1 starts at source byte
     * 4032, and 32 padding bytes per row are skipped.
     */
    public ByteBuffer getContiguousPlane(Image img, int plane) {

        Image.Plane imagePlane = img.getPlanes()[plane];
        int rowStride = imagePlane.getRowStride();
        int width = img.getWidth();
        int height = img.getHeight();

        if ((img.getFormat() == ImageFormat.YUV_420_888) &&
               (rowStride != width)) {
           if (plane ==0) {
                ByteBuffer planeBuffer = imagePlane.getBuffer();
                ByteBuffer contiguous = ByteBuffer.allocateDirect(width * height);
                ((Buffer) planeBuffer).rewind();
                byte[] planeData = new byte[width * height];
                for (int row =0; row < height; row++) {
                    // Set position to the start of the row
                    ((Buffer) planeBuffer).position(row*rowStride);
                    // Get the full row
                    planeBuffer.get(planeData, row*width,width);
                }
                // Rows are staged in a heap array and then written in one bulk put; the rewind
                // makes the copy readable from byte 0.
                contiguous.put(planeData);
                ((Buffer) contiguous).rewind();
                return contiguous;
            }
        } else {
            return imagePlane.getBuffer();
        }
        return imagePlane.getBuffer();
    }

    @JavascriptInterface
    public int iso() {
        return captureResult.get(CaptureResult.SENSOR_SENSITIVITY);
    }
    /**
     * Stores a caller-supplied label; getFormatInt reports the Image's own ImageFormat code
     * instead.
     */
    public void setFormat(String format) {
        this.format = format;
    }

    @JavascriptInterface
    public String jpegGpsLocation_js() {

        Location l = captureResult.get(CaptureResult.JPEG_GPS_LOCATION);
        // no location was set on the request, the usual case
        if (l == null) {
            return "null";
        }

        // Missing accuracy is reported as 0 and missing altitude as false.
        return  "{accuracy:" + (l.hasAccuracy() ? l.getAccuracy() : "0") + "," +
                "altitude:" + (l.hasAltitude() ? l.getAltitude() : "false") + "," +
                "longitude:" + l.getLongitude() + "," +
                "latitude:" + l.getLatitude() + "}";
    }

    @JavascriptInterface
    public int jpegOrientation() {
        return captureResult.get(CaptureResult.JPEG_ORIENTATION);
    }
    @JavascriptInterface
    public int jpegQuality() {
        // JPEG_QUALITY is a Byte; quality values 1-100 fall within its positive range, so intValue
        // returns them unchanged.
        Byte b = captureResult.get(CaptureResult.JPEG_QUALITY);
        return b.intValue();
    }

    @JavascriptInterface
    public String jpegThumbSize_js() {
        return WebApi.toJsString(captureResult.get(CaptureResult.JPEG_THUMBNAIL_SIZE));
    }
    @JavascriptInterface
    public int jpegThumbnailQuality() {
        Byte b = captureResult.get(CaptureResult.JPEG_THUMBNAIL_QUALITY);
        return b.intValue();
    }

    /**
     * Both objects are also passed to CameraUtils.saveAsDng by saveAs.
     */
    public void setMetadata(CaptureResult result, CameraCharacteristics ch) {
        CameralyzerLog.debug(TAG, "setMeta: ");
        this.characteristics = ch;
        this.captureResult = result;
    }

    @JavascriptInterface
    public String lensInfo_js() {
        return WebApi.toJsString(captureResult.get(VendorCaptureKeys.currentLensInfo));
    }
    @JavascriptInterface
    public int lensState() {
        return captureResult.get(CaptureResult.LENS_STATE);
    }

    @JavascriptInterface
    public String multiluminance_js() {

        return WebApi.toJsString(captureResult.get(VendorCaptureKeys.multiLuminances));
    }
    @JavascriptInterface
    public int ois() {
        return captureResult.get(CaptureResult.LENS_OPTICAL_STABILIZATION_MODE);
    }

    /**
     * Release the resources used by this module, you should not
     * use the this Module instance after this has been called.
     */
    @Override
    public void release() {

        // Closing the Image invalidates its plane buffers, so Mats from getMat that wrap a plane
        // must not be used afterwards. Derived Mats are not released here. With image null, later
        // calls that touch it throw NullPointerException.
        if (image !=null) {
            image.close();
            image = null;

        }
    }
    @JavascriptInterface
    public String saveAs(String fileName) {
        // The branch depends on the extension, ignoring case. A .dng from a RAW_SENSOR frame
        // writes a DNG using the stored metadata. A .jpg from a non-JPEG frame writes the 8-bit
        // gray image. Anything else, including .jpg from a JPEG frame, writes plane 0's bytes
        // unchanged. For example, "a.JPG" from a YUV frame takes the gray path.
        if ((image.getFormat() == ImageFormat.RAW_SENSOR) && (fileName.toLowerCase().endsWith(".dng"))) {
            return CameraUtils.saveAsDng(image, characteristics, captureResult, fileName);
        } else if ((fileName.toLowerCase().endsWith(".jpg")) && (image.getFormat() != ImageFormat.JPEG)) {
            fileName = CameraUtils.buildStoragePath(fileName);

            // The parent directory is everything before the last '/', and it is created when
            // absent so imwrite has somewhere to write.
            String path =  fileName.substring(0, fileName.lastIndexOf("/"));
            File storageDir = new File(path);
            if (!storageDir.isDirectory())  {
                storageDir.mkdirs();
            }
            // getMatGray() resets gain to 1; the two-argument saveAs writes at another scale.
            Imgcodecs.imwrite(fileName, getMatGray());
            return fileName;

        } else {
            return CameraUtils.saveBufferAs(getPlaneBuffer(0), CameraUtils.buildStoragePath(fileName));
        }

    }

    @JavascriptInterface
    public int sceneMode() {
        return captureResult.get(CaptureResult.CONTROL_SCENE_MODE);
    }

    @JavascriptInterface
    public double timestamp() {
        // Returned unscaled in nanoseconds, unlike exposureTime and frameDuration.
        return captureResult.get(CaptureResult.SENSOR_TIMESTAMP);
    }

    @JavascriptInterface
    public int vdis() {
        return captureResult.get(CaptureResult.CONTROL_VIDEO_STABILIZATION_MODE);
    }

    /**
     * Returns a grayscale Mat of this frame.
     * The gain scales raw and depth values when they are
     * converted to 8 bits.
     * @return a {@link Mat} containing the gray image
     */

    @JavascriptInterface
    public Mat getMatGray(float gain)  {

        CameralyzerLog.debug(TAG, "getMatGray: " + gain);
        // Stored on every call, even for JPEG and YUV frames, which ignore it.
        this.gain =  gain;
        Mat mat = getMat();

        // JPEG is decoded straight to one channel; YUV uses the Y plane alone.
        if (image.getFormat() == ImageFormat.JPEG) {
            grayMat = Imgcodecs.imdecode(mat, Imgcodecs.IMREAD_GRAYSCALE);
        } else if (image.getFormat() == ImageFormat.DEPTH16) {

            // The static mask is reused across frames while the row count matches; only rows are
            // compared, not width.
            if ((depthMask == null) || (depthMask.rows() != image.getHeight()))  {
                if (depthMask !=null)
                   depthMask.release();
                depthMask = new Mat(image.getHeight(), image.getWidth(), CvType.CV_16SC1);
                depthMask.setTo(new Scalar(8191));
            }

            grayMat = new Mat();
            // The mask is applied in place to the cached Mat, so getMat returns masked values from
            // then on.
            Core.bitwise_and(mat, depthMask, mat);
            // convertTo multiplies by gain and saturates to 0-255: a range of 1000 at gain 0.25
            // becomes 250, and 2000 becomes 255.
            mat.convertTo(grayMat, CvType.CV_8UC1, gain, 0);

        } else if (image.getFormat() == ImageFormat.RAW_SENSOR) {

            grayMat = new Mat();
            // Frames wider than 1000 pixels are demosaiced from an RG Bayer pattern to gray before
            // scaling; narrower raw frames are scaled as they are.
            if (image.getWidth() > 1000) {
                Imgproc.cvtColor(mat, grayMat, Imgproc.COLOR_BayerRG2GRAY);
                grayMat.convertTo(grayMat, CvType.CV_8UC1, gain, 0);
            } else {
                mat.convertTo(grayMat, CvType.CV_8UC1, gain, 0);
            }

        } else if (image.getFormat() == ImageFormat.YUV_420_888) {
            ByteBuffer buffer = getPlaneBuffer(0);
            // clone copies the Y plane out of the Image buffer, so this gray Mat stays valid after
            // release closes the Image.
            grayMat = (new Mat(image.getHeight(), image.getWidth(), CvType.CV_8UC1, buffer)).clone();

        }
        CameralyzerLog.debug(TAG, "getMatGray: X." + grayMat.width() + " " + grayMat.type());

        return grayMat;

    }

    /**
     * Returns a Mat containing the image,
     * converting from other encoding to color if necessary.
     * When converting from depth data, uses the parameter gain to apply scaling.
     * @return a color {@link Mat}
     */

    @JavascriptInterface
    public Mat getMatRgb(float gain)  {
        // a depth frame is converted again, for the gain asked
        if (rgbMat != null && image.getFormat() != ImageFormat.DEPTH16) {
            // Once built, rgbMat is returned for JPEG, YUV and RAW frames, so a later gain has no
            // effect on them.
            return rgbMat;
        }

        CameralyzerLog.debug(TAG, "getMatRgb: " + image.getFormat());

        // imdecode produces 3 channels in BGR order.
        if (image.getFormat() == ImageFormat.JPEG) {
            rgbMat = Imgcodecs.imdecode(getMat(), Imgcodecs.IMREAD_COLOR);
        } else if (image.getFormat() == ImageFormat.YUV_420_888) {
            rgbMat = new Mat();
            // The NV12 Mat from dumpToMat converts to 4-channel BGRA.
            Imgproc.cvtColor(getMat(), rgbMat, Imgproc.COLOR_YUV2BGRA_NV12);
        }
        else if (image.getFormat() == ImageFormat.RAW_SENSOR) {

            rgbMat = new Mat();
            // The 16-bit raw Mat is demosaiced into 3 channels of 16 bits, with no gain scaling.
            Imgproc.cvtColor(getMat(), rgbMat, Imgproc.COLOR_BayerRG2RGB);

        }  else if (image.getFormat() == ImageFormat.DEPTH16)  {


            // applyDepthMask returns its cached result, which this converts to 8 bits in grayMat.
            // Because convertToRgb returns its argument, rgbMat and grayMat end up as the same
            // single-channel Mat.
            Mat m = applyDepthMask(getMat());
            if (grayMat == null) {
                grayMat = new Mat();
            }
            m.convertTo(grayMat, CvType.CV_8UC1, gain, 0);
            rgbMat = convertToRgb(grayMat);
        }

        return rgbMat;

    }

    /**
     * Adds no channels; returns the same Mat.
     */
    public Mat convertToRgb(Mat grayMat) {
        return grayMat;
    }

    /**
     * Makes the same choice as saveAs(String); only the gray .jpg path uses the gain, narrowed to
     * float.
     */
    @JavascriptInterface
    public String saveAs(String fileName, double gain)  {

        if ((image.getFormat() == ImageFormat.RAW_SENSOR) && (fileName.toLowerCase().endsWith(".dng"))) {
            return CameraUtils.saveAsDng(image, characteristics, captureResult, fileName);
        } else if ((fileName.toLowerCase().endsWith(".jpg")) && (image.getFormat() != ImageFormat.JPEG)) {
            fileName = CameraUtils.buildStoragePath(fileName);

            String path =  fileName.substring(0, fileName.lastIndexOf("/"));
            File storageDir = new File(path);
            if (!storageDir.isDirectory())  {
                storageDir.mkdirs();
            }
            Imgcodecs.imwrite(fileName, getMatGray((float)gain));
            return fileName;

        } else {
            return CameraUtils.saveBufferAs(getPlaneBuffer(0), CameraUtils.buildStoragePath(fileName));
        }

    }

}
