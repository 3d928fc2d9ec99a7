package com.alibaba.security.realidentity;

// Stand-in for the identity verification service: the real service can't be had here; init only
// counts, and start finishes later (posted to the main looper) with "not completed" (AUDIT_NOT)
// unless a test set another result.

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class RPVerify {
	private static RPResult result = RPResult.AUDIT_NOT;
	/** How many times init was called. */
	public static int initCount;
	/** The token given to the last start, or null. */
	public static String lastToken;

	public static void init(Context context) {
		initCount++;
	}

	public static void start(Context context, String token, final RPEventListener listener) {
		lastToken = token;
		final RPResult outcome = result;
		// No verification screen opens here, unlike the real service, which takes the user through
		// the check first.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				listener.onFinish(outcome, null);
			}
		});
	}

	/**
	 * For tests only: the outcome later starts finish with.
	 */
	public static void setResultForTest(RPResult newResult) {
		result = newResult;
	}

	/**
	 * For tests only: back to "not completed", no init, no token.
	 */
	public static void reset() {
		result = RPResult.AUDIT_NOT;
		initCount = 0;
		lastToken = null;
	}
}
