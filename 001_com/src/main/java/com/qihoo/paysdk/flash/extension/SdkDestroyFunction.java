/*
 * Shuts down Matrix for the current activity and returns null. Any exception is printed and
 * swallowed.
 */
package com.qihoo.paysdk.flash.extension;

import android.app.Activity;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.qihoopay.insdk.matrix.Matrix;

public class SdkDestroyFunction implements FREFunction {
	private static final String TAG = "SdkDestroyFunction";
	private Activity activity;

	@Override
	public FREObject call(FREContext freContext, FREObject[] args) {
		activity = freContext.getActivity();
		try {
			Matrix.destroy(activity);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}
}
