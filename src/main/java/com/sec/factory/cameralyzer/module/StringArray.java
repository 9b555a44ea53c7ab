/*
 * A WebArray of strings that adds lookup by index and a membership test for scripts; the varargs
 * constructor keeps its items in a modifiable ArrayList.
 */
package com.sec.factory.cameralyzer.module;

import android.webkit.JavascriptInterface;

import java.util.ArrayList;
import java.util.Arrays;

public class StringArray extends WebArray<String> {
    public StringArray() {
        super();
    }

    public StringArray(String... items) {
        super(items);
        this.items = new ArrayList<String>(Arrays.asList(items));
    }

    @JavascriptInterface
    public boolean contains(String serial) {
        return items.contains(serial);
    }

    @JavascriptInterface
    public String get(int i) {
        return items.get(i);
    }
}
