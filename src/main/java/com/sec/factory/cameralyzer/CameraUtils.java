/*
 * Static helpers for a camera diagnostic app. They save captured data under external storage: DNG
 * images, key/value XML and raw byte files. They also pack and unpack little-endian numbers,
 * convert between bytes and hex text, parse comma-separated numbers, hold a CPU frequency and core
 * boost through SemDvfsManager, and list camera output sizes. The DVFS methods share static state:
 * initDvfs creates the managers and minimum values, acquireDvfs uses only what is set, and
 * releaseDvfs clears it all, so acquiring after a release does nothing until initDvfs runs again.
 * Failed file writes print a stack trace instead of throwing.
 */
package com.sec.factory.cameralyzer;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.DngCreator;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.os.Environment;
import android.os.SemSystemProperties;
import android.text.TextUtils;
import android.util.Size;
import android.util.Xml;

import app.camera.vendor.VendorCharacteristicKeys;

import com.samsung.android.os.SemDvfsManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.stream.IntStream;
import java.util.zip.CRC32;

import org.xmlpull.v1.XmlSerializer;

public class CameraUtils {
    private static final String TAG = "CZR/Utils";

    /**
     * Created lazily by initDvfs and set back to null by releaseDvfs; a null manager makes
     * acquireDvfs skip that step.
     */
    private static SemDvfsManager dvfsFreqManager;
    private static SemDvfsManager dvfsCoreManager;
    /**
     * First entry of the manager's supported table; 0 means unset, and acquireDvfs then skips that
     * manager.
     */
    private static int minCpuFreq;
    private static int minCpuCore;

    /**
     * Shared by parseFloatArray and parseIntArray.
     */
    static final String INT_VALUE_ARRAY_DELIMITER = ",";

    /**
     * The path goes through buildStoragePath, so callers pass a path relative to external storage,
     * optionally with %T for a timestamp. The resolved path is returned even if writing failed,
     * and missing parent directories are created first.
     */
    public static String saveAsDng(Image image, CameraCharacteristics characteristics, CaptureResult result, String filePath) {
        CameralyzerLog.debug(TAG, "saveAsDng: " + filePath + " " + image.getWidth() + "x" + image.getHeight() + " "
                + (characteristics != null) + " " + (result != null));
        DngCreator dngCreator = new DngCreator(characteristics, result);
        filePath = buildStoragePath(filePath);

        String directoryName = filePath.substring(0, filePath.lastIndexOf("/"));
        File dir = new File(directoryName);
        if (!dir.isDirectory()) {
            dir.mkdirs();
        }

        FileOutputStream outputStream = null;
        try {
            File file = new File(filePath);
            file.createNewFile();
            outputStream = new FileOutputStream(file);
            dngCreator.writeImage(outputStream, image);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Closed in finally, so the creator is released whether or not writeImage threw.
            dngCreator.close();
        }
        return filePath;
    }

    /**
     * The path is appended to the external storage root with no slash added, so it must start with
     * "/". Output is <camera> with one lowercased child element per key. valueList is read in step
     * with keyList and needs at least as many entries. A null or empty value gives an empty
     * element. An existing file is deleted first so the document replaces it.
     */
    public static void saveAsXml(String filePath, String[] keyList, String[] valueList) {
        filePath = Environment.getExternalStorageDirectory().toString() + filePath;
        CameralyzerLog.info(TAG, "saveAsXml: " + filePath);
        File file = new File(filePath);
        if (file.exists() && !file.isDirectory()) {
            CameralyzerLog.info(TAG, "File already existed!");
            file.delete();
        }

        String directoryName = filePath.substring(0, filePath.lastIndexOf("/"));
        File dir = new File(directoryName);
        if (!dir.exists() || !dir.isDirectory()) {
            CameralyzerLog.info(TAG, "saveAsXml: directoryName = " + directoryName);
            dir.mkdirs();
        }

        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(filePath);
            XmlSerializer serializer = Xml.newSerializer();
            serializer.setOutput(outputStream, "UTF-8");

            serializer.startDocument("UTF-8", true);
            serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
            serializer.startTag(null, "camera");
            int index = 0;
            for (String key : keyList) {
                serializer.startTag(null, key.toLowerCase());
                if (!TextUtils.isEmpty(valueList[index])) {
                    serializer.text(valueList[index]);
                } else {
                    serializer.text("");
                }
                index++;
                serializer.endTag(null, key.toLowerCase());
            }
            serializer.endTag(null, "camera");
            serializer.endDocument();
            serializer.flush();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // If the FileOutputStream could not be opened, outputStream is still null here; the
            // Throwable catch absorbs that as well as close errors.
            try {
                outputStream.close();
            } catch (Throwable e) {
            }
        }
    }

    /**
     * The write helpers wrap the caller's array at pos and store the value in place, least
     * significant byte first; writeShort(data, 0, 0x1234) stores 0x34 then 0x12. A range past the
     * array end throws IndexOutOfBoundsException.
     */
    public static void writeByte(byte[] data, int offset, byte value) {
        ByteBuffer bb = ByteBuffer.wrap(data, offset, 1).order(ByteOrder.LITTLE_ENDIAN);
        bb.put(value);
    }

    public static void writeShort(byte[] data, int pos, short value) {
        ByteBuffer bb = ByteBuffer.wrap(data, pos, 2).order(ByteOrder.LITTLE_ENDIAN);
        bb.putShort(value);
    }

    public static void writeFloat(byte[] data, int pos, float value) {
        ByteBuffer bb = ByteBuffer.wrap(data, pos, 4).order(ByteOrder.LITTLE_ENDIAN);
        bb.putFloat(value);
    }

    public static void writeInt(byte[] data, int pos, int value) {
        ByteBuffer bb = ByteBuffer.wrap(data, pos, 4).order(ByteOrder.LITTLE_ENDIAN);
        bb.putInt(value);
    }

    /**
     * Returns a new two-byte array in little-endian order, for example 0x0102 becomes {0x02,
     * 0x01}.
     */
    public static byte[] shortToBytes(short value) {
        ByteBuffer bb = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN);
        return bb.putShort(value).array();
    }

    /**
     * Writes two uppercase hex digits per input byte, high nibble first.
     */
    public static String bytesToHex(byte[] data) {
        char[] hexChars = new char[data.length * 2];
        for (int j = 0; j < data.length; j++) {
            // Masking before the shift keeps the sign bit out: the byte 0xAF is -81 as a Java
            // byte, but & 0xf0 gives 0xA0 and >> 4 gives 10, written as "A".
            String str = Integer.toHexString((data[j] & 0xf0) >> 4).toUpperCase();
            hexChars[j * 2] = str.toCharArray()[0];
            str = Integer.toHexString(data[j] & 0x0f).toUpperCase();
            hexChars[j * 2 + 1] = str.toCharArray()[0];
        }
        return String.valueOf(hexChars);
    }

    /**
     * Same digits as bytesToHex, computed arithmetically; a null array returns null rather than
     * throwing.
     */
    public static String toHexDigits(byte[] data) {
        String strhex = null;
        if (data != null) {
            StringBuilder sbres = new StringBuilder(2 * data.length);
            for (byte b : data) {
                int high = ((b & 0xf0) >> 4);
                int low = (b & 0x0f);
                // For digits 10 to 15, (high / 10) * 7 adds 7 to skip the punctuation between '9'
                // and 'A'. For 11: '0' + 11 + 7 = 66, which is 'B'.
                sbres.append((char) ('0' + high + (high / 10) * 7));
                sbres.append((char) ('0' + low + (low / 10) * 7));
            }
            strhex = sbres.toString();
        }
        return strhex;
    }

    /**
     * Upper and lower case digits both decode, so "0aFF" gives {0x0A, 0xFF}. Character.digit
     * returns -1 for a non-hex character, and & 0x0F turns that into 15.
     */
    public static byte[] hexToBytes(String data) {
        int len = data.length() / 2;
        byte[] b = new byte[len];
        char[] charData = data.toCharArray();
        for (int j = 0; j < len; j++) {
            int pos = j * 2;
            // Each character is a hex digit, as bytesToHex writes them. With an odd length the
            // last character is ignored.
            b[j] = (byte) (((Character.digit(charData[pos], 16) & 0x0F) << 4) + (Character
                    .digit(charData[pos + 1], 16) & 0x0F));
        }

        return b;
    }

    /**
     * Null gives null and an empty string gives an empty array. Each piece is trimmed, so "1.5, 2"
     * gives {1.5f, 2.0f}. split drops trailing empty pieces, so "1,2," gives two values. A leading
     * or inner empty piece reaches Float.parseFloat and throws NumberFormatException.
     */
    public static float[] parseFloatArray(String strArray) {
        if (strArray == null) {
            return null;
        }

        if (strArray.isEmpty()) {
            return new float[0];
        }

        String[] strArr = strArray.split(INT_VALUE_ARRAY_DELIMITER);
        float[] data = new float[strArr.length];
        for (int i = 0; i < strArr.length; i++) {
            data[i] = Float.parseFloat(strArr[i].trim());
        }

        return data;
    }

    /**
     * Same rules as parseFloatArray, with Integer.parseInt per trimmed piece, so " 3,4" gives {3,
     * 4} and "3.5" throws.
     */
    public static int[] parseIntArray(String strArray) {
        if (strArray == null) {
            return null;
        }

        if (strArray.isEmpty()) {
            return new int[0];
        }

        String[] strArr = strArray.split(INT_VALUE_ARRAY_DELIMITER);
        int[] data = new int[strArr.length];
        for (int i = 0; i < strArr.length; i++) {
            data[i] = Integer.parseInt(strArr[i].trim());
        }

        return data;
    }

    /**
     * Reads b[0..3] with b[0] least significant, so {0x78, 0x56, 0x34, 0x12} gives 0x12345678. The
     * & 0xFF masks stop negative bytes from sign-extending over the higher bits.
     */
    public static int readIntLE(byte[] b) {
        return (b[0] & 0xFF) << 0 | (b[1] & 0xFF) << 8 | (b[2] & 0xFF) << 16 | (b[3] & 0xFF) << 24;
    }

    /**
     * The short is widened with its sign, so the bytes {0xFF, 0xFF} give -1, not 65535.
     */
    public static int readShortLE(byte[] data, int pos) {
        ByteBuffer bb = ByteBuffer.wrap(data, pos, 2).order(ByteOrder.LITTLE_ENDIAN);
        return bb.getShort();
    }

    public static float readFloatLE(byte[] data, int pos) {
        ByteBuffer bb = ByteBuffer.wrap(data, pos, 4).order(ByteOrder.LITTLE_ENDIAN);
        return bb.getFloat();
    }

    /**
     * Same layout that writeFloat stores and readFloatLE reads: 1.0f has bits 0x3F800000 and
     * becomes {0x00, 0x00, 0x80, 0x3F}.
     */
    public static byte[] floatToBytes(float value) {
        int intBits = Float.floatToIntBits(value);
        ByteBuffer bb = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
        return bb.putInt(intBits).array();
    }

    /**
     * Only arr[offset] to arr[offset + length - 1] are checksummed. The result is the unsigned
     * 32-bit CRC held in a long, so it is never negative.
     */
    public static long crc32(byte[] arr, int offset, int length) {
        CRC32 crc32 = new CRC32();
        crc32.update(ByteBuffer.wrap(arr, offset, length));
        return crc32.getValue();
    }

    /**
     * Each manager is created only when null, so repeated calls do nothing until releaseDvfs. The
     * first entry of each supported table becomes the minimum value. If a table is null or empty,
     * the value stays 0 and acquireDvfs skips that manager, though the manager itself is kept.
     */
    public static void initDvfs(Context context) {
        if (dvfsFreqManager == null) {
            dvfsFreqManager = SemDvfsManager.createInstance(context, "TEMP_CPU_FREQ_MIN", 12);
            int[] supportedCPUFreqTable = dvfsFreqManager.getSupportedFrequency();
            if (supportedCPUFreqTable != null && supportedCPUFreqTable.length > 0) {
                minCpuFreq = supportedCPUFreqTable[0];
                CameralyzerLog.info(TAG, "getDvfsCPUInfo supportedCPUFreqTable is : " + supportedCPUFreqTable[0]);
            } else {
                CameralyzerLog.error(TAG, "getDvfsCPUInfo supportedCPUFreqTable is null");
            }
        }

        if (dvfsCoreManager == null) {
            dvfsCoreManager = SemDvfsManager.createInstance(context, "TEMP_CORE_NUM_MIN", 14);
            int[] supportedCPUCoreTable = dvfsCoreManager.getSupportedFrequency();
            if (supportedCPUCoreTable != null && supportedCPUCoreTable.length > 0) {
                minCpuCore = supportedCPUCoreTable[0];
                CameralyzerLog.info(TAG, "getDvfsCPUInfo supportedCPUCoreTable is : " + supportedCPUCoreTable[0]);
            } else {
                CameralyzerLog.error(TAG, "getDvfsCPUInfo supportedCPUCoreTable is null");
            }
        }
    }

    /**
     * Fixed duration of 10000, logged by acquireDvfs as milliseconds.
     */
    public static void acquireDvfsDefault() {
        acquireDvfs(10000);
    }

    /**
     * The two managers are handled independently, so either can be boosted alone. Each step needs
     * both an initialized manager and a nonzero minimum.
     */
    public static void acquireDvfs(int duration) {
        CameralyzerLog.info(TAG, "acquireDvfs");
        // #1. acquire Cpu Freq
        if (dvfsFreqManager != null && minCpuFreq > 0) {
            dvfsFreqManager.setDvfsValue(minCpuFreq);
            CameralyzerLog.error(TAG, "acquireDvfs: DvfsFreqManager set CPU Frequency " + minCpuFreq);
            dvfsFreqManager.acquire(duration);
            CameralyzerLog.error(TAG, "acquireDvfs: DvfsFreqManager acquire " + duration + "ms");
        }
        // #2. acquire Cpu Core Number
        if (dvfsCoreManager != null && minCpuCore > 0) {
            dvfsCoreManager.setDvfsValue(minCpuCore);
            CameralyzerLog.error(TAG, "acquireDvfs: DvfsCoreManager set CPU Core " + minCpuCore);
            dvfsCoreManager.acquire(duration);
            CameralyzerLog.error(TAG, "acquireDvfs: DvfsCoreManager acquire " + duration + "ms");
        }
    }

    /**
     * Clearing each minimum and manager lets the next initDvfs create fresh instances and read the
     * tables again. Any acquireDvfs in between does nothing.
     */
    public static void releaseDvfs() {
        CameralyzerLog.info(TAG, "releaseDvfs");
        if (dvfsFreqManager != null) {
            minCpuFreq = 0;
            dvfsFreqManager.release();
            dvfsFreqManager = null;
        }

        if (dvfsCoreManager != null) {
            minCpuCore = 0;
            dvfsCoreManager.release();
            dvfsCoreManager = null;
        }
    }

    /**
     * Fourteen digits, year through second, in the device's default time zone. A new
     * SimpleDateFormat is made per call, so no formatter is shared between threads.
     */
    public static String getTimestamp() {
        DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        Calendar calendar = Calendar.getInstance();
        return dateFormat.format(calendar.getTime());
    }

    /**
     * A slash is inserted only when the path lacks one, and every "%T" gets the same timestamp.
     * For example, "raw/%T.dng" becomes "<storage root>/raw/<14 digits>.dng". Two calls in the
     * same second give the same name.
     */
    public static String buildStoragePath(String filePath) {
        return Environment.getExternalStorageDirectory().toString()
                + (filePath.startsWith("/") ? "" : "/")
                + filePath.replace("%T", getTimestamp());
    }

    /**
     * Float.parseFloat also accepts forms such as "1e3", "NaN", "Infinity", "2f" and surrounding
     * whitespace, so these count as numeric. A null argument throws NullPointerException, which is
     * not caught.
     */
    public static boolean isNumeric(String str) {
        try {
            Float.parseFloat(str);
        } catch (NumberFormatException nfe) {
            return false;
        }
        return true;
    }

    /**
     * Deletes plain files directly inside the directory whose names contain fileFilter as a
     * substring; a null or empty filter matches every file. Subdirectories are logged but neither
     * deleted nor entered.
     */
    public static void removeAllFiles(String filePath, String fileFilter) {
        CameralyzerLog.info(TAG, "removeAllFiles " + filePath);
        File fileDirectory = new File(filePath);
        if (!fileDirectory.exists() || !fileDirectory.isDirectory()) {
            CameralyzerLog.error(TAG, "removeAllFiles: no directory, " + filePath);
            return;
        }

        FilenameFilter filter = (dir, name) -> {
            if (TextUtils.isEmpty(fileFilter) || name.contains(fileFilter)) {
                return true;
            }
            return false;
        };

        for (File file : fileDirectory.listFiles(filter)) {
            CameralyzerLog.info(TAG, "removeAllFiles: " + file.getParent() + " " + file.getName());
            if (!file.isDirectory()) {
                file.delete();
            }
        }
    }

    /**
     * Copies the bytes from the current position to the limit. The rewind afterwards moves the
     * position to 0, not back to where it started, so only a buffer that was read from position 0
     * ends where it began.
     */
    public static String saveBufferAs(ByteBuffer buffer, String filePath) {
        byte[] bufferData = new byte[buffer.remaining()];
        buffer.get(bufferData);
        String result = saveAs(bufferData, filePath);
        buffer.rewind();
        return result;
    }

    /**
     * The path is used as given, without buildStoragePath, and must contain "/". Without one,
     * substring throws before the try. The path is returned whether or not the write succeeded.
     * The success flag goes only to CameralyzerLogger.logCalFileAccess.
     */
    public static String saveAs(byte[] bufferData, String filePath) {
        CameralyzerLog.info(TAG, "saveAs: " + filePath + ","
                + "size : " + bufferData.length);
        // Becomes true only after the whole array is written, so the logged flag is false for any
        // failure before that.
        boolean rtn = false;
        String directoryName = filePath.substring(0, filePath.lastIndexOf("/"));
        File dir = new File(directoryName);
        if (!dir.isDirectory()) {
            dir.mkdirs();
        }

        OutputStream outputStream = null;
        try {
            File file = new File(filePath);
            file.createNewFile();
            outputStream = new FileOutputStream(file);
            outputStream.write(bufferData);
            rtn = true;
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        CameralyzerLogger.logCalFileAccess(filePath, bufferData, 1, rtn);

        return filePath;
    }

    /**
     * The extension includes its leading dot and is matched case-insensitively, so ".JPG" gives
     * image/jpeg. Any unlisted extension falls back to text/plain.
     */
    public static String getMimeType(String ext) {
        String mimeType = null;
        switch (ext.toLowerCase()) {
            case ".html":
            case ".htm":
                mimeType = "text/html";
                break;
            case ".js":
            case ".mjs":
                mimeType = "text/javascript";
                break;
            case ".css":
                mimeType = "text/css";
                break;
            case ".gif":
                mimeType = "image/gif";
                break;
            case ".jpeg":
            case ".jpg":
                mimeType = "image/jpeg";
                break;
            case ".png":
                mimeType = "image/png";
                break;
            case ".wma":
            case ".wmv":
            case ".asf":
                mimeType = "video/x-ms-asf";
                break;
            case ".mp4":
                mimeType = "video/mp4";
                break;
            default:
                mimeType = "text/plain";
        }

        return mimeType;
    }

    /**
     * High-resolution sizes come first, but only when the camera reports burst capture or its
     * vendor availableFeatures array contains 6. All regular output sizes follow, with duplicates
     * kept. Returns null rather than an empty array when neither source yields a size.
     */
    public static Size[] getOutputSizesWithHighRes(CameraCharacteristics cameraCharacteristics,
            int format) {
        List<Size> sizes = new ArrayList<>();

        int[] supportedCapabilities = cameraCharacteristics
                .get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
        boolean isBurstCaptureSupported =
                IntStream.of(supportedCapabilities).anyMatch(x -> x ==
                        CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BURST_CAPTURE);
        if (isBurstCaptureSupported || IntStream
                .of(cameraCharacteristics.get(VendorCharacteristicKeys.availableFeatures))
                .anyMatch(x -> x == 6)) {
            StreamConfigurationMap streamMap = cameraCharacteristics
                    .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            if (streamMap != null) {
                Size[] stallSizes = streamMap.getHighResolutionOutputSizes(format);
                if (stallSizes != null) {
                    sizes.addAll(Arrays.asList(stallSizes));
                    CameralyzerLog.debug(TAG, "getOutputSizesAndHighResSizesForFormat "
                            + "finds " + stallSizes.length);
                } else {
                    CameralyzerLog.info(TAG, "getOutputSizesAndHighResSizesForFormat "
                            + "no highResolutionOutputSize for format " + format);
                }
            }
        }

        // Read again unconditionally, independent of the capability check above.
        StreamConfigurationMap maps = cameraCharacteristics
                .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        Size[] outputSizes = maps.getOutputSizes(format);
        if (outputSizes != null) {
            sizes.addAll(Arrays.asList(outputSizes));
        } else {
            CameralyzerLog.error(TAG, "getOutputSizesAndHighResSizesForFormat "
                    + "no outputSizes for format " + format);
        }
        return sizes.size() > 0 ? sizes.toArray(new Size[sizes.size()]) : null;
    }

    /**
     * True only when the property equals "factory", ignoring case; an unset property gives false.
     */
    public static boolean isFactoryBinary() {
        return "factory".equalsIgnoreCase(SemSystemProperties.get("ro.factory.factory_binary"));
    }

    public static String readStreamAsString(InputStream stream) throws IOException {
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        // available() may be 0 before any byte has arrived, so the buffer has a floor.
        byte[] buffer = new byte[Math.max(stream.available(), 1024)];
        int length;
        // The loop runs until read returns -1 at end of stream. All bytes are collected before a
        // single UTF-8 decode, so multi-byte characters split between reads still decode
        // correctly. The caller keeps ownership of the stream and must close it.
        while ((length = stream.read(buffer)) > 0) {
            result.write(buffer, 0, length);
        }

        return result.toString("UTF8");
    }

    /**
     * Returns null when no WebApp instance exists; otherwise returns whatever readPref gives for
     * the name.
     */
    public static String readWebAppPreference(String name) {
        String result = null;
        if (WebApp.getInstance() == null) {
            CameralyzerLog.error(TAG, "readWebAppPreference instance of WebApp is not exists");
            return result;
        }

        result = WebApp.getInstance().readPref(name);
        return result;
    }
}
