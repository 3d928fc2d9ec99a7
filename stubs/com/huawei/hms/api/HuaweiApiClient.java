/*
 * Stand-in for the push vendor's API client: the real mobile service can't be had here, and no
 * registry serves it. Start holds one; connecting does nothing.
 */
package com.huawei.hms.api;

import android.app.Activity;

public class HuaweiApiClient {
	public void connect(Activity activity) {
	}
}
