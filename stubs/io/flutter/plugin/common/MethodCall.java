/*
 * Flutter also reads JSONObject arguments and throws ClassCastException for other argument types;
 * here argument gives null and hasArgument gives false.
 */
package io.flutter.plugin.common;

// Stand-in for Flutter's method call: the real class can't be had here; this one holds a method
// name and its arguments, which are looked up by key when they are a Map.

import java.util.Map;

public class MethodCall {
	public final String method;
	public final Object arguments;

	public MethodCall(String method, Object arguments) {
		this.method = method;
		this.arguments = arguments;
	}

	/** True if the arguments are a Map holding this key. */
	public boolean hasArgument(String key) {
		return arguments instanceof Map && ((Map) arguments).containsKey(key);
	}

	/** The value under this key when the arguments are a Map, else null. */
	public Object argument(String key) {
		if (arguments instanceof Map) {
			return ((Map) arguments).get(key);
		}
		return null;
	}
}
