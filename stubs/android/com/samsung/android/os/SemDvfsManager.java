package com.samsung.android.os;

import android.content.Context;

/**
 * Stand-in for the device's CPU governor client (SemDvfsManager): it keeps the requested minimum
 * and whether it is held, and governs nothing.
 */
public class SemDvfsManager {
    private final int[] supportedFrequency;
    private int value;
    private boolean acquired;

    private SemDvfsManager(int[] supportedFrequency) {
        this.supportedFrequency = supportedFrequency;
    }

    public static SemDvfsManager createInstance(Context context, String name, int type) {
        return new SemDvfsManager(new int[]{Runtime.getRuntime().availableProcessors()});
    }

    public int[] getSupportedFrequency() {
        return supportedFrequency;
    }

    public void setDvfsValue(int value) {
        this.value = value;
    }

    public void acquire(int timeout) {
        acquired = true;
    }

    public void release() {
        acquired = false;
    }
}
