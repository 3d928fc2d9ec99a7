package io.flutter.embedding.engine;

// Stand-in for Flutter's engine: the real engine and its Dart runtime can't be had here; this one
// only keeps the plugins added to it, a messenger for method channels and the last lifecycle state
// it was told, so tests can read them.

import io.flutter.plugin.common.BinaryMessenger;

import java.util.ArrayList;
import java.util.List;

public class FlutterEngine {
	private final Plugins plugins = new Plugins();
	private final DartExecutor dartExecutor = new DartExecutor();
	private final Lifecycle lifecycle = new Lifecycle();

	/** The plugin registry. */
	public Plugins o() {
		return plugins;
	}

	/** The Dart executor, which holds the messenger. */
	public DartExecutor h() {
		return dartExecutor;
	}

	/** The lifecycle channel to Dart. */
	public Lifecycle i() {
		return lifecycle;
	}

	public static class Plugins {
		/** Plugins added with f, oldest first. */
		public final List<Object> added = new ArrayList<Object>();

		/** Adds a plugin. */
		public void f(Object plugin) {
			added.add(plugin);
		}
	}

	public static class DartExecutor {
		private final BinaryMessenger messenger = new BinaryMessenger();

		/** The messenger that method channels talk through. */
		public BinaryMessenger l() {
			return messenger;
		}
	}

	public static class Lifecycle {
		/** Last state told: "paused", "resumed" or "stopped"; null until told anything. */
		public String state;
		/** Every state told, oldest first. */
		public final List<String> history = new ArrayList<String>();

		/** The screen was paused. */
		public void b() {
			tell("paused");
		}

		/** The screen was stopped. */
		public void c() {
			tell("stopped");
		}

		/** The screen was resumed. */
		public void d() {
			tell("resumed");
		}

		private void tell(String newState) {
			state = newState;
			history.add(newState);
		}
	}
}
