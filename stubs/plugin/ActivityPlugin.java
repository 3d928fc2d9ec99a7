package plugin;

// Stand-in for the app's activity plugin: the real plugin and its Flutter side can't be had here;
// this one only keeps the activity it was made for.

import android.app.Activity;

public class ActivityPlugin {
	public final Activity activity;

	public ActivityPlugin(Activity activity) {
		this.activity = activity;
	}
}
