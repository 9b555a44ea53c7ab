/*
 * Wraps a list of strings so JavaScript can read items by index and test membership; the varargs
 * constructor copies into a resizable ArrayList, while the list constructor keeps the given list
 * itself.
 */
package com.sec.factory.cameralyzer.module;

import android.webkit.JavascriptInterface;

import java.util.ArrayList;
import java.util.Arrays;

public class StringWebArray extends WebArray<String> {

	public StringWebArray(String... array) {
		super(array);
		mArray = new ArrayList<>(Arrays.asList(array));
	}

	public StringWebArray(ArrayList<String> array) {
		super(array);
		mArray = array;
	}

	public StringWebArray() {
		super();
	}

	@JavascriptInterface
	public String get(int index) {
		return mArray.get(index);
	}

	@JavascriptInterface
	public boolean contains(String item) {
		return mArray.contains(item);
	}

}
