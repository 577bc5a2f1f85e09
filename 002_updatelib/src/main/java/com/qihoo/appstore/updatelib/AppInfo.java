/*
 * Holds one update reply from the server and passes it between components as a Parcelable. The
 * JSON constructor fills it from the reply. The Parcel constructor must read the fields in exactly
 * the order writeToParcel writes them, or every later field gets the wrong value.
 */
package com.qihoo.appstore.updatelib;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * 更新信息：检测更新时服务器返回的App信息
 */
public class AppInfo implements Parcelable {

	public String packageName;
	public int versionCode;
	public String versioName;
	/** 服务器上的版本是否比已安装的新 */
	public boolean isNewVersion;
	/** 是否可通过手机助手补丁更新 */
	public boolean isPatchUpdate;
	public long size;
	public long patchUpdateSize;
	public String downloadUrl;
	public String appStoreDownloadUrl;
	public String updateLog;

	/**
	 * Missing keys take the opt defaults: empty string for text, 0 for numbers and false for
	 * flags. A reply without isNewVersion therefore reads as no update.
	 */
	AppInfo(JSONObject json) {
		packageName = json.optString("packageName");
		versionCode = json.optInt("versionCode");
		versioName = json.optString("versionName");
		isNewVersion = json.optBoolean("isNewVersion");
		isPatchUpdate = json.optBoolean("isPatchUpdate");
		size = json.optLong("size");
		patchUpdateSize = json.optLong("patchUpdateSize");
		downloadUrl = json.optString("downloadUrl");
		appStoreDownloadUrl = json.optString("appStoreDownloadUrl");
		updateLog = json.optString("updateLog");
	}

	private AppInfo(Parcel in) {
		packageName = in.readString();
		versionCode = in.readInt();
		versioName = in.readString();
		// Booleans travel as ints: true is written as 1, and any non-zero value reads back as
		// true.
		isNewVersion = in.readInt() != 0;
		isPatchUpdate = in.readInt() != 0;
		size = in.readLong();
		patchUpdateSize = in.readLong();
		downloadUrl = in.readString();
		appStoreDownloadUrl = in.readString();
		updateLog = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(packageName);
		dest.writeInt(versionCode);
		dest.writeString(versioName);
		dest.writeInt(isNewVersion ? 1 : 0);
		dest.writeInt(isPatchUpdate ? 1 : 0);
		dest.writeLong(size);
		dest.writeLong(patchUpdateSize);
		dest.writeString(downloadUrl);
		dest.writeString(appStoreDownloadUrl);
		dest.writeString(updateLog);
	}

	@Override
	public int describeContents() {
		// No file descriptors are held, so there are no special contents to report.
		return 0;
	}

	/**
	 * getParcelableExtra and readParcelable use this to rebuild instances on the receiving side.
	 */
	public static final Creator<AppInfo> CREATOR = new Creator<AppInfo>() {

		@Override
		public AppInfo createFromParcel(Parcel in) {
			return new AppInfo(in);
		}

		@Override
		public AppInfo[] newArray(int size) {
			return new AppInfo[size];
		}
	};
}
