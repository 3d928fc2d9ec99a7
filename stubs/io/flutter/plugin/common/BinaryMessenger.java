/*
 * Flutter's BinaryMessenger is an interface that carries messages; this class sends nothing, and
 * all messengers share one static name-to-channel registry.
 */
package io.flutter.plugin.common;

// Stand-in for Flutter's binary messenger: the real link to Dart can't be had here; this one only
// keeps, in a static registry, the method channels made on any messenger, so a test can find a
// channel by name and play Dart's side on it.

import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger {
	private static final Map<String, MethodChannel> channels = new HashMap<String, MethodChannel>();

	void register(MethodChannel channel) {
		channels.put(channel.name, channel);
	}

	/**
	 * For tests: the channel most recently made under this name, or null if none.
	 */
	public static MethodChannel channel(String name) {
		return channels.get(name);
	}

	/**
	 * For tests: forgets every channel.
	 */
	public static void reset() {
		channels.clear();
	}
}
