/*
 * Static helpers for a camera test app: they turn camera2 Image frames into OpenCV Mats or packed
 * YUV byte arrays, convert values to and from text, write frames, bitmaps and raw bytes to files,
 * and raise CPU limits through SemDvfsManager. The only shared state is the pair of DVFS handles
 * and the values picked for them. getDvfsCPUInfo must run before acquireDvfs has any effect, and
 * releaseDvfs clears both so the next getDvfsCPUInfo builds them again. Most savers build their
 * paths through getFormattedFilename, and convertToString writes the comma- and space-separated
 * forms that convertStringTo parses back.
 */
package com.sec.factory.cameralyzer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.DngCreator;
import android.hardware.camera2.params.Face;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.os.Build;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Range;
import android.util.Size;

import com.samsung.android.camera.core2.local.vendorkey.SemCameraCharacteristics;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureResult;
import com.samsung.android.os.SemDvfsManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.stream.IntStream;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

/**
 * Every member is static, so the DVFS fields below are shared by all callers in the process rather
 * than held per object.
 */
public class Utils {

    private static final String TAG = "CZR/Utils";
    /**
     * Default hold time for acquireDvfs(), 10 * 1000 = 10000 ms.
     */
    public static final int CPU_BOOST_TIME_IN_MILLISECONDS = 10 * 1000;
    /**
     * Null until getDvfsCPUInfo creates it, and null again after releaseDvfs.
     */
    private static SemDvfsManager mDvfsFreqManager;
    /**
     * Created with the TEMP_CORE_NUM_MIN name; it follows the same null lifecycle as
     * mDvfsFreqManager.
     */
    private static SemDvfsManager mDvfsCoreManager;
    /**
     * Values taken from entry 0 of each manager's supported table. They stay 0 when the table is
     * null or empty and are set back to 0 by releaseDvfs, and a value of 0 makes acquireDvfs skip
     * that manager.
     */
    private static int mSupportedCPUCore;
    private static int mSupportedCPUFrequency;

    /**
     * Boosts for CPU_BOOST_TIME_IN_MILLISECONDS.
     */
    public static void acquireDvfs() {
        acquireDvfs(CPU_BOOST_TIME_IN_MILLISECONDS);
    }

    /**
     * Each manager is set and acquired only if it exists and its chosen value is positive, so
     * calling this before getDvfsCPUInfo, or after releaseDvfs, only logs. On each manager
     * setDvfsValue is called before acquire, and durationMs goes straight to acquire.
     */
    public static void acquireDvfs(int durationMs) {
        Log.i(TAG, "acquireDvfs");

        if (mDvfsFreqManager != null && mSupportedCPUFrequency > 0) {
            mDvfsFreqManager.setDvfsValue(mSupportedCPUFrequency);
            Log.e(TAG, "acquireDvfs: DvfsFreqManager set CPU Frequency "+mSupportedCPUFrequency);
            mDvfsFreqManager.acquire(durationMs);
            Log.e(TAG, "acquireDvfs: DvfsFreqManager acquire "+durationMs+"ms");
        }

        if (mDvfsCoreManager != null && mSupportedCPUCore > 0) {
            mDvfsCoreManager.setDvfsValue(mSupportedCPUCore);
            Log.e(TAG, "acquireDvfs: DvfsCoreManager set CPU Core "+mSupportedCPUCore);
            mDvfsCoreManager.acquire(durationMs);
            Log.e(TAG, "acquireDvfs: DvfsCoreManager acquire "+ durationMs+"ms");
        }
    }

    /**
     * Returns upper-case hex with two characters per byte, or null for null input; an empty array
     * gives an empty string. For each nibble n, n / 10 * 7 adds 7 only when n is 10 or more, which
     * skips the ASCII gap between '9' and 'A': for 0xAB, 10 + 7 + 0x30 = 0x41 'A' and 11 + 7 +
     * 0x30 = 0x42 'B'.
     */
    public static String byteToHexString(byte[] input) {
        String output = null;

        if (input != null) {
            char[] buf = new char[input.length * 2];
            for (int i = 0; i < input.length; i++) {
                // Masking turns a negative byte such as -1 into 255, so v is always 0 to 255.
                int v = input[i] & 0xFF;
                int v1 = v / 16 + v / 16 / 10 * 7;
                buf[2 * i] = (char) (v1 + 0x30);
                int v2 = v % 16 + v % 16 / 10 * 7;
                buf[2 * i + 1] = (char) (v2 + 0x30);
            }
            output = new String(buf);
        }
        return output;
    }

    /**
     * Reads the first four bytes as a little-endian int: {0x01, 0x02, 0x03, 0x04} gives
     * 0x04030201. The array needs at least four bytes or indexing throws. The masks stop sign
     * extension, and a last byte of 0x80 or more gives a negative result.
     */
    public static int convertErrorToInt(byte[] makerNote) {
        int convertedErrorCode = 0;
        convertedErrorCode |= (makerNote[3] & 0xFF) << 24;
        convertedErrorCode |= (makerNote[2] & 0xFF) << 16;
        convertedErrorCode |= (makerNote[1] & 0xFF) << 8;
        convertedErrorCode |= (makerNote[0] & 0xFF) << 0;
        return convertedErrorCode;
    }

    public static Mat convertImageToMatGray(Image image)  {
        // Y plane only, as an 8-bit grayscale Mat
        ByteBuffer Y = image.getPlanes()[0].getBuffer();
        return new Mat(image.getHeight(), image.getWidth(), CvType.CV_8UC1, Y);
    }

    /**
     * Builds width * height luma bytes followed by width * height / 2 interleaved chroma bytes,
     * one pair per 2x2 block, and puts them in a single-channel Mat with height * 1.5 rows. For
     * 640x480 that is 307200 + 153600 = 460800 bytes in a 720-row, 640-column Mat. Images in any
     * format other than YUV_420_888 give null.
     */
    public static Mat convertImageToMatNv21(Image image)  {
        int width = image.getWidth();
        int height = image.getHeight();
        if (image.getFormat() == ImageFormat.YUV_420_888) {
            byte[] yuvBytes = new byte[width * height * 3 / 2];

            ByteBuffer yBuffer = image.getPlanes()[0].getBuffer();
            int yRowStride = image.getPlanes()[0].getRowStride();
            // When rows carry no padding the whole plane is copied in one bulk get.
            if (yRowStride == width) {
                yBuffer.get(yuvBytes, 0, width * height);
            } else {
                int i = 0;
                for (i = 0; i < height; i++) {
                    // Each row is read from i * rowStride, skipping the padding, and packed at
                    // i * width.
                    yBuffer.position(i * yRowStride);
                    yBuffer.get(yuvBytes, i * width, width);
                }
            }

            int uRowStride = image.getPlanes()[1].getRowStride();
            int offset = width * height;
            int uPixelStride = image.getPlanes()[1].getPixelStride();
            int vRowStride = image.getPlanes()[2].getRowStride();
            int vPixelStride = image.getPlanes()[2].getPixelStride();

            ByteBuffer uBuffer = image.getPlanes()[1].getBuffer();
            ByteBuffer vBuffer = image.getPlanes()[2].getBuffer();

            // Chroma is at half resolution in both directions, so chroma row i covers pixel rows
            // 2i and 2i+1. Indexing by row stride and pixel stride reads both planar and
            // interleaved chroma layouts, and each pair is written with the plane 1 byte first,
            // then the plane 2 byte. Absolute get calls leave the buffer positions untouched.
            for (int i = 0; i < height / 2; i++) {
                for (int j = 0; j < width / 2; j++) {
                    yuvBytes[offset++] = uBuffer.get(i * uRowStride + j * uPixelStride);
                    yuvBytes[offset++] = vBuffer.get(i * vRowStride + j * vPixelStride);
                }
            }
            // The extra height / 2 rows hold the chroma bytes, the layout that Imgproc's NV21
            // conversion reads.
            Mat m =  new Mat(height + (height / 2), width, CvType.CV_8UC1);
            m.put(0, 0, yuvBytes);
            return m;
        }
        return null;
    }

    /**
     * Goes through the packed bytes, then releases the intermediate Mat's native memory. Releasing
     * the returned three-channel Mat is left to the caller.
     */
    public static Mat convertImageToMatRgb(Image image)  {
        Mat m1 = convertImageToMatNv21(image);
        Mat m2 = convertMatNv21ToMatRgb(m1, image.getWidth(), image.getHeight());
        m1.release();
        return m2;
    }

    /**
     * m is the single-channel Mat with height * 1.5 rows from convertImageToMatNv21, and width and
     * height are the image size, not the Mat size.
     */
    public static Mat convertMatNv21ToMatRgb(Mat m, int width, int height) {
        Mat mat = new Mat(height, width, CvType.CV_8UC3);
        Imgproc.cvtColor(m, mat, Imgproc.COLOR_YUV2RGB_NV21);
        return mat;
    }

    public static Mat convertMatNv21ToMatYuv(Mat m) {
        Mat mat = new Mat(m.height(), m.width(), CvType.CV_8UC3);
        Imgproc.cvtColor(m, mat, Imgproc.COLOR_YUV2RGB_NV21);
        return mat;
    }

    /**
     * Luma uses the 0.299/0.587/0.114 weights, and the chroma values are scaled differences from
     * it, signed and with no 128 offset. Casting truncates toward zero: pure red (255, 0, 0) gives
     * Y = (int) 76.245 = 76, U = (int) (0.565 * -76) = -42 and V = (int) (0.713 * 179) = 127.
     */
    public static int[] convertRgbToYuv(byte r, byte g, byte b) {
        int[] values = new int[3];
        // The masks read the bytes as 0 to 255 rather than -128 to 127.
        values[0] = (int) (0.299 * (r & 0xFF) + 0.587 * (g & 0xFF) + 0.114 * (b & 0xFF));
        values[1] = (int) (0.565 * (((b & 0xFF) - values[0])));
        values[2] = (int) (0.713 * (((r & 0xFF) - values[0])));
        return values;
    }

    /**
     * Same formulas without truncation, so inputs are used at whatever scale the caller gives.
     */
    public static float[] convertRgbToYuv(float r, float g, float b) {
        float[] values = new float[3];
        values[0] = 0.299f * r + 0.587f * g + 0.114f * b;
        values[1] = 0.565f * (b - values[0]);
        values[2] = 0.713f * (r - values[0]);
        return values;
    }

    @SuppressWarnings("unchecked")
    public static <T> T convertStringTo(String string, Class<T> type)  {
        T ret = null;

        if(string != null && !string.isEmpty())
        {
            if(type.equals(float[].class))
            {
                String[] floats = string.split(",");
                float mlist[] = new float[floats.length];

                for(int i = 0 ; i<floats.length; i++)
                {
                    mlist[i] = Float.parseFloat(floats[i]);
                }

                return type.cast(mlist);
            }
            else if(type.equals(Integer.TYPE)) {
                // new Integer accepts only decimal integer text, so "1.0" throws
                // NumberFormatException.
                return (T) new Integer(string);
            }
            else if(type.equals(Boolean.TYPE)) {
                Boolean mbool = false;

                // Only "true", "t" and "1", in any case, parse as true; every other text gives
                // false.
                if(string.toLowerCase().equals("true")
                        || string.toLowerCase().equals("t")
                        || string.toLowerCase().equals("1"))
                {
                    mbool = true;
                }
                return (T) new Boolean(mbool);
            }
            else if(type.equals(Long.TYPE)) {
                return (T) new Long(string);
            }
            else if(type.equals(Float.TYPE)) {
                return (T) new Float(string);
            }
            else if(type.equals(int[].class)) {
                String[] values = string.split(",");
                int mlist[] = new int[values.length];
                for(int i = 0 ; i<values.length; i++)
                {
                    mlist[i] = Integer.parseInt(values[i]);
                }
                return type.cast(mlist);
            }
            else if(type.equals(android.util.Size.class))
            {
                // Width and height must be separated by a single space; a doubled space leaves an
                // empty field that fails to parse.
                String[] values = string.split(" ");
                return type.cast(new android.util.Size(Integer.parseInt(values[0]), Integer.parseInt(values[1])));
            }
            else if(type.equals(android.graphics.Rect.class))
            {
                String[] values = string.split(" ");

                return type.cast(new Rect(Integer.parseInt(values[0]), Integer.parseInt(values[1]), Integer.parseInt(values[2]), Integer.parseInt(values[3])));
            }
            else if(type.equals(Range.class))
            {
                String[] values = string.split(" ");
                // Both bounds are parsed as Integer, so the result is a Range of Integer whatever
                // bound type the caller expects.
                return type.cast(new Range<>(Integer.parseInt(values[0]), Integer.parseInt(values[1])));
            }
        }

        return ret;
    }

    /**
     * Turns pairs of hex digits into bytes, with the first digit as the high nibble: "0aFF" gives
     * {0x0A, (byte) 0xFF}. Upper and lower case both parse. Text of odd length makes the last
     * charAt(i + 1) throw StringIndexOutOfBoundsException, and a non-hex character gives digit -1,
     * which is added in as it is.
     */
    public static byte[] convertStringToByteArray(String s) {
        if (TextUtils.isEmpty(s)) {
            Log.e(TAG, "convertStringToByteArray got null string ");
            return null;
        }
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * Arrays become comma-separated entries, with the fields of each Size, Rect, Face bounds or
     * Range entry separated by spaces. A single Size, SizeF, Rect or Range is returned directly as
     * its space-separated fields. Every other branch prefixes each entry with a comma that the
     * last line strips, so int[]{1, 2, 3} builds ",1,2,3" and returns "1,2,3". Null and empty
     * arrays both give "".
     */
    public static <T> String convertToString(T t)  {
        String string = "";

        if(t == null)
        {
            return "";
        }

        // Matching uses exact classes through getClass, so subclasses and boxed arrays such as
        // Integer[] fall through to toString.
        if(t.getClass().equals(float[].class))
        {
            float[] list = (float[]) t;
            for(float v : list)
            {
                string  += "," + v;
            }
        }
        else if(t.getClass().equals(int[].class))
        {
            int[] list = (int[]) t;
            for(int v : list)
            {
                string  += "," + v;
            }
        }
        else if(t.getClass().equals(android.util.Size[].class))
        {
            android.util.Size[] list = (android.util.Size[]) t;
            for(android.util.Size s : list)
            {
                string  += "," + s.getWidth() + " " + s.getHeight();
            }
        }
        else if(t.getClass().equals(Face[].class))
        {
            Face[] list = (Face[]) t;
            for(Face v : list)
            {
                Rect rect = v.getBounds();
                string  += "," + rect.left + " " + rect.top + " " + rect.right + " " + rect.bottom;
            }
        }
        else if(t.getClass().equals(Rect[].class))
        {
            Rect[] list = (Rect[]) t;
            for(Rect v : list)
            {
                string  += "," + v.left + " " + v.top + " " + v.right + " " + v.bottom;
            }
        }
        else if(t.getClass().equals(Range[].class))
        {
            Range[] list = (Range[]) t;
            for(Range v : list)
            {
                string  += "," + v.getLower() + " " + v.getUpper();
            }
        }
        else if(t.getClass().equals(android.util.Size.class))
        {
            android.util.Size v = (android.util.Size) t;
            return v.getWidth() + " " + v.getHeight();
        }
        else if(t.getClass().equals(android.util.SizeF.class))
        {
            android.util.SizeF v = (android.util.SizeF) t;
            return v.getWidth() + " " + v.getHeight();
        }
        else if(t.getClass().equals(android.hardware.camera2.params.Face.class))
        {
            android.hardware.camera2.params.Face v = (android.hardware.camera2.params.Face) t;
            Rect bounds = v.getBounds();
            string += "," + bounds.left + " " + bounds.top + " " + bounds.right + " " + bounds.bottom;
        }
        else if(t.getClass().equals(android.graphics.Rect.class))
        {
            android.graphics.Rect v = (android.graphics.Rect) t;
            return v.left + " " + v.top + " " + v.right + " " + v.bottom;
        }
        else if(t.getClass().equals(Range.class))
        {
            Range v = (Range) t;
            return v.getLower() + " " + v.getUpper();
        }
        else
        {
            string += "," + t.toString();
        }


        // Strips the leading comma; when nothing was appended the empty string is returned
        // unchanged.
        return string.length() > 0 ? string.substring(1) : string;
    }

    /**
     * Creates each manager once and keeps entry 0 of its supported table as the value acquireDvfs
     * later sets. A manager that already exists is left alone, so repeated calls do not refresh
     * its value; only after releaseDvfs are the tables read again. When a table is null or empty
     * the manager is still kept, but its value stays 0 and acquireDvfs skips it.
     */
    public static void getDvfsCPUInfo(Context context) {
        if (mDvfsFreqManager == null) {
            mDvfsFreqManager = SemDvfsManager.createInstance(context, "TEMP_CPU_FREQ_MIN",
                    12);
            int[] supportedCPUFreqTable = mDvfsFreqManager.getSupportedFrequency();
            if (supportedCPUFreqTable != null && supportedCPUFreqTable.length > 0) {
                mSupportedCPUFrequency = supportedCPUFreqTable[0];
                Log.i(TAG, "getDvfsCPUInfo supportedCPUFreqTable is : " + supportedCPUFreqTable[0]);
            } else {
                Log.e(TAG, "getDvfsCPUInfo supportedCPUFreqTable is null");
            }
        }

        if (mDvfsCoreManager == null) {
            mDvfsCoreManager = SemDvfsManager.createInstance(context, "TEMP_CORE_NUM_MIN",
                    14);
            // The core manager's table is also read with getSupportedFrequency.
            int[] supportedCPUCoreTable = mDvfsCoreManager.getSupportedFrequency();
            if (supportedCPUCoreTable != null && supportedCPUCoreTable.length > 0) {
                mSupportedCPUCore = supportedCPUCoreTable[0];
                Log.i(TAG, "getDvfsCPUInfo supportedCPUCoreTable is : " + supportedCPUCoreTable[0]);
            } else {
                Log.e(TAG, "getDvfsCPUInfo supportedCPUCoreTable is null");
            }
        }
    }

    /**
     * Prefixes the external storage root, inserting a slash only when the name lacks a leading
     * one, and replaces each %T with the compact getTimeString2 stamp: "cam/%T.jpg" becomes root +
     * "/cam/" + stamp + ".jpg". A null filename throws at startsWith.
     */
    public static String getFormattedFilename(String filename) {
        return Environment.getExternalStorageDirectory().toString()
                + (filename.startsWith("/") ? "": "/")
                + filename.replace("%T", getTimeString2());
    }

    /**
     * Unlike getFormattedFilename, %F here takes the compact stamp and %T the readable one with
     * milliseconds. %C becomes "MAIN" when the capture hint is 100 and "SUB" for any other value,
     * and stays in the text when the result or the hint is null. The two stamps come from separate
     * clock reads.
     */
    public static String getFormattedString(String str, CaptureResult result)  {
        String ret = str.replace("%F", getTimeString2())
                        .replace("%T", getTimeString());

        if(result != null && result.get(SemCaptureResult.CONTROL_CAPTURE_HINT) != null) {
            ret = ret.replace("%C", result.get(SemCaptureResult.CONTROL_CAPTURE_HINT) == 100 ? "MAIN" : "SUB");
        }

        return ret;
    }

    /**
     * Collects high-resolution sizes first, when the camera lists the burst capture capability or
     * value 6 among its CONTROL_AVAILABLE_FEATURES, then appends the regular output sizes for the
     * format. When neither list has an entry it returns null, not an empty array, so callers must
     * check for null.
     */
    public static Size[] getOutputSizesAndHighResSizesForFormat(@NonNull CameraCharacteristics characteristics, final int format) {
        List<Size> out = new ArrayList<>();
        if (IntStream.of(characteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES)).anyMatch(x -> x == CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BURST_CAPTURE) ||
                IntStream.of(characteristics.get(SemCameraCharacteristics.CONTROL_AVAILABLE_FEATURES)).anyMatch(x -> x == 6)) {
            StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

            if (map != null) {
                Size[] result = map.getHighResolutionOutputSizes(format);
                if(result != null) {
                    out.addAll(Arrays.asList(result));
                    Log.d(TAG, "getOutputSizesAndHighResSizesForFormat finds " + result.length);
                } else {
                    Log.i(TAG, "getOutputSizesAndHighResSizesForFormat no highResolutionOutputSize for format " + format);
                }
            }
        }

        // The regular sizes are added whether or not high-resolution sizes were found.
        Size[] result = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP).getOutputSizes(format);
        if(result != null) {
            out.addAll(Arrays.asList(result));
        } else {
            Log.e(TAG, "getOutputSizesAndHighResSizesForFormat no outputSizes for format " + format);
        }

        return out.size() > 0 ? out.toArray(new Size[out.size()]) : null;
    }

    /**
     * Readable stamp with milliseconds, used for %T in getFormattedString. A new formatter is
     * built on each call.
     */
    public static String getTimeString()  {
        SimpleDateFormat dateFormat = new SimpleDateFormat("YYYY-MM-dd HH:mm:ss.SSS");
        Calendar calendar = Calendar.getInstance();
        Date date = calendar.getTime();
        return dateFormat.format(date);
    }

    /**
     * Fourteen digits with no separators, from year to second. Two calls within the same second
     * give the same stamp, so names built only from %T can collide.
     */
    public static String getTimeString2()  {
        SimpleDateFormat dateFormat = new SimpleDateFormat("YYYYMMddHHmmss");
        Calendar calendar = Calendar.getInstance();
        Date date = calendar.getTime();
        return dateFormat.format(date);
    }

    /**
     * Accepts anything Float.parseFloat accepts, including "1e3", "NaN", "Infinity" and a trailing
     * "f". Only NumberFormatException is caught, so a null argument throws NullPointerException
     * out of this method.
     */
    public static boolean isNum(String str) {
        boolean isNum = true;
        try {
            Float.parseFloat(str);
        } catch (NumberFormatException e) {
            isNum = false;
        }
        return isNum;
    }

    /**
     * Loads native-lib on arm64 ABIs and when the ABI string is empty; on every other ABI nothing
     * is loaded.
     */
    public static void loadJniLibrary() {
        if (!TextUtils.isEmpty(Build.CPU_ABI) && Build.CPU_ABI.startsWith("arm64")) {
            System.loadLibrary("native-lib");
        } else if (TextUtils.isEmpty(Build.CPU_ABI)) {
            // Let's try to load only in case when device which doesn't support getting its CPU ABI
            Log.i(TAG, "loadJniLibrary failed to get Build.CPU_ABI, default behavior");
            System.loadLibrary("native-lib");
        } else {
            Log.i(TAG, "loadJniLibrary does not load native-lib");
        }
    }

    /**
     * Reads until read reports no bytes, then decodes the whole content as UTF-8 at once, so a
     * multi-byte character split across two reads still decodes. The stream is left open for the
     * caller to close.
     */
    public static String loadTextFile(InputStream in) throws IOException {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        // available() may be 0 before any byte has arrived, so the buffer has a floor.
        byte[] temp = new byte[Math.max(in.available(), 1024)];
        while (true) {
            int bytesRead = in.read(temp);
            // read returns -1 at end of stream; 0 does not occur here because temp is never empty.
            if (bytesRead <= 0) {
                break;
            }
            bout.write(temp, 0, bytesRead);
        }
        return new String(bout.toByteArray(), "UTF8");
    }

    /**
     * Returns null when no WebApp instance exists; otherwise it returns whatever readPref gives
     * for the key.
     */
    public static String readWebAppPreference(String key) {
        String value = null;
        if (WebApp.getInstance() == null) {
            Log.e(TAG, "readWebAppPreference instance of WebApp is not exists");
        } else {
            value = WebApp.getInstance().readPref(key);
        }
        return value;
    }

    /**
     * Zeroes each value, then releases and drops each manager, so acquireDvfs does nothing until
     * getDvfsCPUInfo runs again. When neither manager exists it only logs.
     */
    public static void releaseDvfs() {
        Log.i(TAG, "releaseDvfs");

        if (mDvfsFreqManager != null) {
            mSupportedCPUFrequency = 0;
            mDvfsFreqManager.release();
            mDvfsFreqManager = null;
        }

        if (mDvfsCoreManager != null) {
            mSupportedCPUCore = 0;
            mDvfsCoreManager.release();
            mDvfsCoreManager = null;
        }
    }

    /**
     * Writes the bytes from position to limit, then rewinds so the buffer can be read again.
     * rewind sets the position to 0, not back to where it was, so a buffer passed in mid-way ends
     * at 0.
     */
    public static String saveAs(ByteBuffer buffer, String filename_str) {
        byte[] raw = new byte[buffer.remaining()];
        buffer.get(raw);
        filename_str = saveAs(raw, filename_str);
        buffer.rewind();
        return filename_str;
    }

    /**
     * Writes raw to filename_str exactly as given, with no storage root or %T handling, after
     * creating any missing parent directories. The name must contain a '/', since lastIndexOf
     * returning -1 makes substring throw.
     */
    public static String saveAs(byte[] raw, String filename_str) {
        Log.i(TAG, "saveAs: " + filename_str + ",size : " + raw.length);
        String path = filename_str.substring(0, filename_str.lastIndexOf("/"));
        File tempfile = new File(path);
        if (!tempfile.isDirectory()) {
            tempfile.mkdirs();
        }
        OutputStream output = null;
        try {
            try {
                File file = new File(filename_str);
                // createNewFile does nothing when the file exists, and FileOutputStream then
                // truncates it, so an existing file is overwritten.
                file.createNewFile();
                output = new FileOutputStream(file);
                output.write(raw);
            } catch (Exception ex) {
                // Write errors are printed and the name is still returned, so it does not prove
                // the file exists.
                ex.printStackTrace();
            } finally {
                if (output != null) {
                    output.close();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return filename_str;
    }

    /**
     * Writes the frame as DNG through a DngCreator built from the static metadata and the capture
     * result, using the formatted name. Exceptions while creating or writing the file are printed
     * and the name is still returned, and the creator is closed once writing ends.
     */
    public static String saveAsDng(Image image, CameraCharacteristics characteristics, CaptureResult result, String filename_format) {
        Log.d(TAG, "saveAsDng: " + filename_format
                + " " + image.getWidth() + "x" + image.getHeight()
                + " " + (characteristics != null)
                + " " + (result != null)
                );

        DngCreator dngCreator = new DngCreator(characteristics, result);
        String filename = getFormattedFilename(filename_format);

        String path = filename.substring(0, filename.lastIndexOf("/"));
        File f = new File(path);
        if (!f.isDirectory()) {
            f.mkdirs();
        }
        FileOutputStream output = null;
        try {
            try {
                File file = new File(filename);
                file.createNewFile();
                output = new FileOutputStream(file);
                dngCreator.writeImage(output, image);
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                if (output != null) {
                    output.close();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        dngCreator.close();
        return filename;
    }

    /**
     * Picks PNG when the formatted name ends in "png" and JPEG otherwise, both at quality 100,
     * which PNG ignores. Only FileNotFoundException is caught inside, so other runtime failures
     * from compress reach the caller.
     */
    public static String saveAsJpeg(Bitmap bitmap, String filename_str) {
        Log.d(TAG, "saveAsJpeg: " + filename_str);
        String filename = getFormattedFilename(filename_str);
        // Parent directories are created first because FileOutputStream does not create them.
        String path = filename.substring(0, filename.lastIndexOf("/"));
        File f = new File(path);
        if (!f.isDirectory()) {
            f.mkdirs();
        }
        FileOutputStream output = null;
        try {
            try {
                output = new FileOutputStream(filename);
                if(filename.endsWith("png")) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
                } else {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, output);
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } finally {
                if (output != null) {
                    output.close();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return filename;
    }

    /**
     * Expands each luma byte into an opaque gray ARGB pixel, so 0x80 becomes 0xFF808080. data
     * needs at least width * height bytes, and any bytes after that, such as chroma following the
     * Y plane, are ignored. The file name is formatted in saveAsJpeg.
     */
    public static void saveGrayAsJpeg(byte[] data, int width, int height, String filename) {
        Log.d(TAG, "saveGrayAsJpeg: ");

        // One byte of Y per pixel
        // 4 bytes (ARGB) per pixel at bitmap
        int[] rgb = new int[width * height];

        for(int i = 0 ; i < width * height; i++) {
            int y = data[i] & 0xFF;
            rgb[i] = 0xFF000000 + (y << 16) + (y << 8) + y;
        }
        Bitmap bitmap = Bitmap.createBitmap(rgb, width, height, Bitmap.Config.ARGB_8888);

        saveAsJpeg(bitmap, filename);
    }

    /**
     * YUV_420_888 frames are packed in the same layout as convertImageToMatNv21. Any other format
     * writes plane 0 byte for byte, which for a JPEG frame is the encoded image. Returns the
     * formatted name whether or not the write worked.
     */
    public static String saveImageAsFile(Image image, String filename) {
        Log.d(TAG, "saveImageAsFile : ");
        filename = getFormattedFilename(filename);

        String path = filename.substring(0, filename.lastIndexOf("/"));
        File f = new File(path);

        if (!f.isDirectory()) {
            f.mkdirs();
        }

        byte[] imageBytes;
        ByteBuffer buffer;

        if(image.getFormat() == ImageFormat.YUV_420_888) {
            int height = image.getHeight();
            int width = image.getWidth();

            // Create byte array to store the YUV data
            imageBytes = new byte[image.getWidth() * image.getHeight() * 3 / 2];

            ByteBuffer yBuffer = image.getPlanes()[0].getBuffer();
            int yRowStride = image.getPlanes()[0].getRowStride();
            if (yRowStride == width) {
                yBuffer.get(imageBytes, 0, width * height);
            } else {
                int i = 0;
                for (i = 0; i < height; i++) {
                    // As in convertImageToMatNv21, each row is read from i * rowStride, skipping
                    // the padding, and packed at i * width.
                    yBuffer.position(i * yRowStride);
                    yBuffer.get(imageBytes, i * width, width);
                }
            }

            int uvRowStride = image.getPlanes()[1].getRowStride();
            int uvPixelStride = image.getPlanes()[1].getPixelStride();
            int vuRowStride = image.getPlanes()[2].getRowStride();
            int vuPixelStride = image.getPlanes()[2].getPixelStride();

            ByteBuffer uBuffer = image.getPlanes()[1].getBuffer();
            ByteBuffer vBuffer = image.getPlanes()[2].getBuffer();

            int offset = width * height;
            for (int i = 0; i < height / 2; i++) {
                for (int j = 0; j < width / 2; j++) {
                    imageBytes[offset++] = uBuffer.get(i * uvRowStride + j * uvPixelStride);
                    imageBytes[offset++] = vBuffer.get(i * vuRowStride + j * vuPixelStride);
                }
            }

            // For YUV the bytes built above are written as they are.
            buffer = ByteBuffer.wrap(imageBytes);
        } else {
            // imageBytes is sized from the plane's remaining bytes, and the copy itself happens
            // inside the try below.
            ByteBuffer jpegBuffer = image.getPlanes()[0].getBuffer();

            imageBytes = new byte[jpegBuffer.remaining()];
            buffer = jpegBuffer;
        }

        OutputStream output = null;
        try {
            try {
                File file = new File(filename);
                file.createNewFile();
                // For YUV this copies the wrapped array onto itself, leaving it unchanged; for
                // other formats it drains plane 0 into imageBytes.
                buffer.get(imageBytes); // ByteBuffer → byte[]
                output = new FileOutputStream(file);
                output.write(imageBytes);
                file = new File(filename);
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                if (output != null) {
                    output.close();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        Log.d(TAG, "saveImageAsFile : saved as " + filename);
        return filename;
    }

    /**
     * Reads three bytes per pixel in B, G, R order and packs them as opaque ARGB, so {0x10, 0x20,
     * 0x30} becomes 0xFF302010. data.length must be exactly 3 * width * height. A length that is
     * not a multiple of 3 makes data[i + 2] throw, and more pixels than width * height make
     * rgb[count] throw. The file name is formatted in saveAsJpeg.
     */
    public static void saveRgbAsJpeg(byte[] data, int width, int height, String filename) {
        Log.d(TAG, "saveRgbAsJpeg: ");

        // Every three bytes contain B, G, R per pixel
        // 4 bytes (ARGB) per pixel at bitmap
        int[] rgb = new int[width * height];
        int count = 0;
        for(int i = 0 ; i < data.length; i+= 3) {
            rgb[count] = 0xFF000000 + ((data[i+2] & 0xFF) << 16) + ((data[i+1] & 0xFF) << 8) + (data[i] & 0xFF);
            count++;
        }
        Bitmap bitmap = Bitmap.createBitmap(rgb, width, height, Bitmap.Config.ARGB_8888);

        saveAsJpeg(bitmap, filename);
    }

    /**
     * Null gives null, and empty text gives an empty array. Each comma-separated field is trimmed
     * before parsing, so "1, 2.5" gives {1.0, 2.5}. split drops trailing empty fields, so "1,2,"
     * gives two values, while an empty field in the middle, as in "1,,2", throws
     * NumberFormatException.
     */
    public static float[] stringToFloatArray(String valuesStr) {
        float[] floatArray = null;
        if (valuesStr != null) {
            if (valuesStr.isEmpty()) {
                floatArray = new float[0];
            } else {
                String[] values = valuesStr.split(",");
                floatArray = new float[values.length];
                for (int i = 0; i < values.length; i++) {
                    floatArray[i] = Float.parseFloat(values[i].trim());
                }
            }
        }
        return floatArray;
    }

    /**
     * Same rules as stringToFloatArray but with Integer.parseInt, so "3, 4" gives {3, 4} and a
     * decimal such as "1.5" throws NumberFormatException.
     */
    public static int[] stringToIntArray(String valuesStr) {
        int[] intArray = null;
        if (valuesStr != null) {
            if (valuesStr.isEmpty()) {
                intArray = new int[0];
            } else {
                String[] values = valuesStr.split(",");
                intArray = new int[values.length];
                for (int i = 0; i < values.length; i++) {
                    intArray[i] = Integer.parseInt(values[i].trim());
                }
            }
        }
        return intArray;
    }
}
