/*
 * Gives page script byte-level access to one file whose path is fixed at construction, plus reads
 * and writes of system data through the WebApp singleton. A caller first calls setMode to open an
 * input or output stream on that path, then uses the read or write methods on that stream;
 * four-byte ints and floats use mByteOrder, and release closes both streams. Binary data crosses
 * the JavaScript bridge as standard Base64 text.
 */
package com.sec.factory.cameralyzer.module;

import android.content.Context;
import android.webkit.JavascriptInterface;

import com.sec.factory.cameralyzer.CameralyzerLog;
import com.sec.factory.cameralyzer.WebApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Base64;

public class FileBase64 extends Module {
    String mPath = "";
    String mMode = "";
    /**
     * Which of the two streams is set depends on the mode given to setMode; reading or writing
     * before the matching stream is opened hits a null stream.
     */
    FileInputStream mInputStream = null;
    FileOutputStream mOutputStream = null;

    /**
     * Starts as the device's native order until setByteOrder changes it, and applies to readInt,
     * readFloat, writeInt and writeFloat.
     */
    ByteOrder mByteOrder = ByteOrder.nativeOrder();

    public FileBase64(Context context, String path) {
        super(context, null);
        TAG = "CZR/FileBase64";
        CameralyzerLog.debug(TAG, "FileBase64: " + path);

        mPath = path;
    }

    private boolean isAvailablePath(String path) {
        File f = new File(path);
        File sdCard = new File("/sdcard");
        try {
            String canonical = f.getCanonicalPath();
            if(f.getCanonicalPath().startsWith(sdCard.getCanonicalPath()) == false) {
                return false;
            }

            String[] sp = canonical.substring(sdCard.getCanonicalPath().length()).split("/");
            for(String p : sp) {
                CameralyzerLog.debug(TAG, "isAvailablePath: " + p);
            }

            if(sp.length < 2) {
                return false;
            }

            switch(sp[1]) {
                case "fImage":
                case "DCIM":
                case "CzrScript":
                    return true;
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    private byte[] read(int len) {
        try {
            // A length of 0 means everything currently available without blocking; a single read
            // call may fill fewer bytes than requested, leaving the rest as zeros.
            byte[] b = new byte[len == 0 ? mInputStream.available() : len];
            mInputStream.read(b);
            return b;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    private boolean write(byte[] data) {
        try {
            mOutputStream.write(data);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    @JavascriptInterface
    public byte[] base64ToBytes(String t) {
        return Base64.getDecoder().decode(t);
    }

    @JavascriptInterface
    public String bytesToBase64(byte[] b) {
        return Base64.getEncoder().encodeToString(b);
    }

    @JavascriptInterface
    public String readBase64(int len) {
        try {
            // Sized the same way as read, but the bytes are returned as Base64, and an IOException
            // gives an empty string instead of null.
            byte[] b = new byte[len == 0 ? mInputStream.available() : len];
            mInputStream.read(b);
            return bytesToBase64(b);
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    @JavascriptInterface
    public int readChar() {
        // Returns the byte sign-extended, so 0xF0 comes back as -16; readUchar masks the same byte
        // to 240.
        return read(1)[0];
    }

    @JavascriptInterface
    public double readFloat() {
        // Decodes four bytes as a float in mByteOrder, widened to double for the bridge; readInt
        // reads the same bytes as an int, where 01 00 00 00 gives 1 little-endian and 16777216
        // big-endian.
        ByteBuffer bb = ByteBuffer.wrap(read(4), 0, 4);
        return bb.order(mByteOrder).getFloat();
    }

    @JavascriptInterface
    public int readInt() {
        ByteBuffer bb = ByteBuffer.wrap(read(4), 0, 4);
        return bb.order(mByteOrder).getInt();
    }

    @JavascriptInterface
    public String readString(int len) {
        try {
            byte[] b = new byte[len == 0 ? mInputStream.available() : len];
            mInputStream.read(b);
            // Bytes are decoded with the platform default charset, and any exception, not only
            // IOException, yields null.
            return new String(b);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @JavascriptInterface
    public String readSystemByte64(String group, String section) {
        return bytesToBase64(WebApp.getInstance().readByteFromSystem(group, section));
    }

    @JavascriptInterface
    public String readSystemString(String group, String section) {
        return WebApp.getInstance().readSystem(group, section);
    }

    @JavascriptInterface
    public int readUchar() {
        return read(1)[0] & 0xFF;
    }

    @Override
    public void release() {
        // Each stream is closed and nulled; if close throws, the finally block tries once more, so
        // a stream is left non-null only when both attempts fail.
        try {
            if(mInputStream != null) {
                mInputStream.close();
                mInputStream = null;
            }
        } catch(Exception e) {
            android.util.Log.i(TAG, e.getMessage());
        } finally {
            try {
                if (mInputStream != null) {
                    mInputStream.close();
                    mInputStream = null;
                }
            } catch (IOException e) {
                CameralyzerLog.info(TAG, e.getMessage());
            }
        }

        try {
            if(mOutputStream != null) {
                mOutputStream.close();
                mOutputStream = null;
            }
        } catch(Exception e) {
            android.util.Log.i(TAG, e.getMessage());
        } finally {
            try {
                if(mOutputStream != null) {
                    mOutputStream.close();
                    mOutputStream = null;
                }
            } catch (IOException e) {
                CameralyzerLog.info(TAG, e.getMessage());
            }
        }
    }

    @JavascriptInterface
    public void setByteOrder(String order) {
        // Only the exact string big selects big-endian; any other value, including little, selects
        // little-endian.
        mByteOrder = order.equals("big") ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN;
    }

    /**
     * Opens the file for "w", "a" or "r"; false when it can't be opened.
     */
    @JavascriptInterface
    public boolean setMode(String mode) {
        // Matching is ordered: exactly w truncates, then anything containing a appends, then
        // anything containing r reads, so wa appends and rw reads; a mode matching none of these
        // opens nothing but still returns true.
        mMode = mode;
        CameralyzerLog.debug(TAG, "setPermission: " + mode);
        try {
            if (mode.equals("w"))
                mOutputStream = new FileOutputStream(mPath);
            else if(mode.contains("a"))
                mOutputStream = new FileOutputStream(mPath, true);
            else if(mode.contains("r"))
                mInputStream = new FileInputStream(mPath);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    @JavascriptInterface
    public boolean writeBase64(String b64) {
        byte[] bytes = Base64.getDecoder().decode(b64);
        // An empty string decodes to zero bytes, and indexing bytes[0] here then throws
        // ArrayIndexOutOfBoundsException before anything is written.
        CameralyzerLog.debug(TAG, "writeBase64: " + bytes.length + " " + bytes[0]);
        return write(bytes);
    }

    @JavascriptInterface
    public boolean writeChar(int b) {
        byte temp[] = new byte[1];
        // The cast keeps the low eight bits, so 300 is written as 44; writeUchar masks down to the
        // same byte.
        temp[0] = (byte)b;
        return write(temp);
    }

    @JavascriptInterface
    public boolean writeFloat(double f) {
        return write( ByteBuffer.allocate(4).order(mByteOrder).putFloat((float)f).array() );
    }

    @JavascriptInterface
    public boolean writeInt(int i) {
        return write( ByteBuffer.allocate(4).order(mByteOrder).putInt(i).array() );
    }

    @JavascriptInterface
    public boolean writeString(String str) {
        CameralyzerLog.debug(TAG, "writeString: " + str);
        return write(str.getBytes());
    }

    @JavascriptInterface
    public boolean writeSystemByte64(String group, String data) {
        // The Base64 text is decoded to bytes and handed to the WebApp calibration-file writer for
        // the group; its success flag is returned.
        return WebApp.getInstance().writeCalibrationFile(group, base64ToBytes(data));
    }

    @JavascriptInterface
    public boolean writeSystemString(String group, String data) {
        return WebApp.getInstance().writeSystem(group, data);
    }

    @JavascriptInterface
    public boolean writeUchar(int b) {
        byte temp[] = new byte[1];
        temp[0] = (byte)(b & 0xFF);
        return write(temp);
    }

}
