/*
 * Keeps a list of Double values in WebArray's items and exposes it to page JavaScript; the varargs
 * constructor widens each int to a Double, in order.
 */
package com.sec.factory.cameralyzer.module;

import android.webkit.JavascriptInterface;

import java.util.ArrayList;

public class DoubleList extends WebArray<Double> {

    public DoubleList() {
        super();
        this.items = new ArrayList<>();
    }

    @JavascriptInterface
    public boolean contains(double obj) {
        // The double is boxed, and matching uses Double.equals, so 3.0 matches only a stored 3.0.
        return items.contains(obj);
    }

    @JavascriptInterface
    public DoubleList create() {
        return new DoubleList();
    }

    @JavascriptInterface
    public double get(int i) {
        return items.get(i).doubleValue();
    }

    public DoubleList(int ... values) {
        this.items = new ArrayList<>(values.length);
        for (int i : values) {
            this.items.add(Double.valueOf(i));
        }
    }

}
