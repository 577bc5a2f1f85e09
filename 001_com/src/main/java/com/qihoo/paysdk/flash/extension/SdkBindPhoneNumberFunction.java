/*
 * Starts phone-number binding from AIR. call() requires a non-empty access token and value, then
 * launches ContainerActivity with function code 21 and the orientation flag. The outcome arrives
 * later as a "status_bindPhoneNumber" status event on the saved context.
 */
package com.qihoo.paysdk.flash.extension;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;
import com.qihoopay.insdk.activity.ContainerActivity;
import com.qihoopay.insdk.matrix.Matrix;

public class SdkBindPhoneNumberFunction implements FREFunction {
	private static final String TAG = "SdkBindPhoneNumberFunction";
	private Activity activity;

	@Override
	public FREObject call(FREContext freContext, FREObject[] args) {
		mFreContext = freContext;
		activity = freContext.getActivity();

		// Only args[1] and args[2] are null-checked; args[0] is read inside the try below.
		if (args[1] != null && args[2] != null){
			boolean isLandscape = false;
			String accessTokenParam = null;
			String valueParam = null;
			try {
				// If args[0] is null, the exception skips both string reads, so both stay null and
				// the request is rejected with a toast.
				isLandscape = args[0].getAsBool();
				accessTokenParam = args[1].getAsString();
				valueParam = args[2].getAsString();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			if(TextUtils.isEmpty(accessTokenParam) || TextUtils.isEmpty(valueParam)){
				Toast.makeText(activity, "", Toast.LENGTH_LONG).show();
				return null;
			}
			
			doSdkBindPhoneNum(isLandscape);
		}else{
			Toast.makeText(activity, "", Toast.LENGTH_LONG).show();
		}
		
		return null;
	}

	private FREContext mFreContext;

	protected void doSdkBindPhoneNum(boolean isLandscape) {
		Bundle bundle = new Bundle();
		bundle.putBoolean("screen_orientation", isLandscape);
		bundle.putInt("function_code", 21);

		Intent intent = new Intent(activity, ContainerActivity.class);
		intent.putExtras(bundle);

		Matrix.invokeActivity(activity, intent, new IDispatcherCallback() {
			@Override
			public void onFinished(String data) {
				// A null result is sent as an empty string.
				if (data == null) {
					data = "";
				}

				mFreContext.dispatchStatusEventAsync("status_bindPhoneNumber", data);
			}
		});
	}
}
