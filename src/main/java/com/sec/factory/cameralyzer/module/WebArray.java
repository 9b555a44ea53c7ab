/*
 * A generic list exposed to scripts as a Module, reporting its size, each item as text or as a
 * number, and the whole list as text.
 */
package com.sec.factory.cameralyzer.module;

import android.webkit.JavascriptInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class WebArray<T> extends Module {
    protected List<T> items;

    public WebArray() {
        super(null, "WebArray");
        this.items = new ArrayList<T>();
    }

    public WebArray(T... items) {
        super(null, "WebArray");
        this.items = new ArrayList<T>(Arrays.asList(items));
    }

    @JavascriptInterface
    private T get(int index) {
        return items.get(index);
    }

    @JavascriptInterface
    public int size() {
        return items.size();
    }

    @Override
    @JavascriptInterface
    public String toString() {
        // One item prints bare, no items print as empty text, and more print as a parenthesized
        // comma list: 1, 2, 3 gives (1,2,3), with substring(1) cutting the leading comma.
        if (size() == 1) {
            return items.get(0).toString();
        }
        if (size() == 0) {
            return "";
        }
        String ret = "";
        Iterator<T> iterator = items.iterator();
        while (iterator.hasNext()) {
            ret += "," + iterator.next().toString();
        }
        return "(" + ret.substring(1) + ")";
    }

    @JavascriptInterface
    public String toString(int i) {
        return items.get(i).toString();
    }

    @JavascriptInterface
    public double toNumber(int i) {
        // Parses the item's text, so an item that is not numeric throws NumberFormatException.
        return Double.parseDouble(items.get(i).toString());
    }

    @Override
    public void release() {

    }
}
