package com.sec.factory.cameralyzer;

import android.content.Context;
import android.view.Display;
import android.view.WindowManager;

public class FoldUtil {
    /**
     * True when the context shows on the device's main (default) display.
     */
    public static boolean isMainLcd(Context context) {
        // Any display id other than DEFAULT_DISPLAY gives false.
        return ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getDisplayId()
                == Display.DEFAULT_DISPLAY;
    }
}
