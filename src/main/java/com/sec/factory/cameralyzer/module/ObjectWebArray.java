/*
 * Holds arbitrary objects for page script, with add, indexed get and access to the backing list.
 */
package com.sec.factory.cameralyzer.module;

import android.webkit.JavascriptInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ObjectWebArray extends WebArray<Object> {

    public ObjectWebArray(ArrayList<Object> mArray) {
        super(mArray);
        this.mArray = mArray;
    }

    public ObjectWebArray() {
        mArray = new ArrayList<>();
    }


    public ObjectWebArray(Object ... vals){
        super(vals);
        // The varargs are copied into a resizable ArrayList, so add works; Arrays.asList alone
        // gives a fixed-size list.
        mArray= new ArrayList<>(Arrays.asList(vals));
    }

    @JavascriptInterface
    @Override
    public void add(Object e) {
        mArray.add(e);
    }

    @JavascriptInterface
    public Object get(int i) {
        return mArray.get(i);
    }

    @JavascriptInterface
    public List<Object> getArray(){
        // Returns the backing list itself, so changes made through it show in this array.
        return (List<Object>)mArray;
    }
}
