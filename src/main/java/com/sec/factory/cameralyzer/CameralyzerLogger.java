/*
 * Appends text records to files under /sdcard/log. checkCalFileAccess validates one
 * calibration-file read or write, looks up the target's size and modification time through a
 * LogFileProvider, and appends a one-line audit record with an OK or NG verdict; logCalFileAccess
 * runs it with a provider backed by the real file system. logCzr appends timestamped lines to a
 * stream it opens once and keeps. logCzrError, which AppState calls for each reported error, opens
 * the file, writes a multi-line block and closes it on every call. Each method returns false on
 * failure instead of throwing.
 */
package com.sec.factory.cameralyzer;

import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class CameralyzerLogger {

    /**
     * Month-day and time with no year, shared by all three log writers.
     */
    private static SimpleDateFormat format = new SimpleDateFormat("MM-dd HH:mm:ss.SSS");
    /**
     * Opened on the first logCzr call and reused afterwards; nothing here closes it.
     */
    private static FileOutputStream czrLogstream = null;

    private static final String[] allowedCalFiles = new String[] {
        "camera_tilt_calibration_info"
    };

    /**
     * Supplies both the audit log stream and the File for the checked path, so callers can pass
     * their own provider in place of the file system.
     */
    public interface LogFileProvider {
        OutputStream openLogStream() throws FileNotFoundException;
        File getFile(String filePath);
    }

    public static boolean logCalFileAccess(String path, byte[] data, int mode, boolean isSuccess){
        return checkCalFileAccess(path, data, mode, isSuccess,null);
    }
    /**
     * Returns true without logging when the device first shipped below API 31 or on non-factory
     * builds, so callers do not treat those cases as failures; false means bad input or a failed
     * log write.
     */
    public static boolean checkCalFileAccess(String path, byte[] data, int mode, boolean isSuccess, LogFileProvider provider) {
        if(android.os.Build.VERSION.DEVICE_INITIAL_SDK_INT < 31) {
            CameralyzerLog.w("CZR/CameralyzerLogger", "logCalFileAccess is not supported on os version : " + android.os.Build.VERSION.DEVICE_INITIAL_SDK_INT);
            return true;
        }
        if(!CameraUtils.isFactoryBinary()) {
            CameralyzerLog.w("CZR/CameralyzerLogger", "logCalFileAccess is not supported on user");
            return true;
        }

        if(TextUtils.isEmpty(path)) {
            CameralyzerLog.e("CZR/CameralyzerLogger", "logCalFileAccess invalid file path input : " + path);
            return false;
        }


        boolean isSupportedFile = false;
        for(String s : allowedCalFiles) {
            // A substring match, so any path containing an allowed name passes, such as
            // "/data/x/camera_tilt_calibration_info.bin".
            if(path.contains(s)) isSupportedFile = true;
        }

        if(!isSupportedFile) {
            CameralyzerLog.e("CZR/CameralyzerLogger", "logCalFileAccess unsupported file request : " + path);
            return false;
        }

        // Mode 0 means read and mode 1 means write.
        if(mode != 0 && mode != 1) {
            CameralyzerLog.e("CZR/CameralyzerLogger", "logCalFileAccess invalid mode input : " + mode);
            return false;
        }
        if (provider == null) {
            provider = new LogFileProvider() {
                @Override
                public OutputStream openLogStream() throws FileNotFoundException {
                    return new FileOutputStream("/sdcard/log/camera_file_access.log", true);
                }
                @Override
                public File getFile(String path) {
                    return new File(path);
                }
            };
        }

        try{
            long file_size = 0;
            String lastModifiedTime = "Not exists";
            File file = provider.getFile(path);
            // A missing file is logged with size 0 and "Not exists".
            if(file.exists()) {
                long lastModifiedLong = file.lastModified();
                Date lastModifiedDate = new Date(lastModifiedLong);
                lastModifiedTime = format.format(lastModifiedDate);
                file_size = file.length();
            }
            OutputStream logstream = provider.openLogStream();
            StringBuilder sb = new StringBuilder();
            sb.append(format.format(Calendar.getInstance().getTime()) + ", ");
            sb.append("process : " + AppState.getProcess() + ", ");
            sb.append((mode == 0 ? "READ " : "WRITE") + ", ");
            sb.append("file path : " + path + ", ");
            sb.append("last modified : " + lastModifiedTime + ", ");
            sb.append("data size : " + (data == null ? 0 : data.length) + ", ");
            sb.append("file size : " + file_size + ", ");
            // A read whose data length differs from the file size is NG whatever isSuccess says:
            // reading 100 bytes of a 128-byte file logs NG. In every other case isSuccess decides.
            sb.append("access result : " + (mode == 0 && (int) file_size != (data == null? 0:data.length) ? "NG" : isSuccess ? "OK" : "NG") + "\n");
            logstream.write(sb.toString().getBytes());
            logstream.flush();
            logstream.close();
        } catch (SecurityException e) {
            CameralyzerLog.e("CZR/CameralyzerLogger", "logCalFileAccess SecurityException : " + path);
            return false;
        } catch (FileNotFoundException e) {
            CameralyzerLog.e("CZR/CameralyzerLogger", "logCalFileAccess FileNotFoundException in /sdcard/log/camera_file_access.log for : " + path);
            return false;
        } catch (IOException e) {
            CameralyzerLog.e("CZR/CameralyzerLogger", "logCalFileAccess IOException in /sdcard/log/camera_file_access.log for : " + path);
            return false;
        }

        return true;
    }

    public static boolean logCzr(String phase, String level, String msg) {
        try {
            if (czrLogstream == null) {
                // On FileNotFoundException the field stays null and the next call tries again.
                czrLogstream = new FileOutputStream("/sdcard/log/camera_czr.log", true);
            }

            StringBuilder sb = new StringBuilder();
            sb.append(format.format(Calendar.getInstance().getTime()));
            sb.append(" ");
            sb.append(phase);
            sb.append("\t");
            sb.append(level);
            sb.append("/");
            sb.append(msg);
            sb.append("\n");
            czrLogstream.write(sb.toString().getBytes());
            czrLogstream.flush();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public static boolean logCzrError(String phase, String code, String comment) {

        try {
            // A fresh append stream for each error, closed after the write.
            FileOutputStream logstream = new FileOutputStream("/sdcard/log/camera_czr_error.log", true);
            StringBuilder sb = new StringBuilder();
            // When AppState calls this, phase holds the level name, such as Warning, which heads
            // the block.
            sb.append("####### " + phase + " #######\n");
            sb.append("    time : " + format.format(Calendar.getInstance().getTime()) + "\n");
            sb.append("    error code : " + code + "\n");
            // The process and version lines are written with empty values.
            sb.append("    process : " + "\n");
            sb.append("    version : " + "\n");
            sb.append("    comment : " + comment + "\n");
            sb.append("   " + code + "  -  " + comment + "\n");
            logstream.write(sb.toString().getBytes());
            logstream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
}
