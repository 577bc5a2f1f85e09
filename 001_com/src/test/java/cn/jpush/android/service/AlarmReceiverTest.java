/*
 * Runs AlarmReceiver.onReceive with a "heartbeat" intent under Robolectric and checks its two
 * outcomes. When push is enabled and PushService is declared, the receiver sets an RTC_WAKEUP
 * alarm PushService.h seconds ahead and starts the service. When push is switched off in the
 * "push_settings" preferences, or the service is removed from the package, nothing is scheduled or
 * started. A wrapped context returns the real AlarmManager for any service name, so that manager's
 * shadow records the alarm.
 */
package cn.jpush.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

	/** The host's context; the service name the receiver asks for is one of its hidden strings. */
	private final Context host = new ContextWrapper(app) {
		@Override
		public Object getSystemService(String name) {
			return alarms;
		}
	};

	@Test
	public void heartbeatReschedulesTheAlarmAndStartsThePushService() {
		long before = System.currentTimeMillis();
		new AlarmReceiver().onReceive(host, new Intent("heartbeat"));

		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		// The trigger time must fall within h seconds after the window around the call. For
		// example, with h = 30 the check is before + 30000 ≤ trigger ≤ now + 30000, in
		// milliseconds.
		assertTrue(alarm.triggerAtTime >= before + PushService.h * 1000L);
		assertTrue(alarm.triggerAtTime <= System.currentTimeMillis() + PushService.h * 1000L);
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(PushService.class.getName(), service.getComponent().getClassName());
	}

	@Test
	public void noHeartbeatWhenPushIsOffOrNotSetUp() {
		// Writing "off" into push_settings must stop the receiver. The preferences are cleared
		// before the second case, so that only the removed service declaration stops it there.
		app.getSharedPreferences("push_settings", Context.MODE_PRIVATE).edit().putString("", "off").commit();
		new AlarmReceiver().onReceive(host, new Intent("heartbeat"));
		assertNull(shadowOf(alarms).getNextScheduledAlarm());
		assertNull(shadowOf(app).getNextStartedService());

		app.getSharedPreferences("push_settings", Context.MODE_PRIVATE).edit().clear().commit();
		shadowOf(app.getPackageManager()).removeService(new ComponentName(app, PushService.class));
		new AlarmReceiver().onReceive(host, new Intent("heartbeat"));
		assertNull(shadowOf(alarms).getNextScheduledAlarm());
		assertNull(shadowOf(app).getNextStartedService());
	}
}
