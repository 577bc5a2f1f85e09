// Stand-in for the game SDK (a sign-in and billing service that is not rebuilt). It opens the
// screen asked for and answers through the callback, naming the function_code asked for: pay
// answers unpaid, login and account switch answer not signed in, and nothing answers before
// init or after destroy. The app's ids come from the manifest's <meta-data>.
package com.qihoopay.insdk.matrix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;

public class Matrix {

	private static final int VERSION = 1;
	private static final String VERSION_NAME = "1.0-stand-in";

	private static boolean sInitialized;

	public static void init(Activity activity, boolean debug, IDispatcherCallback callback) {
		sInitialized = true;
		callback.onFinished("{\"error_code\":0,\"error_msg\":\"initialized\"}");
	}

	public static void destroy(Context context) {
		sInitialized = false;
	}

	/** Opens the SDK screen that the intent's function_code asks for. */
	public static void invokeActivity(Context context, Intent intent, IDispatcherCallback callback) {
		context.startActivity(intent);
		if (callback != null) {
			callback.onFinished(answer(intent));
		}
	}

	/** Runs the request that the intent's function_code asks for, with no screen. */
	public static void execute(Context context, Intent intent, IDispatcherCallback callback) {
		callback.onFinished(answer(intent));
	}

	private static String answer(Intent intent) {
		int code = intent.getIntExtra("function_code", 0);
		String message;
		if (!sInitialized) {
			message = "not initialized";
		} else if (code == 1 || code == 14) {
			message = "not signed in";
		} else if (code == 2) {
			message = "unpaid";
		} else {
			message = "closed";
		}
		return "{\"function_code\":" + code + ",\"error_code\":1,\"error_msg\":\"" + message + "\"}";
	}

	public static String getAppId(Context context) {
		return metaData(context, "matrix_app_id");
	}

	public static String getAppKey(Context context) {
		return metaData(context, "matrix_app_key");
	}

	public static String getPrivateKey(Context context) {
		return metaData(context, "matrix_private_key");
	}

	public static String getChannel(Context context) {
		return metaData(context, "matrix_channel");
	}

	public static int getVersion(Context context) {
		return VERSION;
	}

	public static String getVersionName(Context context) {
		return VERSION_NAME;
	}

	private static String metaData(Context context, String name) {
		try {
			return context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData.getString(name);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}
}
