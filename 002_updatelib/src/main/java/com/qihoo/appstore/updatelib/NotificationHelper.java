/*
 * Posts the update library's status-bar notifications: new-version notices, download progress and
 * download results. The higher-level methods build a title and message from RHelper templates and
 * a PendingIntent. They then hand off to notifyMessage or notifyProgressMessage, which fill a
 * NotificationCompat.Builder and post under the one NOTIFY_ID, so each notification replaces the
 * one before. Below API 16, progress is shown as a percentage appended to the message instead of a
 * bar.
 */
package com.qihoo.appstore.updatelib;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Log;

import java.io.File;

/**
 * 通知栏显示提示信息
 * 
 */
class NotificationHelper {

	private static final String TAG = "NotificationHelper";
	//通知ID
	private static final int NOTIFY_ID = 428344597;
	//空Action
	private static final String ACTION_NULL = "com.qihoo.update.action_NULL";
	/**
	 * 显示提示信息
	 */
	static void notifyMessage(Context context, String title, String text, PendingIntent pendingIntent) {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notif = null;
		NotificationCompat.Builder b = new NotificationCompat.Builder(context);
		// Auto-cancel lets a tap dismiss the notice; the small icon is the host application's
		// icon.
		b.setWhen(System.currentTimeMillis()).setAutoCancel(true).setSmallIcon(context.getApplicationInfo().icon);
		// An empty title or message is left unset rather than shown as blank.
		if (!TextUtils.isEmpty(title)) {
			b.setContentTitle(title);
		}
		if (!TextUtils.isEmpty(text)) {
			b.setContentText(text);
		}
		b.setContentIntent(pendingIntent);
		// Removes whatever is shown under the shared ID, such as an ongoing progress notice,
		// before the new one is posted.
		nm.cancel(NOTIFY_ID);
		
		notif = getNotification(b);
		// If no Notification comes back, the failure is only logged, and only in debug mode.
		if (notif != null) {
			nm.notify(NOTIFY_ID, notif);
		} else if (UpdateManager.isDebug()) {
			Log.e(TAG, "Can not get Notification");
		} 
		
		
	}


	/**
	 * 显示提示信息和进度条
	 */
	static void notifyProgressMessage(Context context, String title, String text, PendingIntent pendingIntent, int completed, int total,  boolean indeterminate) {
		// Below JELLY_BEAN (API 16), routes to the variant that appends the percentage to the
		// message.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			notifyProgressMessageApi16(context, title, text, pendingIntent, completed, total, indeterminate);
			return;
		}
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notif = null;
		NotificationCompat.Builder b = new NotificationCompat.Builder(context);
		b.setWhen(System.currentTimeMillis()).setAutoCancel(false).setSmallIcon(context.getApplicationInfo().icon);
		// Ongoing and not auto-cancelled, so the user cannot swipe it away. Alert-once keeps
		// repeated updates under the same ID from sounding again.
		b.setOngoing(true);
		b.setOnlyAlertOnce(true);

		if (!TextUtils.isEmpty(title)) {
			b.setContentTitle(title);
		}
		if (!TextUtils.isEmpty(text)) {
			b.setContentText(text);
		}
		if (!indeterminate && total > 0){
			// Rounded to a whole percent: 37 of 100 gives "37%", 2 of 3 gives "67%".
			String percentText = String.format("%.0f%%", 100.0f * completed / total);
			b.setContentInfo(percentText);
		}
		// In indeterminate mode the bar ignores the completed and total values.
		b.setProgress(total, completed, indeterminate);
		b.setContentIntent(pendingIntent);

		notif = getNotification(b);
		if (notif != null) {
			nm.notify(NOTIFY_ID, notif);
		} else if (UpdateManager.isDebug()) {
			Log.e(TAG, "Can not get Notification");
		} 
		
	}

	private static Notification getNotification(NotificationCompat.Builder builder) {
		// Null only for a null builder; otherwise the result of build is passed through.
		if (builder == null) {
			return null;
		}
		return builder.build();
	}

	/**
	 * 显示提示信息，进度以百分比附加在消息后面
	 */
	static void notifyProgressMessageApi16(Context context, String title, String text, PendingIntent pendingIntent, int completed, int total,  boolean indeterminate) {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notif = null;
		NotificationCompat.Builder b = new NotificationCompat.Builder(context);
		// Unlike the other builders, no timestamp is set here.
		b.setAutoCancel(false).setSmallIcon(context.getApplicationInfo().icon);
		b.setOngoing(true);
		b.setOnlyAlertOnce(true);

		if (!TextUtils.isEmpty(title)) {
			b.setContentTitle(title);
		}
		if (!TextUtils.isEmpty(text)) {
			// The percentage rides on the message, so an empty message shows no progress at all.
			// "Downloading X" at 45 of 100 becomes "Downloading X 45%".
			if (!indeterminate && total > 0) {
				String percentText = String.format("%.0f%%", 100.0f * completed / total);
				text = text + " " + percentText;
			}
			b.setContentText(text);
		}
		b.setContentIntent(pendingIntent);

		notif = getNotification(b);
		if (notif != null) {
			nm.notify(NOTIFY_ID, notif);
		} else if (UpdateManager.isDebug()) {
			Log.e(TAG, "Can not get Notification");
		} 
		
	}

	/**
	 * 下载完成提示
	 */
	static void notifyDownloadComplete(Context context, DownloadInfo downloadInfo, File file) {
		try {
			if (file.exists()) {
				// Tapping starts CheckUpdateService with the install action, the file URI typed as
				// an APK, and DownloadInfo as an extra. Each PendingIntent uses the current time
				// cast to int as its request code, so a new one gets its own code and
				// FLAG_UPDATE_CURRENT does not overwrite an earlier one's extras.
				Intent intent = new Intent(context, CheckUpdateService.class);
				intent.setAction("com.qihoo.checkupdate.sdk.ACTION_INSTALL_OR_OPEN_APPSTORE");
				Uri data = Uri.fromFile(file);
				intent.setDataAndType(data, "application/vnd.android.package-archive");
				if (downloadInfo != null) {
					intent.putExtra("DownloadInfo", downloadInfo);
				}
				//生成一个PendingIntent
				PendingIntent pendingIntent = PendingIntent.getService(context, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
				//标题
				String title =RHelper.getString(context, "appstore_notification_title_apk_download_ok");
				//显示的消息
				String text = RHelper.getString(context, "appstore_notification_message_apk_download_ok", (downloadInfo == null || TextUtils.isEmpty(downloadInfo.title) ? "" :
						downloadInfo.title));
				// The message template gets the download's title, or an empty string when
				// DownloadInfo or its title is missing.
				notifyMessage(context, title, text, pendingIntent);

			} else { //下载异常				
				Intent intent = new Intent(context, CheckUpdateService.class);
				intent.setAction("com.qihoo.checkupdate.sdk.ACTION_INSTALL_OR_OPEN_APPSTORE");
				Uri data = Uri.fromFile(file);
				intent.setDataAndType(data, "application/vnd.android.package-archive");
				if (downloadInfo != null) {					
					intent.putExtra("DownloadInfo", downloadInfo);
				}
				//生成一个PendingIntent
				PendingIntent pendingIntent = PendingIntent.getBroadcast(context, (int) System.currentTimeMillis(), new Intent("ACION_NULL"), PendingIntent.FLAG_UPDATE_CURRENT);
				//标题
				String title =RHelper.getString(context, "appstore_notification_title_apk_download_fail");
				//显示的消息
				String text = RHelper.getString(context, "appstore_notification_message_apk_download_fail", (downloadInfo == null || TextUtils.isEmpty(downloadInfo.title) ? "" :
						downloadInfo.title));
				// On failure the notice uses the failure templates and a PendingIntent that sends
				// a broadcast.
				notifyMessage(context, title, text, pendingIntent);
			}
		} catch (Throwable exception) {
			// Any error is swallowed and logged only in debug mode, so a failed notice never
			// reaches the download code.
			if (UpdateManager.isDebug()) {
				Log.e(TAG, "notifyDownloadProgress", exception);
			}
		}
	}

	/**
	 * 下载进度提示
	 */
	static void notifyDownloadProgress(Context context, String apkTitle, long completed, long total) {
		try {
			//标题
			String title = RHelper.getString(context, "appstore_notification_title_apk_downloading");
			//显示的消息
			String text = RHelper.getString(context, "appstore_notification_message_apk_downloading", TextUtils.isEmpty(apkTitle) ? "" :
				apkTitle);
			//生成一个PendingIntent
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, (int) System.currentTimeMillis(), new Intent(ACTION_NULL), PendingIntent.FLAG_UPDATE_CURRENT);			

			// A percentage is shown only when both counts are positive: 3000000 of 12000000 gives
			// 25 out of 100. Zero progress or an unknown total shows an indeterminate bar.
			if (total > 0 && completed > 0) {
				//显示进度
				notifyProgressMessage(context, title, text, pendingIntent, (int)(100.0f*completed/total), 100, false);
			} else {
				//显示进度条，但进度未明
				notifyProgressMessage(context, title, text, pendingIntent, 0, 100, true);
			}
		} catch (Throwable exception) {
			if (UpdateManager.isDebug()) {
				Log.e(TAG, "notifyDownloadProgress", exception);
			}
		}		
	}

	//显示新版本信息
	public static void notifyNewUpdate(Context context, AppInfo updateInfo) {
		// Does nothing unless the info marks a newer version.
		if (!updateInfo.isNewVersion) {
			return;
		}
		try {			
			//获取应用名称
			PackageManager pm = context.getPackageManager();
			// If the package is not installed, this throws; the catch below drops the notice.
			CharSequence appName = pm.getApplicationLabel(pm.getApplicationInfo(updateInfo.packageName, 0));
			if (TextUtils.isEmpty(appName)) {
				appName = "";
			}
			//标题
			String title = RHelper.getString(context, "appstore_notification_title_found_new_version", appName);
			//显示的消息
			String text = null;
			if (updateInfo.isPatchUpdate) {
				// The patch message shows the bytes saved as size minus patchUpdateSize: 20000000
				// minus 5000000 is formatted as about 15 MB.
				text = RHelper.getString(context, "appstore_notification_message_found_new_version_patch", updateInfo.versioName, Formatter.formatFileSize(context, updateInfo.size - updateInfo.patchUpdateSize));
			} else {
				text = RHelper.getString(context, "appstore_notification_message_found_new_version_speed", updateInfo.versioName, Formatter.formatFileSize(context, updateInfo.size));
			}
			//目标activity
			Intent intent = new Intent(context, CheckUpdateAcitivty.class);
			// NEW_TASK is needed because the PendingIntent may start the activity from outside any
			// activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("UpdateInfo", updateInfo);
			//生成一个PendingIntent
			PendingIntent pendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
			//提示信息
			notifyMessage(context, title, text, pendingIntent);
		} catch (Throwable exception) {
			if (UpdateManager.isDebug()) {
				Log.e(TAG, "notifyDownloadProgress", exception);
			}
		}
	}
}
