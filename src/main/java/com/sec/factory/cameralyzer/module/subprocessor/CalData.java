/*
 * Keeps one float per CalItem, keyed by the constant's name in enum declaration order. The values
 * array is matched to the constants by position.
 */
package com.sec.factory.cameralyzer.module.subprocessor;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class CalData {
    private Map<String, Float> values;

    public CalData(float[] values) {
        this.values = new LinkedHashMap<>();

        loadValues(values);
    }

    /**
     * Clears the map and refills it, so the previous values are dropped. The array must hold at
     * least one entry per CalItem constant, or the lookup throws ArrayIndexOutOfBoundsException.
     * Extra entries are ignored.
     */
    public void loadValues(float[] values) {
        this.values.clear();

        int index = 0;
        for (CalItem item : CalItem.values()) {
            this.values.put(item.name(), values[index]);
            index++;
        }

        Log.i("CZR/CalData", "CalData: " + index + " items");
    }

    /**
     * Returns null for any name that is not a CalItem constant.
     */
    public Float getValue(String key) {
        return values.get(key);
    }
}
