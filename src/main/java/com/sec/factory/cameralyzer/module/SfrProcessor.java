/*
 * A BasicProcessor created with a context and an id. Its script-callable compute always returns an
 * empty string, since the loop over mRects does nothing. Frame handling, release and setRects have
 * empty bodies, and mRects starts as an empty array.
 */
package com.sec.factory.cameralyzer.module;

import android.content.Context;
import android.graphics.Rect;
import android.webkit.JavascriptInterface;

public class SfrProcessor extends BasicProcessor
{
    Rect[]   mRects = {};

    public SfrProcessor(Context context, String id) {
        super(context, id);
        // The tag is set to the base processor's string, so this class logs under that tag.
        TAG = "CZR/BasicProcessor";
    }

    @Override
    @JavascriptInterface
    public void onFrameReceived(ImageFrame frame) { }

    @Override
    public void release() {
    }

    // ==============================================================
    // ---> Api function for javascript
    // -----------------------------------------------------
    @JavascriptInterface
    public void setRects(String serialized) {
    }

    @Override
    @JavascriptInterface
    public String compute(ImageFrame frame) {
        // With no rects set, nothing is measured and the result is empty.
        for (int i = 0; i < mRects.length; i++) {

        }
        return "";
    }
}
