/*
 * Handles an alarm broadcast by rescheduling that same broadcast and starting PushService. If the
 * application-context check passes and a stored setting matches the compared value, it sets a
 * one-shot wake-up alarm a stored number of seconds ahead. When that alarm fires, this receiver
 * runs again, so the chain repeats. When the check or the comparison fails, no alarm is set and
 * the chain stops.
 */
package cn.jpush.android.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.a_2;
import cn.jpush.android.c.r;
import cn.jpush.android.c.z;

import java.util.Calendar;

public class AlarmReceiver extends BroadcastReceiver {
  private static final String[] STRINGS;

  static
  {
    STRINGS = new String[] { decode(""), decode(""), decode(""), decode(""), decode(""), decode("") };
  }

  // Reverses the string obfuscation: every char is XORed with a value chosen by its position modulo 5
  private static String decode(String encoded)
  {
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++)
    {
      int mask;
      // Each mask depends only on the index modulo 5; for example, index 7 gives 7 % 5 = 2 and
      // mask 27.
      switch (i % 5)
      {
      case 0:
        mask = 17;
        break;
      case 1:
        mask = 42;
        break;
      case 2:
        mask = 27;
        break;
      case 3:
        mask = 75;
        break;
      default:
        mask = 79;
        break;
      }
      chars[i] = (char) (chars[i] ^ mask);
    }
    // Interning makes equal decoded strings share one instance.
    return new String(chars).intern();
  }

  @Override
  public void onReceive(Context context, Intent intent)
  {
    r.b();
    if (a_2.a(context.getApplicationContext()))
    {
      // Wrapping the incoming intent makes the alarm deliver this same broadcast back to this
      // receiver.
      PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);

      boolean enabled = z.a(context, STRINGS[0], STRINGS[1]).equals(STRINGS[1]);
      Calendar calendar = Calendar.getInstance();
      calendar.setTimeInMillis(System.currentTimeMillis());
      if (enabled)
      {
        int interval = z.a(context, STRINGS[5], PushService.h);
        // The alarm time is now plus the interval in seconds; an interval of 900 puts it 15
        // minutes ahead.
        calendar.add(Calendar.SECOND, interval);
        String.format(STRINGS[2], interval);

        r.c();
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(STRINGS[4]);
        // set() is one-shot, so the next alarm exists only because each delivery schedules it
        // again.
        alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);

        Intent serviceIntent = new Intent(context, PushService.class);
        String extra = STRINGS[3];
        // The extra uses the same string as both key and value.
        serviceIntent.putExtra(extra, extra);
        context.startService(serviceIntent);
        cn.jpush.android.c.a.m(context);
      }
    }
  }
}
