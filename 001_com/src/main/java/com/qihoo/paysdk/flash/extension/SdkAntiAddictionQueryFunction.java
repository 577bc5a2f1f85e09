/*
 * Exposes an anti-addiction query to the AIR side. call() takes an access token and a value and
 * rejects either if null or empty. It then launches ContainerActivity through Matrix.execute. The
 * result comes back asynchronously as a "status_antiAddictionQuery" status event on the saved
 * context.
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

public class SdkAntiAddictionQueryFunction implements FREFunction {
	private static final String TAG = "SdkAntiAddictionQueryFunction";
	private Activity activity;

	@Override
	public FREObject call(FREContext freContext, FREObject[] args) {
		// The context is kept so the asynchronous callback can dispatch its event after call() has
		// returned.
		mFreContext = freContext;
		activity = freContext.getActivity();

		// At least two arguments are expected; a shorter array throws here before any check runs.
		if (args[0] != null && args[1] != null){
			String accessTokenParam = null;
			String valueParam = null;
			try {
				accessTokenParam = args[0].getAsString();
				valueParam = args[1].getAsString();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			if(TextUtils.isEmpty(accessTokenParam) || TextUtils.isEmpty(valueParam)){
				Toast.makeText(activity, "", Toast.LENGTH_LONG).show();
				return null;
			}
			
			doSdkAntiAddictionQuery(valueParam, accessTokenParam);
		}else{
			Toast.makeText(activity, "", Toast.LENGTH_LONG).show();
		}
		
		return null;
	}

	private FREContext mFreContext;

	protected void doSdkAntiAddictionQuery(String value, String accessToken) {
		Intent localIntent = getAntiAddictionIntent(value, accessToken);
		Matrix.execute(activity, localIntent, new IDispatcherCallback() {
			@Override
			public void onFinished(String data) {
				
				// A null result becomes an empty string, so the event always carries a string.
				if (data == null) {
					data = "";
				}

				mFreContext.dispatchStatusEventAsync("status_antiAddictionQuery", data);
			}
		});
	}

	private Intent getAntiAddictionIntent(String value, String accessToken) {
		Bundle bundle = new Bundle();
		bundle.putString("access_token", accessToken);
		bundle.putString("", value);
		// Code 11 separates this request from the sibling functions, which send the same intent
		// with codes 8, 21 and 23.
		bundle.putInt("function_code", 11);

		Intent intent = new Intent(activity, ContainerActivity.class);
		intent.putExtras(bundle);
		return intent;
	}

}
