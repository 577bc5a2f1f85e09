/*
 * Initializes Matrix in non-debug mode for the current activity. Its result arrives asynchronously
 * as a "status_init" status event.
 */
package com.qihoo.paysdk.flash.extension;

import android.app.Activity;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;
import com.qihoopay.insdk.matrix.Matrix;

public class SdkInitFunction implements FREFunction {
	private static final String TAG = "SdkInitFunction";
	private Activity activity;

	@Override
	public FREObject call(FREContext freContext, FREObject[] args) {
		mFreContext = freContext;
		activity = freContext.getActivity();

		try {
			Matrix.init(activity, false, new IDispatcherCallback() {

				@Override
				public void onFinished(String data) {
					if (data == null) {
						data = "";
					}

					mFreContext.dispatchStatusEventAsync("status_init", data);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	private FREContext mFreContext;
}
