/*
 * A module with nothing to release; release is empty.
 */
package com.sec.factory.cameralyzer.module;

import android.content.Context;

public class Utils extends Module {

	public Utils(Context context) {
		super(context, null);
	}

	@Override
	public void release() {

	}
}
