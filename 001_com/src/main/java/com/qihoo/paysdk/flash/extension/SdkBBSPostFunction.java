/*
 * Opens a forum posting screen with an optional image path. It launches ContainerActivity with
 * function code 23, and nothing reports back to the AIR side.
 */
package com.qihoo.paysdk.flash.extension;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.qihoopay.insdk.activity.ContainerActivity;
import com.qihoopay.insdk.matrix.Matrix;

public class SdkBBSPostFunction implements FREFunction {
	private static final String TAG = "SdkBBSPostFunction";
	private Activity activity;

	@Override
	public FREObject call(FREContext freContext, FREObject[] args) {
		activity = freContext.getActivity();

		boolean isLandscape = false;
		String imagePath = null;
		try {
			// Both reads share one try, so a failure on the first skips the second and leaves
			// imagePath null.
			isLandscape = args[0].getAsBool();
			imagePath = args[1].getAsString();
		} catch (Exception e) {
			e.printStackTrace();
		}

		doSdkBBSPost(isLandscape, imagePath);
		return null;
	}

	/**
	 * 论坛发帖并截屏
	 */
	protected void doSdkBBSPost(boolean isLandscape, String imagePath) {
		Bundle bundle = new Bundle();
		bundle.putBoolean("screen_orientation", isLandscape);
		// imagePath may be null here and is passed through unchanged.
		bundle.putString("snap_path", imagePath);
		bundle.putInt("function_code", 23);
		Intent intent = new Intent(activity, ContainerActivity.class);
		intent.putExtras(bundle);
		Matrix.invokeActivity(activity, intent, null);
	}
}
