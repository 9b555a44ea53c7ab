/*
 * Lets page script build one Android broadcast Intent through chained calls that set the action
 * and string, double or int extras, then send it through the module's context. The same Intent
 * object is kept for the module's life, so the action and extras persist after send, and later
 * sends carry them unless they are overwritten under the same key.
 */
package com.sec.factory.cameralyzer.module;

import android.content.Context;
import android.content.Intent;
import android.webkit.JavascriptInterface;

import com.sec.factory.cameralyzer.CameralyzerLog;

public class Broadcaster extends Module {
    Intent mIntent;
    String mAction = "";

    public Broadcaster(Context context, String id) {
        super(context, id);

        TAG = "CZR/Broadcaster";
        mIntent = new Intent();
    }

    @JavascriptInterface
    public Broadcaster action(String action) {
        mIntent.setAction(action);
        return this;
    }

    @JavascriptInterface
    public double getDouble(String name) {
        // Missing extras read back as -1 here and in getInt, and as null in getString.
        return mIntent.getDoubleExtra(name, -1);
    }

    @JavascriptInterface
    public int getInt(String name) {
        return mIntent.getIntExtra(name, -1);
    }

    @JavascriptInterface
    public String getString(String name) {
        return mIntent.getStringExtra(name);
    }

    @JavascriptInterface
    public Broadcaster put(String name, String text) {
        mIntent.putExtra(name, text);
        return this;
    }

    @JavascriptInterface
    public Broadcaster putDouble(String name, double value) {
        mIntent.putExtra(name, value);
        return this;
    }

    @JavascriptInterface
    public Broadcaster putInt(String name, int value) {
        mIntent.putExtra(name, value);
        return this;
    }

    @JavascriptInterface
    public void send() {
        // Only a result extra is logged, and it is read as a string.
        if(mIntent.hasExtra("result")) {
            CameralyzerLog.info(TAG, "send: result - " + mIntent.getStringExtra("result"));
        }
        mContext.sendBroadcast(mIntent);
    }

    @Override
    public void release() {

    }
}
