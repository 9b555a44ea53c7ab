package com.sec.factory.cameralyzer;

import android.content.Context;
import android.view.Display;

public class FoldUtil {
    /**
     * True when the context shows on the device's main (default) display.
     */
    public static boolean isMainLcd(Context context) {
        return context.getDisplay().getDisplayId() == Display.DEFAULT_DISPLAY;
    }
}
