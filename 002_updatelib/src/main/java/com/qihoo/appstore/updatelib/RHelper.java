/*
 * Returns user-facing text by resource name from an in-memory table of format templates that is
 * filled in the static initializer, not from Android resources. getString returns a template as is
 * or formatted with arguments, and throws when the name is unknown. getStringResId finds an int id
 * by reflection on the host app's R$string class.
 */
package com.qihoo.appstore.updatelib;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;

class RHelper {

	/**
	 * Keys map to templates with positional (%1$s) or plain %s placeholders. The map is written
	 * only in the static initializer and only read afterwards.
	 */
	private static HashMap<String, String> sStringCache = new HashMap<String, String>();

	static {
		sStringCache.put("appstore_title", "360手机助手");
		sStringCache.put("appstore_notification_title_found_new_version", "%1$s有新版本了");
		sStringCache.put("appstore_notification_message_found_new_version_speed", "V%1$s，大小：%2$s");
		sStringCache.put("appstore_notification_message_found_new_version_patch", "V%1$s，可省流量%2$s");
		sStringCache.put("appstore_notification_title_apk_download_ok", "更新下载成功");
		sStringCache.put("appstore_notification_message_apk_download_ok", "%s下载成功");
		sStringCache.put("appstore_notification_title_apk_download_fail", "更新下载失败");
		sStringCache.put("appstore_notification_message_apk_download_fail", "%s下载失败");
		sStringCache.put("appstore_notification_tickertext_apk_downloading", "正在下载更新");
		sStringCache.put("appstore_notification_title_apk_downloading", "更新中...");
		sStringCache.put("appstore_notification_message_apk_downloading", "正在下载%s");

		sStringCache.put("appstore_update_speed", "高速更新");
		sStringCache.put("appstore_update_patch", "省流量更新");
		sStringCache.put("appstore_update", "直接更新");
		sStringCache.put("appstore_dialog_title_found_new_version", "发现新版本 %1$s");
		sStringCache.put("appstore_dialog_message_update","更新内容:\n%1$s\n\n更新包大小:%2$s\n使用360手机助手省流量更新仅需要%3$s\n建议更新");
		sStringCache.put("appstore_dialog_message_update_patch","更新内容:\n%1$s\n\n更新包大小:%2$s\n使用360手机助手更新，享受极速下载体验");
	}

	static String getString(Context context, String resName) {
		String text = sStringCache.get(resName);
		// An unknown key or empty template throws Resources.NotFoundException, a RuntimeException,
		// naming the key.
		if (TextUtils.isEmpty(text)) {
			throw new Resources.NotFoundException("没有找到对应的字符串资源(" + resName + ")，请确保已经将res目录下对应的.xml文件拷贝到你的工程中");
		}
		return text;
	}

	static String getString(Context context, String resName, Object... formatArgs) {
		String text = sStringCache.get(resName);
		if (TextUtils.isEmpty(text)) {
			throw new Resources.NotFoundException("没有找到对应的字符串资源(" + resName + ")，请确保已经将res目录下对应的.xml文件拷贝到你的工程中");
		}
		// Extra arguments are ignored; fewer arguments than placeholders makes String.format throw
		// MissingFormatArgumentException.
		return String.format(text, formatArgs);
	}

	static int getStringResId(Context context, String resName) {
		int resId = 0;
		try {
			String packageName = context.getPackageName();
			// The class name is built from the runtime package name: com.example.app gives
			// com.example.app.R$string.
			String RClassName = packageName + ".R$string";
			Class<?> RClass = Class.forName(RClassName);
			Field field = RClass.getField(resName);
			int modifiers = field.getModifiers();
			// Only a public static final int field is accepted. The exception thrown otherwise is
			// caught below and rewrapped like every other failure, so callers always see
			// NotFoundException with the original error as its cause.
			if (field.getType().isAssignableFrom(int.class)
				&& ((modifiers & Modifier.FINAL) != 0)
				&& ((modifiers & Modifier.PUBLIC) != 0) 
				&& (modifiers & Modifier.STATIC) != 0) {
				// For a static field the object passed to getInt is ignored.
				resId = field.getInt(RClass);
			} else {
				throw new Resources.NotFoundException("没有找到对应的字符串资源(" + resName + ")，请确保已经将res目录下对应的.xml文件拷贝到你的工程中");
			}
		} catch (Exception exception) {
			Resources.NotFoundException runtime = new Resources.NotFoundException("没有找到对应的字符串资源(" + resName + ")，请确保已经将res目录下对应的.xml文件拷贝到你的工程中");
			runtime.initCause(exception);
			throw runtime;
		}
		return resId;
	}
}
