package com.qihoo.appstore.updatelib;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

class Utils {

	static final String APPSTORE_PACKAGE = "com.qihoo.appstore";

	/** 手机助手已打开 */
	static final int APPSTORE_OPENED = 0;
	/** 没有可打开的手机助手 */
	static final int APPSTORE_NOT_FOUND = 1;

	/**
	 * Any package name the package manager does not know returns false.
	 */
	static boolean isPackageInstalled(Context context, String packageName) {
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * 打开手机助手中packageName的页面以更新它，autoDownload时直接开始下载
	 */
	static int startAppStoreToUpdate(Context context, AppInfo appInfo, String packageName, boolean autoDownload) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
		// setPackage lets only the store app handle the market link, not any other app that
		// accepts it.
		intent.setPackage(APPSTORE_PACKAGE);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("autoDownload", autoDownload);
		if (appInfo != null) {
			intent.putExtra(UpdateManager.KEY_UPDATE_INFO, appInfo);
		}
		// Checked before starting the activity, so a missing store returns APPSTORE_NOT_FOUND
		// instead of throwing ActivityNotFoundException.
		if (intent.resolveActivity(context.getPackageManager()) == null) {
			return APPSTORE_NOT_FOUND;
		}
		context.startActivity(intent);
		return APPSTORE_OPENED;
	}
}
