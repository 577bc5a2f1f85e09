// Stand-in for the push library's internals, called members only: its trace log.
package cn.jpush.android.c;

import android.util.Log;

public class r {

	private static final String TAG = "PushLog";

	public static void b() {
		Log.v(TAG, "heartbeat alarm received");
	}

	public static void c() {
		Log.v(TAG, "heartbeat alarm rescheduled");
	}
}
