// Stand-in for the push library's internals, called members only: its stored settings.
package cn.jpush.android.c;

import android.content.Context;
import android.content.SharedPreferences;

public class z {

	private static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences("push_settings", Context.MODE_PRIVATE);
	}

	public static String a(Context context, String key, String defaultValue) {
		return preferences(context).getString(key, defaultValue);
	}

	public static int a(Context context, String key, int defaultValue) {
		return preferences(context).getInt(key, defaultValue);
	}
}
