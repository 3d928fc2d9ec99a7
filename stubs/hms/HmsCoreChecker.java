package hms;

// Stand-in for the HMS Core checker: the real device service can't be had here, so this device
// reports no HMS Core installed, and a download request is only counted.

import android.content.Context;

public class HmsCoreChecker {
	/** How many times downloadHmsCore was called; tests may read or reset it. */
	public static int downloadRequests;

	public static boolean isHmsCoreUpToDate(Context context) {
		return false;
	}

	public static void downloadHmsCore(Context context) {
		downloadRequests++;
	}
}
