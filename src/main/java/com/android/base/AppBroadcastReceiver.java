/*
 * Logs the action of every broadcast it receives, using the runtime class name as the tag, so a
 * subclass logs under its own name.
 */
package com.android.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * 界面广播接收器的基类。
 */
public class AppBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(getClass().getName(), "onReceive_" + intent.getAction());
	}
}
