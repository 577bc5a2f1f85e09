// Stand-in for the push library's internals, called members only: its report after each
// heartbeat goes to the log, as there is no push server here.
package cn.jpush.android.c;

import android.content.Context;
import android.util.Log;

public class a {

	public static void m(Context context) {
		Log.v("PushLog", "heartbeat sent for " + context.getPackageName());
	}
}
