/*
 * Base class for objects exposed to a WebView's JavaScript. It holds a name, a context, and the
 * target window and object id that callbacks are addressed to. makeCallback builds callbacks from
 * the current target, and postCallback snapshots one and sends it as a JSON web message on the
 * WebView's thread. setJsTarget should run before makeCallback(String), since that overload reads
 * the stored target. close hands the module to WebApi for release.
 */
package com.sec.factory.cameralyzer.module;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.Keep;
import android.webkit.JavascriptInterface;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebView;

import com.sec.factory.cameralyzer.CameralyzerLog;
import com.sec.factory.cameralyzer.WebApp;

public abstract class Module implements AutoCloseable {

    protected Context mContext;
    protected String mName;
    protected WebView mWebView;
    /**
     * Stay empty and -1 until setJsTarget sets them.
     */
    protected String mTargetWindow = "";
    protected int mObjectId = -1;
    protected String TAG;

    @JavascriptInterface
    @Override
    final public void close() {
        WebApi.getInstance().releaseModule(this);
    }

    /**
     * A null name or the literal string 'undefined' falls back to the class's simple name; the log
     * tag is always 'CZR/' plus the chosen name.
     */
    private void setName(String name) {
        if (name == null || name.equals("undefined")) {
            name = this.getClass().getSimpleName();
        }
        mName = name;
        TAG = "CZR/" + mName;
    }

    /**
     * Leaves the name, context and tag unset.
     */
    protected Module() {
    }

    public Module(Context context, String name) {
        setName(name);
        mContext = context;
    }

    // Return the module name.
    @JavascriptInterface
    public String getName() {
        return mName;
    }

    @JavascriptInterface
    public String className() {
        return getClass().getSimpleName();
    }

    @JavascriptInterface
    public int getObjectId() {
        return mObjectId;
    }

    // Releases the resources held by the module.
    public abstract void release();

    public JsCallback makeCallback(String target, int id, String fun, String data) {
        return new JsCallback(target, id, fun, data);
    }

    /**
     * Returns null for a null or empty function name. Otherwise the callback carries the current
     * target window and object id, with a quoted empty string as data.
     */
    public JsCallback makeCallback(String fun) {

        if(fun == null || fun.isEmpty()){
            return null;
        }

        return makeCallback(mTargetWindow, mObjectId, fun, "''");
    }

    /**
     * Does nothing when there is no WebApp instance or no WebView; cb must not be null.
     */
    public void postCallback(JsCallback cb) {

        WebApp app = WebApp.getInstance();
        if(app == null) {
            return;
        }

        WebView webView = app.getWebView().getWebView();
        if(webView == null) {
            return;
        }

        // do not use singleton js callback object.
        JsCallback copy = new JsCallback(cb.target, cb.objId, cb.funName, cb.data);


        // Runs on the WebView's thread. A fresh message channel is made for each post, and its
        // second port is sent with the message to any origin, given by the '*' URI.
        webView.post(()-> {
            CameralyzerLog.d(TAG, "run: postCallback");
            WebMessagePort[] channels = webView.createWebMessageChannel();
            if (channels != null) {
                webView.postWebMessage(new WebMessage(copy.toJson(), new WebMessagePort[]{channels[1]}), Uri.parse("*"));
            }
        });
    }

    /**
     * Parse a string which contains an array of integers, separated by comma ','
     * Example string: "1,10,100"
     */
    private int[] stringToIntArray(String s) {
        // Integer.parseInt rejects blanks and spaces, so '1, 2' throws NumberFormatException at '
        // 2'. split drops trailing empty pieces, so '1,2,' yields two values.
        String[] ss = s.split(",");
        int[] ia = new int[ss.length];
        for (int i = 0; i < ss.length; ++i) {
            ia[i] = Integer.parseInt(ss[i]);
        }
        return ia;
    }

    /**
     * Parse a string which contains an array of numbers, separated by comma ','
     * Example string: "1,10,100"
     */
    private double[] stringToDoubleArray(String s) {
        // Splits the same way; Double.parseDouble trims spaces, so ' 2.5' is accepted.
        String[] ss = s.split(",");
        double[] ia = new double[ss.length];
        for (int i = 0; i < ss.length; ++i) {
            ia[i] = Double.parseDouble(ss[i]);
        }
        return ia;
    }

    /**
     * Parse a string which contains an array of strings, separated by comma ','
     * Example string: "abc,def,g,h"
     */
    private String[] stringToStringArray(String s) {
        return s.split(",");
    }

    @Keep
    @JavascriptInterface
    public void setJsTarget(String name, int id) {
        CameralyzerLog.d(TAG, "setJsTarget: " + id);
        mTargetWindow = name;
        // makeCallback(String) reads these values only when it is called, so callbacks made
        // earlier keep the old target.
        mObjectId = id;
    }

    public void setWebView(WebView webView) {
        mWebView = webView;
    }

    public void setContext(Context context) {
        mContext = context;
    }

    @Override
    public String toString() {
        return getName();
    }


    /**
     * Overwrites data on the passed callback itself, so a shared callback keeps the last data. The
     * copy in postCallback(cb) keeps each queued message separate.
     */
    public void postCallback(JsCallback cb, String data) {
        cb.data = data;
        postCallback(cb);
    }
}
