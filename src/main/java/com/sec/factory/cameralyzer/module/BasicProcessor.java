/*
 * Base for frame processors that a script drives: subclasses implement compute on an ImageFrame,
 * the script names its callback through setListener, and postCallback sends a result string
 * through that stored callback.
 */
package com.sec.factory.cameralyzer.module;

import android.content.Context;
import android.webkit.JavascriptInterface;

public abstract class BasicProcessor extends Module implements FrameListener {
    protected JsCallback mProcessedCallback;

    public BasicProcessor(Context context, String id) {
        super(context, id);
        TAG = "CZR/BasicProcessor";
    }

    @JavascriptInterface
    public abstract String compute(ImageFrame inputImage);

    public void postCallback(String ret) {
        postCallback(this.mProcessedCallback, ret);
    }

    @JavascriptInterface
    public void setListener(String id) {
        this.mProcessedCallback = makeCallback(id);
    }
}
