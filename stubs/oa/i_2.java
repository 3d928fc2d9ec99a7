package oa;

// Stand-in for the Flutter activity host (oa.i_2) that HomeActivity extends: the real host and its
// engine can't be had here; this one makes a stand-in engine when the screen is created and hands
// it to j, as the real host does. Lifecycle reporting to the engine is left to the subclass, which
// already does it in its own onPause/onResume/onStop.

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

public class i_2 extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		j(new FlutterEngine());
	}

	/**
	 * Called once from onCreate with the new engine; subclasses set up their channels here.
	 */
	public void j(FlutterEngine flutterEngine) {
	}
}
