package com.samsung.android.view;

import android.content.ComponentName;

/**
 * Stand-in for the device's SemWindowManager: on the device an activity asks it for system keys
 * (home, app switch, power); here every key already reaches the activity, so the request is
 * granted (true is returned) and nothing changes.
 */
public class SemWindowManager {
    private static final SemWindowManager INSTANCE = new SemWindowManager();

    public static SemWindowManager getInstance() {
        return INSTANCE;
    }

    public boolean requestSystemKeyEvent(int keyCode, ComponentName componentName, boolean request) {
        return true;
    }
}
