/*
 * Maps hardware key presses to actions chosen from page script, kept in two maps from key code to
 * event code: one for single presses and one for double presses. When event is given a key code,
 * it checks the double map first, timing presses, and then the single map; event codes starting
 * with a colon run a built-in WebView or activity action in executeEvent, and any other code, such
 * as the blank placeholder from addKeyEvent, is reported to the script callback. For the app
 * switch, home and power keys, adding a mapping calls SemWindowManager.requestSystemKeyEvent with
 * true, and removing one, or release, calls it with false.
 */
package com.sec.factory.cameralyzer.module;

import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;

import com.samsung.android.view.SemWindowManager;
import com.sec.factory.cameralyzer.CameralyzerLog;
import com.sec.factory.cameralyzer.CzrV2Activity;

import java.util.HashMap;

public class KeyHandler extends Module {
    /**
     * Holds the last instance made by createInstance; each call replaces it, and getInstance
     * returns null before the first call.
     */
    private static KeyHandler mInstance = null;
    private static final String TAG = "CZR/KeyHandler";

    HashMap<Integer, String> mSingleEvent = new HashMap();
    HashMap<Integer, String> mDoubleEvent = new HashMap();
    /**
     * Last press time per key code, updated only for keys that have a double-press mapping.
     */
    HashMap<Integer, Long> mRecentKeyTime = new HashMap();
    JsCallback mCallback;

    private final String KEY_EVENT_NONE = ":NONE";
    private final String KEY_EVENT_GO_BACK = ":GO_BACK";
    private final String KEY_EVENT_GO_NEXT = ":GO_NEXT";
    private final String KEY_EVENT_BACK_OR_FINISH = ":BACK_OR_FINISH";
    private final String KEY_EVENT_FINISH = ":FINISH";

    private KeyHandler(Context context, String id) {
        super(context, id);
    }

    public static KeyHandler createInstance(Context context) {
        CameralyzerLog.debug(TAG, "createInstance: ");
        mInstance = new KeyHandler(context, "");
        return mInstance;
    }

    public static KeyHandler getInstance() {
        CameralyzerLog.debug(TAG, "getInstance: ");
        return mInstance;
    }

    @JavascriptInterface
    public void addDoubleKeyEvent(int keyCode) {
        CameralyzerLog.info(TAG, "singleClickEvent: " + keyCode);
        if(keyCode == KeyEvent.KEYCODE_APP_SWITCH || keyCode == KeyEvent.KEYCODE_HOME || keyCode == KeyEvent.KEYCODE_POWER) {
            SemWindowManager.getInstance().requestSystemKeyEvent(keyCode, ((Activity) mWebView.getContext()).getComponentName(), true);
        }
        // The blank value is not a built-in code, so a double press of this key goes to the script
        // callback.
        mDoubleEvent.put(keyCode, " ");
    }

    @JavascriptInterface
    public void addKeyEvent(int keyCode) {
        CameralyzerLog.info(TAG, "addKeyEvent: " + keyCode);
        if(keyCode == KeyEvent.KEYCODE_APP_SWITCH || keyCode == KeyEvent.KEYCODE_HOME || keyCode == KeyEvent.KEYCODE_POWER) {
            SemWindowManager.getInstance().requestSystemKeyEvent(keyCode, ((Activity) mWebView.getContext()).getComponentName(), true);
        }
        mSingleEvent.put(keyCode, " ");
    }

    @JavascriptInterface
    public void backOnBackKey(boolean overrideButton) {
        // Maps a single back press to going back in the WebView history when that is possible.
        setSingleClickEvent(KeyEvent.KEYCODE_BACK, KEY_EVENT_GO_BACK);
    }

    @JavascriptInterface
    public void backOnBackKey() {
        backOnBackKey(true);
    }

    @JavascriptInterface
    public void backOrFinishOnBackKey(boolean overrideButton) {
        setSingleClickEvent(KeyEvent.KEYCODE_BACK, KEY_EVENT_BACK_OR_FINISH);
    }

    @JavascriptInterface
    public void backOrFinishOnBackKey() {
        backOrFinishOnBackKey(true);
    }

    public boolean event(int keyCode) {
        String singleClick = mSingleEvent.get(keyCode);
        String doubleClick = mDoubleEvent.get(keyCode);
        if(doubleClick != null) {
            // Example: presses at 1000 ms and 1300 ms make the second a double press, since 300 <
            // 500; each press stores its time, so a third press at 1600 ms counts as a double
            // again.
            Long value = mRecentKeyTime.get(keyCode);
            long current = System.currentTimeMillis();

            mRecentKeyTime.put(keyCode, current);
            // a second press within 500 ms counts as a double press
            if(value != null && (current - value) < 500L) {
                if(executeEvent(doubleClick) == false) {
                    CameralyzerLog.info(TAG, "event: double key event - keycode " + keyCode);
                    // The payload uses unquoted keys, so it is a JavaScript object literal rather
                    // than strict JSON; type is 1 for a single press and 2 for a double.
                    postCallback(mCallback, "{keyCode:" + keyCode + ",type:2}");
                }
                return true;
            }
        }

        // Reached when no double mapping exists or the press came too late to be a double, so a
        // key with both mappings runs its single action on the first press.
        if(singleClick != null) {
            if (executeEvent(singleClick) == false) {
                CameralyzerLog.info(TAG, "event: single key event - keycode " + keyCode);
                postCallback(mCallback, "{keyCode:" + keyCode + ",type:1}");
            }
            return true;
        }

        return false;
    }

    public boolean executeEvent(String eventCode) {
        switch(eventCode) {
            case KEY_EVENT_GO_BACK:
                if (mWebView.canGoBack())
                    mWebView.goBack();
                else
                    CameralyzerLog.debug(TAG, "executeEvent: can't go back");
                break;

            case KEY_EVENT_GO_NEXT:
                mWebView.goForward();
                break;

            case KEY_EVENT_BACK_OR_FINISH:
                if (mWebView.canGoBack() == false) {
                    ((CzrV2Activity)mContext).finish();
                    break;
                }
                mWebView.goBack();
                break;

            case KEY_EVENT_FINISH:
                CameralyzerLog.info(TAG, "executeEvent: KEY_EVENT_FINISH");
                ((CzrV2Activity)mContext).finish();
                break;

            // Unknown codes, including the blank placeholder, return false so that event forwards
            // the press to the script callback.
            default:
                CameralyzerLog.info(TAG, "executeEvent: eventCode - " + eventCode + ", return false");
                return false;
        }

        CameralyzerLog.info(TAG, "executeEvent: eventCode - " + eventCode + ", return true");
        return true;
    }

    @JavascriptInterface
    public void finishOnBackKey() {
        CameralyzerLog.debug(TAG, "finishOnBackKey: ");
        setSingleClickEvent(KeyEvent.KEYCODE_BACK, KEY_EVENT_FINISH);
    }

    @JavascriptInterface
    public void finishOnDoubleBackKey() {
        setDoubleClickEvent(KeyEvent.KEYCODE_BACK, KEY_EVENT_FINISH);
    }

    @JavascriptInterface
    public void idleOnBackKey() {
        // Passing :NONE removes any double back-key mapping rather than storing it.
        setDoubleClickEvent(KeyEvent.KEYCODE_BACK, KEY_EVENT_NONE);
    }

    @Override
    public void release() {
        // Sends false for all three system keys whether or not they were ever added.
        SemWindowManager.getInstance().requestSystemKeyEvent(KeyEvent.KEYCODE_APP_SWITCH, ((Activity) mWebView.getContext()).getComponentName(), false);
        SemWindowManager.getInstance().requestSystemKeyEvent(KeyEvent.KEYCODE_HOME, ((Activity) mWebView.getContext()).getComponentName(), false);
        SemWindowManager.getInstance().requestSystemKeyEvent(KeyEvent.KEYCODE_POWER, ((Activity) mWebView.getContext()).getComponentName(), false);
    }

    @JavascriptInterface
    public void removeDoubleKeyEvent(int keyCode) {
        CameralyzerLog.info(TAG, "singleClickEvent: " + keyCode);
        if(keyCode == KeyEvent.KEYCODE_APP_SWITCH || keyCode == KeyEvent.KEYCODE_HOME || keyCode == KeyEvent.KEYCODE_POWER) {
            SemWindowManager.getInstance().requestSystemKeyEvent(keyCode, ((Activity) mWebView.getContext()).getComponentName(), false);
        }
        mDoubleEvent.remove(keyCode);
    }

    @JavascriptInterface
    public void removeKeyEvent(int keyCode) {
        CameralyzerLog.info(TAG, "removeKeyEvent: " + keyCode);
        if(keyCode == KeyEvent.KEYCODE_APP_SWITCH || keyCode == KeyEvent.KEYCODE_HOME || keyCode == KeyEvent.KEYCODE_POWER) {
            SemWindowManager.getInstance().requestSystemKeyEvent(keyCode, ((Activity) mWebView.getContext()).getComponentName(), false);
        }
        mSingleEvent.remove(keyCode);
    }

    @JavascriptInterface
    public void setDoubleClickEvent(int keyCode, String eventCode) {
        // The :NONE code deletes the entry, so these setters never store it in either map.
        if(KEY_EVENT_NONE.equals(eventCode))
            mDoubleEvent.remove(keyCode);
        else
            mDoubleEvent.put(keyCode, eventCode);
    }

    @JavascriptInterface
    public void setOnKevEventCallback(String callback) {
        mCallback = makeCallback(callback);
    }

    /**
     * Not exposed to script, unlike setDoubleClickEvent; script reaches it through the back-key
     * helpers.
     */
    public void setSingleClickEvent(int keyCode, String eventCode) {
        CameralyzerLog.info(TAG, "singleClickEvent: " + keyCode);
        if(keyCode == KeyEvent.KEYCODE_APP_SWITCH || keyCode == KeyEvent.KEYCODE_HOME || keyCode == KeyEvent.KEYCODE_POWER) {
            // For system keys, a null, empty or :NONE code sends false, and any other code sends
            // true.
            if(eventCode == null || eventCode.equals(KEY_EVENT_NONE) || eventCode.isEmpty()) {
                CameralyzerLog.info(TAG, "singleClickEvent: " + keyCode + "XXXXXX BLOCK SYSTEM KEY");
                SemWindowManager.getInstance().requestSystemKeyEvent(keyCode, ((Activity) mWebView.getContext()).getComponentName(), false);
            } else {
                CameralyzerLog.info(TAG, "singleClickEvent: " + keyCode + "OOOOOOO BLOCK SYSTEM KEY");
                SemWindowManager.getInstance().requestSystemKeyEvent(keyCode, ((Activity) mWebView.getContext()).getComponentName(), true);
            }
        }
        if(eventCode.equals(KEY_EVENT_NONE))
            mSingleEvent.remove(keyCode);
        else
            mSingleEvent.put(keyCode, eventCode);
    }
}
