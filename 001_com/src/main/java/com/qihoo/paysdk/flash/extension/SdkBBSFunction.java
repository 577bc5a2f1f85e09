/*
 * Opens a forum screen from AIR. It converts the first argument to an orientation flag and
 * launches ContainerActivity with function code 8.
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

public class SdkBBSFunction implements FREFunction {
	private static final String TAG = "SdkBBSFunction";
	private Activity activity;

	@Override
	public FREObject call(FREContext freContext, FREObject[] args) {
		activity = freContext.getActivity();

		boolean isLandscape = false;
		try {
			isLandscape = args[0].getAsBool();
		} catch (Exception e) {
			e.printStackTrace();
		}

		doSdkBBS(isLandscape);
		return null;
	}

	protected void doSdkBBS(boolean isLandscape) {
		Bundle bundle = new Bundle();
		bundle.putBoolean("screen_orientation", isLandscape);
		bundle.putInt("function_code", 8);
		Intent intent = new Intent(activity, ContainerActivity.class);
		intent.putExtras(bundle);
		// A null callback means nothing reports back to the AIR side.
		Matrix.invokeActivity(activity, intent, null);
	}
}
