/*
 * A growable list of arbitrary objects that WebView JavaScript can build and read through the
 * annotated add, get and getArray methods. getArray returns the live backing list itself.
 */
package com.sec.factory.cameralyzer.module;

import android.webkit.JavascriptInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class JsArray extends WebArray<Object> {

    public JsArray() {
        items = new ArrayList<>();
    }

    public JsArray(Object ... objects) {
        super(objects);
        // This replaces whatever list the superclass set with a mutable ArrayList, so add still
        // works on an array built from varargs.
        items = new ArrayList<Object>(Arrays.asList(objects));
    }
    @JavascriptInterface
    public void add( Object value){
        items.add(value);
    }
    @JavascriptInterface
    public Object get(int index){
        return items.get(index);
    }
    @JavascriptInterface
    public List<Object> getArray(){
        return items;
    }
}
