/*
 * Starts or stops a once-a-minute wakeup alarm that broadcasts to Alarmreceiver. Any action other
 * than the close action arms it again.
 */
package com.android.base;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

/**
 * Sets the repeating "arui.alarm.action" alarm that Alarmreceiver answers by starting SynchData,
 * and cancels it on the ".Close" action.
 */
public class BootReceiver extends BroadcastReceiver {
	public static final long INTERVAL = 60 * 1000;

	@Override
	public void onReceive(Context context, Intent intent) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent alarm = new Intent(context, Alarmreceiver.class).setAction("arui.alarm.action");
		// The intent and request code 0 are the same on both branches, so cancel finds the alarm
		// that setRepeating armed, and arming again replaces that alarm rather than adding a
		// second one.
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, alarm, 0);
		if ("com.android.base.BootBroadcast.Close".equals(intent.getAction())) {
			am.cancel(pi);
		} else {
			am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + INTERVAL, INTERVAL, pi);
		}
	}
}
