/*
 * Nothing is sent to Dart: the handler runs only when a test calls callFromDart.
 */
package io.flutter.plugin.common;

// Stand-in for Flutter's method channel: the real channel to Dart can't be had here; this one
// records what the app sends to Dart and lets a test play Dart's side with callFromDart.

import java.util.ArrayList;
import java.util.List;

public class MethodChannel {
	public final String name;
	/** The handler last set with setMethodCallHandler, or null. */
	public MethodCallHandler handler;
	/** Calls the app sent to Dart with invokeMethod, oldest first. */
	public final List<MethodCall> sentToDart = new ArrayList<MethodCall>();
	/** The callbacks given with those calls, at the same positions (entries may be null). */
	public final List<Result> sentCallbacks = new ArrayList<Result>();

	public MethodChannel(BinaryMessenger messenger, String name) {
		this.name = name;
		messenger.register(this);
	}

	public void setMethodCallHandler(MethodCallHandler handler) {
		this.handler = handler;
	}

	/** Records the call; nothing answers it unless a test calls the recorded callback. */
	public void invokeMethod(String method, Object arguments, Result callback) {
		sentToDart.add(new MethodCall(method, arguments));
		sentCallbacks.add(callback);
	}

	/**
	 * For tests, playing Dart: sends the call to the handler and returns what it answered.
	 * With no handler set, the answer is notImplemented.
	 */
	public RecordedResult callFromDart(String method, Object arguments) {
		RecordedResult result = new RecordedResult();
		if (handler == null) {
			result.notImplemented();
		} else {
			// Flutter catches a RuntimeException from the handler and replies with an "error"
			// code; here the exception reaches the test.
			handler.onMethodCall(new MethodCall(method, arguments), result);
		}
		return result;
	}

	public interface MethodCallHandler {
		void onMethodCall(MethodCall call, Result result);
	}

	public interface Result {
		void success(Object result);

		void error(String errorCode, String errorMessage, Object errorDetails);

		void notImplemented();
	}

	/** A Result that keeps the last answer given to it. */
	public static class RecordedResult implements Result {
		/** "success", "error" or "notImplemented"; null until answered. */
		public String kind;
		/** How many times it was answered. */
		public int answers;
		public Object value;
		public String errorCode;
		public String errorMessage;
		public Object errorDetails;

		/**
		 * A second answer here only raises answers, whereas Flutter's reply throws
		 * IllegalStateException.
		 */
		public void success(Object result) {
			kind = "success";
			answers++;
			value = result;
		}

		public void error(String errorCode, String errorMessage, Object errorDetails) {
			kind = "error";
			answers++;
			this.errorCode = errorCode;
			this.errorMessage = errorMessage;
			this.errorDetails = errorDetails;
		}

		public void notImplemented() {
			kind = "notImplemented";
			answers++;
		}
	}
}
