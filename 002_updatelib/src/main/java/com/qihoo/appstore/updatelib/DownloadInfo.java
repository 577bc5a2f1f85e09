/*
 * Describes one download job as a Parcelable: the source URL, target path and notification title,
 * plus flags for what to do afterwards. CheckUpdateService receives it through the intent, and
 * each result Bundle carries it back. The app-update constructor derives the path and title from
 * the AppInfo. createAppStoreDownloadInfo starts from that same object and replaces url, title and
 * path with the store's. Neither constructor sets the flags, so they start false.
 */
package com.qihoo.appstore.updatelib;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

/**
 * 下载信息：下载什么，存到哪里，下载完成后做什么
 */
public class DownloadInfo implements Parcelable {

	AppInfo appInfo;
	String url;
	String path;
	String title;
	boolean autoInstall;
	/** 安装手机助手后用它更新appInfo对应的App */
	boolean autoInstallAndOpen;
	boolean showNotification;

	/**
	 * 下载App的更新
	 */
	DownloadInfo(Context context, AppInfo appInfo) throws PackageManager.NameNotFoundException {
		PackageManager pm = context.getPackageManager();
		this.appInfo = appInfo;
		url = appInfo.downloadUrl;
		// Throws NameNotFoundException when appInfo.packageName is not installed. Because
		// createAppStoreDownloadInfo goes through this constructor, it has the same requirement.
		title = pm.getApplicationLabel(pm.getApplicationInfo(appInfo.packageName, 0)).toString();
		// Update files go in the app's external files directory, named by package and version. For
		// example, package a.b at versionCode 3 gives a.b_3.apk.
		path = new File(context.getExternalFilesDir(null), appInfo.packageName + "_" + appInfo.versionCode + ".apk").getPath();
	}

	/**
	 * 下载手机助手
	 */
	static DownloadInfo createAppStoreDownloadInfo(Context context, AppInfo appInfo) throws PackageManager.NameNotFoundException {
		DownloadInfo info = new DownloadInfo(context, appInfo);
		info.url = appInfo.appStoreDownloadUrl;
		info.title = RHelper.getString(context, "appstore_title");
		// The store APK always has one fixed name, so each new store download replaces the
		// previous file.
		info.path = new File(context.getExternalFilesDir(null), Utils.APPSTORE_PACKAGE + ".apk").getPath();
		return info;
	}

	private DownloadInfo(Parcel in) {
		// AppInfo's class loader is passed so the nested parcelable can be found when it is read
		// back.
		appInfo = in.readParcelable(AppInfo.class.getClassLoader());
		url = in.readString();
		path = in.readString();
		title = in.readString();
		autoInstall = in.readInt() != 0;
		autoInstallAndOpen = in.readInt() != 0;
		showNotification = in.readInt() != 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must mirror the order the Parcel constructor reads in.
		dest.writeParcelable(appInfo, flags);
		dest.writeString(url);
		dest.writeString(path);
		dest.writeString(title);
		dest.writeInt(autoInstall ? 1 : 0);
		dest.writeInt(autoInstallAndOpen ? 1 : 0);
		dest.writeInt(showNotification ? 1 : 0);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<DownloadInfo> CREATOR = new Creator<DownloadInfo>() {

		@Override
		public DownloadInfo createFromParcel(Parcel in) {
			return new DownloadInfo(in);
		}

		@Override
		public DownloadInfo[] newArray(int size) {
			return new DownloadInfo[size];
		}
	};
}
