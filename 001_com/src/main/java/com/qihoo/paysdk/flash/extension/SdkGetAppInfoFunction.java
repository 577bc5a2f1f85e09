/*
 * Returns one piece of app or SDK information to AIR, selected by an integer code in the first
 * argument. Codes 1 to 6 each map to one Matrix getter, and the value is wrapped in an FREObject.
 */
package com.qihoo.paysdk.flash.extension;

import android.app.Activity;
import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.qihoopay.insdk.matrix.Matrix;

public class SdkGetAppInfoFunction implements FREFunction {
	private static final String TAG = "SdkGetAppInfoFunction";

	public static final int CODE_APP_ID = 1;//游戏ID
	public static final int CODE_APP_KEY = 2;
	public static final int CODE_APP_PRIVATE_KEY = 3;//游戏私钥
	public static final int CODE_SDK_VERSION_CODE = 4;
	public static final int CODE_SDK_VERSION_NAME = 5;
	public static final int CODE_CHANNEL = 6;

	private Activity activity;

	@Override
	public FREObject call(FREContext freContext, FREObject[] args) {
		FREObject result = null;
		try {
			mFreContext = freContext;
			activity = freContext.getActivity();

			int appInfoCode = args[0].getAsInt();
			Log.d(TAG, "appInfoCode : " + appInfoCode);
			// A code outside 1 to 6 matches no case, so the result stays null; code 7, for
			// example, returns null.
			switch (appInfoCode) {
			case CODE_APP_ID:
				result = FREObject.newObject(Matrix.getAppId(activity));
				break;
			case CODE_APP_KEY:
				result = FREObject.newObject(Matrix.getAppKey(activity));
				break;
			case CODE_APP_PRIVATE_KEY:
				result = FREObject.newObject(Matrix.getPrivateKey(activity));
				break;
			case CODE_SDK_VERSION_CODE:
				result = FREObject.newObject(Matrix.getVersion(activity));
				break;
			case CODE_SDK_VERSION_NAME:
				result = FREObject.newObject(Matrix.getVersionName(activity));
				break;
			case CODE_CHANNEL:
				result = FREObject.newObject(Matrix.getChannel(activity));
				break;
			}
		} catch (Exception e) {
			Log.e(TAG, "getAppInfo failed", e);
		}

		return result;
	}

	private FREContext mFreContext;
}
