/*
 * Handles three kinds of work, chosen by the intent action: checking the update server for a newer
 * version, downloading an APK, and installing that APK or opening the app store instead. The
 * static starters pack their arguments into an intent, and onHandleIntent unpacks them and
 * dispatches. Results go back through an optional ResultReceiver as Bundles. Each Bundle carries
 * an error code, the exception details on failure and, for downloads, the download and update
 * info. A successful download can chain directly into installOrOpenAppStore.
 */
package com.qihoo.appstore.updatelib;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import java.io.File;
import java.io.IOException;

import org.json.JSONObject;

/**
 * 后台服务：检测更新，下载更新并安装，或交给手机助手
 */
public class CheckUpdateService extends MultiIntentService {

	private static final String TAG = "CheckUpdateService";

	private static final String ACTION_CHECK_UPDATE = "com.qihoo.checkupdate.sdk.ACTION_CHECK_UPDATE";
	private static final String ACTION_DOWNLOAD = "com.qihoo.checkupdate.sdk.ACTION_DOWNLOAD";
	private static final String ACTION_INSTALL_OR_OPEN_APPSTORE = "com.qihoo.checkupdate.sdk.ACTION_INSTALL_OR_OPEN_APPSTORE";

	private static final String EXTRA_PACKAGE_NAME = "PackageName";
	private static final String EXTRA_NOTIFICATION = "Notification";
	private static final String EXTRA_AUTO_SHOW = "AutoShow";
	private static final String EXTRA_RESULT_RECEIVER = "ResultReceiver";

	/** 应用的<meta-data>：更新服务器地址 */
	private static final String META_UPDATE_SERVER = "update_server";

	public CheckUpdateService() {
		super(TAG);
	}

	/**
	 * Starts the service with a check request. The receiver may be null; send then drops the
	 * results.
	 */
	static void checkUpdate(Context context, String packageName, boolean notification, ResultReceiver receiver, boolean autoShow) {
		Intent intent = new Intent(context, CheckUpdateService.class);
		intent.setAction(ACTION_CHECK_UPDATE);
		intent.putExtra(EXTRA_PACKAGE_NAME, packageName);
		intent.putExtra(EXTRA_NOTIFICATION, notification);
		intent.putExtra(EXTRA_RESULT_RECEIVER, receiver);
		intent.putExtra(EXTRA_AUTO_SHOW, autoShow);
		context.startService(intent);
	}

	static void startDownload(Context context, DownloadInfo info, ResultReceiver receiver) {
		Intent intent = new Intent(context, CheckUpdateService.class);
		intent.setAction(ACTION_DOWNLOAD);
		intent.putExtra(UpdateManager.KEY_DOWNLOAD_INFO, info);
		intent.putExtra(EXTRA_RESULT_RECEIVER, receiver);
		context.startService(intent);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String action = intent.getAction();
		ResultReceiver receiver = intent.getParcelableExtra(EXTRA_RESULT_RECEIVER);
		// Read for every action, but only the download and install paths use it. For the install
		// action it may be absent, and installOrOpenAppStore allows a null info.
		DownloadInfo info = intent.getParcelableExtra(UpdateManager.KEY_DOWNLOAD_INFO);
		if (ACTION_CHECK_UPDATE.equals(action)) {
			checkUpdate(intent.getStringExtra(EXTRA_PACKAGE_NAME), intent.getBooleanExtra(EXTRA_NOTIFICATION, false), receiver,
					intent.getBooleanExtra(EXTRA_AUTO_SHOW, false));
		} else if (ACTION_DOWNLOAD.equals(action)) {
			download(info, receiver);
		} else if (ACTION_INSTALL_OR_OPEN_APPSTORE.equals(action)) {
			// The install action carries the APK location as the intent's data URI.
			installOrOpenAppStore(info, new File(intent.getData().getPath()));
		}
	}

	/**
	 * 向更新服务器查询packageName已安装的版本是否有更新
	 */
	private void checkUpdate(String packageName, boolean notification, ResultReceiver receiver, boolean autoShow) {
		Bundle result = new Bundle();
		try {
			PackageManager pm = getPackageManager();
			// Throws NameNotFoundException when packageName is not installed. Like every failure
			// in this block, it ends up as ERROR_FAIL in the result, not as a crash.
			int versionCode = pm.getPackageInfo(packageName, 0).versionCode;
			// The server comes from this app's own update_server meta-data, not from the checked
			// package. It is used as a plain prefix, so it must end with "/" for
			// "check?package=...&versionCode=...&sdk=..." to form a valid path.
			String server = pm.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData.getString(META_UPDATE_SERVER);
			String url = server + "check?package=" + Uri.encode(packageName) + "&versionCode=" + versionCode + "&sdk=" + UpdateManager.SDK_VERSION;
			AppInfo appInfo = new AppInfo(new JSONObject(HttpHelper.get(this, url)));
			result.putInt(UpdateManager.KEY_ERROR_CODE, UpdateManager.ERROR_OK);
			result.putParcelable(UpdateManager.KEY_UPDATE_INFO, appInfo);
			// With autoShow, a newer version is shown either as a notification or, without
			// notification, as the dialog activity. FLAG_ACTIVITY_NEW_TASK is needed to start an
			// activity from a service context.
			if (autoShow && appInfo.isNewVersion) {
				if (notification) {
					NotificationHelper.notifyNewUpdate(this, appInfo);
				} else {
					Intent dialog = new Intent(this, CheckUpdateAcitivty.class);
					dialog.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					dialog.putExtra(UpdateManager.KEY_UPDATE_INFO, appInfo);
					startActivity(dialog);
				}
			}
		} catch (Exception e) {
			putError(result, e);
		}
		// Sent exactly once, whether the check succeeded or failed.
		send(receiver, UpdateManager.RESULT_COMPLETE, result);
	}

	/**
	 * 下载到info.path，未完成的部分保存在.part文件中，下次断点续传
	 */
	private void download(final DownloadInfo info, final ResultReceiver receiver) {
		// RESULT_START goes out before any network work, so listeners learn at once that the
		// download has begun.
		send(receiver, UpdateManager.RESULT_START, result(info));
		File file = new File(info.path);
		File part = new File(info.path + ".part");
		Bundle result = result(info);
		try {
			// Any finished file from an earlier run is deleted first. The .part file is left in
			// place.
			file.delete();
			HttpHelper.get(this, info.url, part, new HttpHelper.ProgressListener() {

				// Starting at -1 makes the first callback report, even at 0%.
				private long lastPercent = -1;

				@Override
				public void onProgressChanged(long curr, long total) {
					// Progress is sent only when the whole percentage changes. For example, 1 MB
					// of 10 MB gives 10, and later bytes stay silent until the value reaches 11.
					// An unknown total (0 or less) counts as 0%.
					long percent = total > 0 ? 100 * curr / total : 0;
					if (percent == lastPercent) {
						return;
					}
					lastPercent = percent;
					Bundle progress = result(info);
					progress.putLong(UpdateManager.KEY_PROGRESS, curr);
					progress.putLong(UpdateManager.KEY_MAX, total);
					send(receiver, UpdateManager.RESULT_PROGRESSING, progress);
					if (info.showNotification) {
						NotificationHelper.notifyDownloadProgress(CheckUpdateService.this, info.title, curr, total);
					}
				}
			});
			// The download counts as done only once the part file has been renamed to the final
			// name. A failed rename becomes an IOException, so it is reported as ERROR_FAIL.
			if (!part.renameTo(file)) {
				throw new IOException("Can not rename " + part + " to " + file);
			}
			result.putInt(UpdateManager.KEY_ERROR_CODE, UpdateManager.ERROR_OK);
		} catch (Exception e) {
			putError(result, e);
		}
		// The completion notification is posted after a failure as well, with a file that may not
		// exist.
		if (info.showNotification) {
			NotificationHelper.notifyDownloadComplete(this, info, file);
		}
		send(receiver, UpdateManager.RESULT_COMPLETE, result);
		// Auto-install needs the final file on disk and either install flag set.
		if (file.exists() && (info.autoInstall || info.autoInstallAndOpen)) {
			installOrOpenAppStore(info, file);
		}
	}

	/**
	 * 安装下载的APK；如果是下载的手机助手并已安装，则打开手机助手更新App
	 */
	private void installOrOpenAppStore(DownloadInfo info, File file) {
		// When the store is already installed and autoInstallAndOpen is set, the store is opened
		// to update the target app, and the installer is not started.
		if (info != null && info.autoInstallAndOpen && Utils.isPackageInstalled(this, Utils.APPSTORE_PACKAGE)) {
			Utils.startAppStoreToUpdate(this, info.appInfo, info.appInfo.packageName, true);
			return;
		}
		Intent install = new Intent(Intent.ACTION_VIEW);
		// The APK MIME type hands the file URI to the system package installer.
		// FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a service.
		install.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(install);
	}

	/**
	 * Each download message starts with the DownloadInfo and its AppInfo, so listeners can see
	 * which download a message belongs to.
	 */
	private static Bundle result(DownloadInfo info) {
		Bundle result = new Bundle();
		result.putParcelable(UpdateManager.KEY_DOWNLOAD_INFO, info);
		result.putParcelable(UpdateManager.KEY_UPDATE_INFO, info.appInfo);
		return result;
	}

	private static void putError(Bundle result, Exception e) {
		if (UpdateManager.isDebug()) {
			Log.e(TAG, "fail", e);
		}
		result.putInt(UpdateManager.KEY_ERROR_CODE, UpdateManager.ERROR_FAIL);
		// String.valueOf turns a null message into "null", so the key always has a value.
		result.putString(UpdateManager.KEY_ERROR_MSG, String.valueOf(e.getMessage()));
		result.putString(UpdateManager.KEY_EXCEPTION_CLASS_NAME, e.getClass().getName());
		result.putString(UpdateManager.KEY_EXCEPTION_STACK_TRACE, Log.getStackTraceString(e));
	}

	private static void send(ResultReceiver receiver, int resultCode, Bundle resultData) {
		// A null receiver silently drops the result.
		if (receiver != null) {
			receiver.send(resultCode, resultData);
		}
	}
}
