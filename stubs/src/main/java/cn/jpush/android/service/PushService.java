// Stand-in for the push library's service, called members only: h is the heartbeat interval in
// seconds. The service keeps no connection: there is no push server here.
package cn.jpush.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class PushService extends Service {

	public static int h = 300;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
