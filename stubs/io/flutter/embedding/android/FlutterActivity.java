package io.flutter.embedding.android;

// Stand-in for the Flutter activity host that HomeActivity extends: the real host and its engine
// can't be had here; this one makes a stand-in engine when the screen is created and hands it to
// configureFlutterEngine, as the real host does. Lifecycle reporting to the engine is left to the
// subclass, which already does it in its own onPause/onResume/onStop.

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The base configureFlutterEngine is empty here; Flutter's registers the app's generated
		// plugins.
		configureFlutterEngine(new FlutterEngine());
	}

	/**
	 * Called once from onCreate with the new engine; subclasses set up their channels here.
	 */
	public void configureFlutterEngine(FlutterEngine flutterEngine) {
	}
}
