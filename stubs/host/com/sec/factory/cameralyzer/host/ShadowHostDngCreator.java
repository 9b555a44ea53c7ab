/*
 * Stands in for the native side of android.hardware.camera2.DngCreator (the device's DNG writer in
 * libandroid_runtime): writes a plain uncompressed DNG of the RAW_SENSOR pixels, a little-endian
 * TIFF with the CFA pattern, black and white levels of the camera's characteristics, the capture
 * time and the orientation set.
 */
package com.sec.factory.cameralyzer.host;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.DngCreator;
import android.hardware.camera2.impl.CameraMetadataNative;
import android.hardware.camera2.params.BlackLevelPattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes an uncompressed 16-bit single-strip DNG whose remaining values are fixed constants, where
 * Android's writer fills them from the camera's calibration in the characteristics and from the
 * capture result.
 */
@Implements(DngCreator.class)
public class ShadowHostDngCreator {
    private static final short BYTE = 1, ASCII = 2, SHORT = 3, LONG = 4, RATIONAL = 5, SRATIONAL = 10;

    private CameraMetadataNative characteristics;
    private String captureTime = "";
    private int orientation = 1;
    private String description = "";

    /**
     * The capture result is ignored, so nothing in the file depends on it, unlike Android's
     * writer, which takes values from the result.
     */
    @Implementation
    protected void nativeInit(CameraMetadataNative characteristics, CameraMetadataNative result, String captureTime) {
        this.characteristics = characteristics;
        this.captureTime = captureTime == null ? "" : captureTime;
    }

    @Implementation
    protected void nativeSetOrientation(int orientation) {
        this.orientation = orientation == 0 ? 1 : orientation;
    }

    @Implementation
    protected void nativeSetDescription(String description) {
        this.description = description == null ? "" : description;
    }

    /**
     * Does nothing in this stub; Android's version frees the native writer that the object holds.
     */
    @Implementation
    protected void nativeDestroy() {
    }

    @Implementation
    protected void nativeWriteImage(OutputStream out, int width, int height, ByteBuffer pixels, int rowStride,
            int pixelStride, long offset, boolean isDirect) throws IOException {
        byte[] data = new byte[width * height * 2];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int src = (int) offset + row * rowStride + col * pixelStride;
                int dst = (row * width + col) * 2;
                data[dst] = pixels.get(src);
                data[dst + 1] = pixels.get(src + 1);
            }
        }
        write(out, width, height, data);
    }

    @Implementation
    protected void nativeWriteInputStream(OutputStream out, InputStream in, int width, int height, long offset)
            throws IOException {
        in.skip(offset);
        byte[] data = new byte[width * height * 2];
        int read = 0;
        while (read < data.length) {
            int n = in.read(data, read, data.length - read);
            if (n < 0) throw new IOException("input ended after " + read + " bytes");
            read += n;
        }
        write(out, width, height, data);
    }

    private <T> T get(CameraCharacteristics.Key<T> key, T def) {
        T value = characteristics == null ? null : characteristics.get(key);
        return value == null ? def : value;
    }

    private void write(OutputStream out, int width, int height, byte[] pixels) throws IOException {
        int cfa = get(CameraCharacteristics.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT, 0);
        byte[][] patterns = {{0, 1, 1, 2}, {1, 0, 2, 1}, {1, 2, 0, 1}, {2, 1, 1, 0}};
        byte[] pattern = patterns[cfa >= 0 && cfa < 4 ? cfa : 0];
        BlackLevelPattern black = get(CameraCharacteristics.SENSOR_BLACK_LEVEL_PATTERN, null);
        // Only the black level of the first CFA position goes into the file, as a single value,
        // while Android's writer records one level for each position of the 2x2 pattern.
        int blackLevel = black == null ? 0 : black.getOffsetForIndex(0, 0);
        int whiteLevel = get(CameraCharacteristics.SENSOR_INFO_WHITE_LEVEL, 1023);
        String model = "cameralyzer host camera";

        List<Object[]> entries = new ArrayList<>();
        entries.add(new Object[] {254, LONG, new long[] {0}});
        entries.add(new Object[] {256, LONG, new long[] {width}});
        entries.add(new Object[] {257, LONG, new long[] {height}});
        entries.add(new Object[] {258, SHORT, new long[] {16}});
        entries.add(new Object[] {259, SHORT, new long[] {1}});
        entries.add(new Object[] {262, SHORT, new long[] {32803}});
        entries.add(new Object[] {270, ASCII, description});
        entries.add(new Object[] {271, ASCII, "cameralyzer"});
        entries.add(new Object[] {272, ASCII, model});
        entries.add(new Object[] {273, LONG, new long[] {0}}); // strip offset, set below
        entries.add(new Object[] {274, SHORT, new long[] {orientation}});
        entries.add(new Object[] {277, SHORT, new long[] {1}});
        entries.add(new Object[] {278, LONG, new long[] {height}});
        entries.add(new Object[] {279, LONG, new long[] {pixels.length}});
        entries.add(new Object[] {284, SHORT, new long[] {1}});
        entries.add(new Object[] {306, ASCII, captureTime});
        entries.add(new Object[] {33421, SHORT, new long[] {2, 2}});
        entries.add(new Object[] {33422, BYTE, new long[] {pattern[0], pattern[1], pattern[2], pattern[3]}});
        entries.add(new Object[] {50706, BYTE, new long[] {1, 4, 0, 0}});
        entries.add(new Object[] {50707, BYTE, new long[] {1, 1, 0, 0}});
        entries.add(new Object[] {50708, ASCII, model});
        entries.add(new Object[] {50714, LONG, new long[] {blackLevel}});
        entries.add(new Object[] {50717, LONG, new long[] {whiteLevel}});
        entries.add(new Object[] {50721, SRATIONAL, new long[] {1, 1, 0, 1, 0, 1, 0, 1, 1, 1, 0, 1, 0, 1, 0, 1, 1, 1}});
        entries.add(new Object[] {50728, RATIONAL, new long[] {1, 1, 1, 1, 1, 1}});
        entries.add(new Object[] {50778, SHORT, new long[] {21}});

        // layout: header, IFD, values that don't fit in an entry, pixels
        int ifdSize = 2 + entries.size() * 12 + 4;
        ByteArrayOutputStream extra = new ByteArrayOutputStream();
        int extraStart = 8 + ifdSize;
        ByteBuffer ifd = ByteBuffer.allocate(ifdSize).order(ByteOrder.LITTLE_ENDIAN);
        ifd.putShort((short) entries.size());
        int stripEntry = -1;
        for (Object[] e : entries) {
            int tag = (Integer) e[0];
            short type = (Short) e[1];
            byte[] value = encode(type, e[2]);
            int count = type == ASCII ? value.length
                    : type == RATIONAL || type == SRATIONAL ? ((long[]) e[2]).length / 2 : ((long[]) e[2]).length;
            ifd.putShort((short) tag).putShort(type).putInt(count);
            if (tag == 273) stripEntry = ifd.position();
            if (value.length <= 4) {
                byte[] padded = new byte[4];
                System.arraycopy(value, 0, padded, 0, value.length);
                ifd.put(padded);
            } else {
                ifd.putInt(extraStart + extra.size());
                extra.write(value);
                if ((extra.size() & 1) != 0) extra.write(0);
            }
        }
        ifd.putInt(0);
        ifd.putInt(stripEntry, extraStart + extra.size());

        ByteBuffer header = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
        header.put((byte) 'I').put((byte) 'I').putShort((short) 42).putInt(8);
        out.write(header.array());
        out.write(ifd.array());
        out.write(extra.toByteArray());
        out.write(pixels);
        out.flush();
    }

    private static byte[] encode(short type, Object value) {
        if (type == ASCII) {
            byte[] s = ((String) value).getBytes(StandardCharsets.US_ASCII);
            byte[] z = new byte[s.length + 1];
            System.arraycopy(s, 0, z, 0, s.length);
            return z;
        }
        long[] v = (long[]) value;
        int size = type == BYTE ? 1 : type == SHORT ? 2 : 4;
        ByteBuffer b = ByteBuffer.allocate(v.length * size).order(ByteOrder.LITTLE_ENDIAN);
        for (long x : v) {
            if (size == 1) b.put((byte) x);
            else if (size == 2) b.putShort((short) x);
            else b.putInt((int) x);
        }
        return b.array();
    }
}
