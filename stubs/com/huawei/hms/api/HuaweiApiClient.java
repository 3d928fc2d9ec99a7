/*
 * Stand-in for the push vendor's API client: the real mobile service can't be had here, and no
 * registry serves it. Start holds one. Connecting registers this device for push as the vendor's
 * client does: the app is handed its push token in a broadcast that only holders of the app's
 * PROCESS_PUSH_MSG permission receive. The token is made once on this device and kept there; no
 * server is involved.
 */
package com.huawei.hms.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public class HuaweiApiClient {
	/** The broadcast that hands the app its push token, and the extra that holds it. */
	public static final String ACTION_TOKEN = "com.huawei.android.push.intent.REGISTRATION";
	public static final String EXTRA_TOKEN = "device_token";

	public void connect(Activity activity) {
		SharedPreferences store = activity.getSharedPreferences("hms_push", Context.MODE_PRIVATE);
		String token = store.getString("token", null);
		if (token == null) {
			token = UUID.randomUUID().toString().replace("-", "");
			store.edit().putString("token", token).commit();
		}
		String app = activity.getPackageName();
		activity.sendBroadcast(new Intent(ACTION_TOKEN).setPackage(app).putExtra(EXTRA_TOKEN, token),
				app + ".permission.PROCESS_PUSH_MSG");
	}
}
