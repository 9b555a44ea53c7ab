/*
 * Holds numbers as Doubles for page script, converting Java arrays, varargs or an android Size on
 * construction, and lets script test membership, make a new empty array and read by index.
 */
package com.sec.factory.cameralyzer.module;

import android.util.Size;
import android.webkit.JavascriptInterface;

import java.util.ArrayList;

public class NumberWebArray extends WebArray<Double> {
    public NumberWebArray(ArrayList<Double> mArray) {
        super(mArray);
    }

    public NumberWebArray() {
        mArray = new ArrayList<>();
    }

    public NumberWebArray(double ... vals) {
        mArray = new ArrayList<>(vals.length);
        for (double each: vals)
            mArray.add(each);
    }

    public NumberWebArray(Size a) {
        mArray = new ArrayList<>();
        // A Size becomes two elements, width then height, so 640x480 gives [640.0, 480.0].
        mArray.add((double)a.getWidth());
        mArray.add((double)a.getHeight());
    }

    public NumberWebArray(byte ... vals) {
        mArray = new ArrayList<>(vals.length);
        // Masking with 0xFF reads bytes as unsigned, so byte -1 becomes 255.0.
        for (byte each: vals)
            mArray.add((double)(each & 0xFF));
    }

    public NumberWebArray(float ... vals) {
        mArray = new ArrayList<>(vals.length);
        for (float each: vals)
            mArray.add((double)each);
    }

    public NumberWebArray(int ... vals) {
        mArray = new ArrayList<>(vals.length);
        for (int each: vals)
            mArray.add((double)each);
    }

    @JavascriptInterface
    public boolean contains(double e) {
        // The argument is boxed and compared with Double.equals, so NaN matches NaN and 0.0 does
        // not match -0.0.
        return mArray.contains(e);
    }

    @JavascriptInterface
    public NumberWebArray create() {
        // Returns a new empty array that shares nothing with this one.
        return new NumberWebArray();
    }

    @JavascriptInterface
    public double get(int i) {
        // Unboxes the stored Double; an index out of range throws IndexOutOfBoundsException.
        return mArray.get(i);
    }
}
