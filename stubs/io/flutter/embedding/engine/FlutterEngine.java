package io.flutter.embedding.engine;

// Stand-in for Flutter's engine: the real engine and its Dart runtime can't be had here; this one
// only keeps the plugins added to it, a messenger for method channels and the last lifecycle state
// it was told, so tests can read them.

import io.flutter.plugin.common.BinaryMessenger;

import java.util.ArrayList;
import java.util.List;

public class FlutterEngine {
	private final PluginRegistry plugins = new PluginRegistry();
	private final DartExecutor dartExecutor = new DartExecutor();
	private final LifecycleChannel lifecycle = new LifecycleChannel();

	/** The plugin registry. */
	public PluginRegistry getPlugins() {
		return plugins;
	}

	/** The Dart executor, which holds the messenger. */
	public DartExecutor getDartExecutor() {
		return dartExecutor;
	}

	/** The lifecycle channel to Dart. */
	public LifecycleChannel getLifecycleChannel() {
		return lifecycle;
	}

	public static class PluginRegistry {
		/** Plugins added with add, oldest first. */
		public final List<Object> added = new ArrayList<Object>();

		/** Adds a plugin. */
		public void add(Object plugin) {
			// Only listed here; Flutter's registry also attaches the plugin by calling its
			// onAttachedToEngine.
			added.add(plugin);
		}
	}

	public static class DartExecutor {
		private final BinaryMessenger messenger = new BinaryMessenger();

		/** The messenger that method channels talk through. */
		public BinaryMessenger getBinaryMessenger() {
			return messenger;
		}
	}

	public static class LifecycleChannel {
		/** Last state told: "inactive", "paused" or "resumed"; null until told anything. */
		public String state;
		/** Every state told, oldest first. */
		public final List<String> history = new ArrayList<String>();

		/** The screen was paused. */
		public void appIsInactive() {
			tell("inactive");
		}

		/** The screen was stopped. */
		public void appIsPaused() {
			tell("paused");
		}

		/** The screen was resumed. */
		public void appIsResumed() {
			tell("resumed");
		}

		private void tell(String newState) {
			// Only kept here; Flutter's channel sends the state on to Dart.
			state = newState;
			history.add(newState);
		}
	}
}
