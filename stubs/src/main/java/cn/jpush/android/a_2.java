// Stand-in for the push library's internals (names no served package has), called members only:
// whether this app is set up to run the push service.
package cn.jpush.android;

import android.content.Context;
import android.content.Intent;

import cn.jpush.android.service.PushService;

public class a_2 {

	/** True when the app's manifest declares the push service. */
	public static boolean a(Context context) {
		return context.getPackageManager().resolveService(new Intent(context, PushService.class), 0) != null;
	}
}
