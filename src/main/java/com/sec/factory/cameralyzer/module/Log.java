/*
 * Gives page script leveled logging that goes to logcat and, for non-debug levels, to one
 * append-mode file that every instance shares through static fields. The file stream is opened by
 * the first constructor that finds it null, and closeLog closes it so that a later constructor
 * reopens it. The single-argument overloads use the instance tag, which is CZR/ plus the
 * constructor id, or CZR/LOG when the id is null or empty.
 */
package com.sec.factory.cameralyzer.module;

import android.content.Context;
import android.webkit.JavascriptInterface;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class Log extends Module {
    private String mTag = "CZR/Log";
    /**
     * With the default of 3, d1 to d3 reach logcat while d4 and d5 do not; d always does.
     */
    private int mLevel = 3;

    private static FileOutputStream logFile = null;
    private static SimpleDateFormat formatter = new SimpleDateFormat("MM-dd HH:mm:ss.SSS");

    public Log(Context context, String id) {
        super(context, id);
        mTag = id != null && !id.isEmpty() ? "CZR/" + id : "CZR/LOG";
        if(logFile == null) {
            try {
                // If the file cannot be opened, the stream stays null and only logcat output
                // happens until a later constructor succeeds.
                logFile = new FileOutputStream("/sdcard/log/camera_czr.log", true);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    public static void closeLog() {
        if(logFile != null) {
            try {
                logFile.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            logFile = null;
        }
    }

    @JavascriptInterface
    public void d(String tag, String msg) {
        log(tag, msg, "D0", true);
    }

    @JavascriptInterface
    public void d1(String tag, String msg) {
        log(tag, msg, "D1", mLevel >= 1);
    }

    @JavascriptInterface
    public void d2(String tag, String msg) {
        log(tag, msg, "D2", mLevel >= 2);
    }

    @JavascriptInterface
    public void d3(String tag, String msg) {
        log(tag, msg, "D3", mLevel >= 3);
    }

    @JavascriptInterface
    public void d4(String tag, String msg) {
        log(tag, msg, "D4", mLevel >= 4);
    }

    @JavascriptInterface
    public void d5(String tag, String msg) {
        // Goes to logcat only and never through log, so it never reaches the file.
        if(mLevel >= 5)
            android.util.Log.d(tag, msg);
    }

    @JavascriptInterface
    public void e(String tag, String msg) {
        android.util.Log.e(tag, msg);
        // Passes false because the message was already printed with its own priority; log would
        // otherwise add a duplicate debug line.
        log(tag, msg, "E0", false);
    }

    @JavascriptInterface
    public void i(String tag, String msg) {
        android.util.Log.i(tag, msg);
        log(tag, msg, "I0", false);
    }

    public void log(String tag, String msg, String level, boolean logEnabled) {
        if(logEnabled)
            android.util.Log.d(tag, msg);

        try {
            // Levels starting with D are never written to the file; a written line is the
            // timestamp, the tag, a tab, then the level, a slash and the message.
            if(logFile != null && level.charAt(0) != 'D') {
                String log = formatter.format(Calendar.getInstance().getTime()) + " " + tag + "\t" + level + "/" + msg + "\n";
                logFile.write(log.getBytes());
                logFile.flush();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void setLevel(int level) {
        d(TAG, "setLevel: " + level);
        mLevel = level;
    }

    @JavascriptInterface
    public void tag(int tag) {
        // Takes an int, so the tag becomes CZR/ followed by the number, for example CZR/7.
        mTag = "CZR/" + tag;
    }

    @JavascriptInterface
    public void v(String tag, String msg) {
        android.util.Log.v(tag, msg);
        log(tag, msg, "V0", false);
    }

    @JavascriptInterface
    public void w(String tag, String msg) {
        android.util.Log.w(tag, msg);
        // Warnings are filed with the E0 label, so in the file they read the same as errors.
        log(tag, msg, "E0", false);
    }

    @Override
    public void release() {
    }

    @JavascriptInterface
    public void d(String msg) { d(mTag, msg); }
    @JavascriptInterface
    public void d1(String msg) { d1(mTag, msg); }
    @JavascriptInterface
    public void d2(String msg) { d2(mTag, msg); }
    @JavascriptInterface
    public void d3(String msg) { d3(mTag, msg); }
    @JavascriptInterface
    public void d4(String msg) { d4(mTag, msg); }
    @JavascriptInterface
    public void d5(String msg) { d5(mTag, msg); }
    @JavascriptInterface
    public void e(String msg) { e(mTag, msg); }
    @JavascriptInterface
    public void i(String msg) { i(mTag, msg); }
    @JavascriptInterface
    public void v(String msg) { v(mTag, msg); }
    @JavascriptInterface
    public void w(String msg) { w(mTag, msg); }
}
