/*
 * Lets JavaScript read, write and delete files named by a path. Each path is first mapped to a
 * location and a name, and both are passed to the WebApp singleton. parsePath does this mapping
 * for every public method and stores the pair in mPathInfo, which each call overwrites. Reads
 * return null and writes return false when the path does not map; byte data crosses to JavaScript
 * as Base64 text.
 */
package com.sec.factory.cameralyzer.module;

import android.content.Context;
import android.webkit.JavascriptInterface;

import com.sec.factory.cameralyzer.CameralyzerLog;
import com.sec.factory.cameralyzer.WebApp;

import java.io.File;
import java.io.IOException;
import java.nio.ByteOrder;
import java.util.Base64;

public class SystemFile extends Module {
    String mMode = "";
    ByteOrder mByteOrder = ByteOrder.nativeOrder();
    /**
     * Location and name from the latest parsePath call; all methods share it, so it is valid only
     * for the call that set it.
     */
    String[] mPathInfo;

    @Override
    public void release() {
    }

    public SystemFile(Context context, String moduleName) {
        super(context, null);
        TAG = "CZR/SystemFile";
        CameralyzerLog.debug(TAG, "SystemFile: " + moduleName);
    }

    /**
     * Resolves the path with getCanonicalPath, then splits it at the last slash; only a parent
     * that is exactly one known top-level directory maps. For example, "/rear/cal.bin" gives
     * {"sysfs", "rear/cal.bin"} and "/efs/x" gives {"efs/FactoryApp", "x"}. "/a/b/c" gives null,
     * and "/x" throws in substring(1, 0), is logged and gives null.
     */
    private String[] parsePath(String path) {
        try {
            // This name maps to itself in both parts, without canonical resolution.
            if(path.equals("octa_cell_id")) {
                return new String[] {path, path};
            }
            File file = new File(path);
            String canonicalPath = file.getCanonicalPath();

            // split "/<dir>/<file>" into directory and file name
            int splitIdx = canonicalPath.lastIndexOf("/");
            String rel_path = canonicalPath.substring(1, splitIdx);
            String filename = canonicalPath.substring(splitIdx + 1);
            CameralyzerLog.debug(TAG, "parsePath: " + rel_path + " ? " + filename);

            boolean isSysfsFile = false;
            switch(rel_path) {
                case "rear":
                case "front":
                case "ois":
                    isSysfsFile = true;
            }

            if(isSysfsFile) {
                // Sysfs entries keep their directory in the name part; other locations keep only
                // the file name.
                return new String[]{"sysfs", rel_path + "/" +filename};
            }

            switch(rel_path) {
                case "seckey":
                    return new String[]{ "seckey", filename};
                case "efs":
                    return new String[]{"efs/FactoryApp", filename};
                case "pref":
                    return new String[]{"pref", filename};
            }

            return null;

        } catch (IOException e) {
            e.printStackTrace();
        } catch (StringIndexOutOfBoundsException e) {
            CameralyzerLog.error(TAG, "path invalid : " + path);
        }

        return null;
    }

    @JavascriptInterface
    public boolean delete(String path) {
        mPathInfo = parsePath(path);
        if(mPathInfo == null) return false;

        // Passes only the name part, with null data, to writeCalibrationFile.
        return WebApp.getInstance().writeCalibrationFile(mPathInfo[1], null);
    }

    /**
     * Does the same read as readByte64 but returns the raw bytes; it is not exposed to JavaScript.
     */
    public byte[] readByte(String path) {
        mPathInfo = parsePath(path);
        if(mPathInfo == null) return null;

        byte[] buffer = WebApp.getInstance().readByteFromSystem(mPathInfo[0], mPathInfo[1]);
        if(buffer == null) {
            CameralyzerLog.error(TAG, "readByte64 read fail for path " + path);
            return null;
        }

        return buffer;
    }

    @JavascriptInterface
    public String readByte64(String path) {
        mPathInfo = parsePath(path);
        if(mPathInfo == null) return null;

        byte[] buffer = WebApp.getInstance().readByteFromSystem(mPathInfo[0], mPathInfo[1]);
        if(buffer == null) {
            CameralyzerLog.error(TAG, "readByte64 read fail for path " + path);
            return null;
        }
        CameralyzerLog.info(TAG, "readByte64 " + mPathInfo[0] + ", " + mPathInfo[1]);


        // Uses the standard Base64 alphabet with padding.
        return Base64.getEncoder().encodeToString(buffer);
    }

    @JavascriptInterface
    public String readString(String path) {
        mPathInfo = parsePath(path);
        if(mPathInfo == null) return null;

        String str = WebApp.getInstance().readSystem(mPathInfo[0], mPathInfo[1]);
        CameralyzerLog.debug(TAG, "readString: " + str + " , " + mPathInfo[0] + " , " + mPathInfo[1]);

        return str;
    }

    public boolean writeByte(String path, String hexByte) {
        CameralyzerLog.debug(TAG, "writeByte: " + path);
        mPathInfo = parsePath(path);
        if(mPathInfo == null) return false;

        return WebApp.getInstance().writeSystem(mPathInfo[1], hexByte);
    }

    @JavascriptInterface
    public boolean writeByte64(String path, String buffer) {
        mPathInfo = parsePath(path);
        if(mPathInfo == null) return false;

        // The text is decoded as standard Base64 first; malformed input makes the decoder throw
        // IllegalArgumentException before anything is written.
        return WebApp.getInstance().writeCalibrationFile(mPathInfo[1], Base64.getDecoder().decode(buffer));
    }

    @JavascriptInterface
    public boolean writeString(String path, String str) {
        mPathInfo = parsePath(path);
        if(mPathInfo == null) return false;
        CameralyzerLog.debug(TAG, "writeString: " + mPathInfo[0] + " , " + mPathInfo[1]);

        // Preference entries go to the factory service's prefs, where readString reads them. All
        // other known locations use writeSystem, which takes only the file name part.
        switch(mPathInfo[0]) {
            case "seckey":
            case "efs/FactoryApp":
            case "efs":
            case "sysfs":
                return WebApp.getInstance().writeSystem(mPathInfo[1], str);
            case "pref":
                return WebApp.getInstance().writeRemotePref(mPathInfo[1], str);
            // This includes "octa_cell_id", whose location part matches no case, so writing it
            // returns false.
            default:
                return false;
        }
    }

}
