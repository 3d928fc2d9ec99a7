/*
 * No plugin is added to the engine.
 */
package io.flutter.plugins;

// Stand-in for Flutter's generated plugin registrant: the real plugins can't be had here, so
// there is nothing to register.

import io.flutter.embedding.engine.FlutterEngine;

public final class GeneratedPluginRegistrant {
	public static void registerWith(FlutterEngine flutterEngine) {
	}
}
