// Stand-in for the site's chat server, which can't be had here: JSON written by hand.
package chatserver;

import java.util.Collection;
import java.util.Map;

final class Json {
	/** Already-written JSON, put into output as is. */
	static final class Raw {
		final String s;

		Raw(String s) {
			this.s = s;
		}

		@Override
		public String toString() {
			return s;
		}
	}

	private Json() {
	}

	/** An object from key/value pairs; values: String, Number, Boolean, Raw, Collection, Map, null. */
	static Raw obj(Object... kv) {
		StringBuilder sb = new StringBuilder("{");
		for (int i = 0; i + 1 < kv.length; i += 2) {
			if (i > 0)
				sb.append(',');
			sb.append(quote(String.valueOf(kv[i]))).append(':').append(value(kv[i + 1]));
		}
		return new Raw(sb.append('}').toString());
	}

	static String value(Object v) {
		if (v == null)
			return "null";
		if (v instanceof Raw || v instanceof Number || v instanceof Boolean)
			return v.toString();
		StringBuilder sb = new StringBuilder();
		if (v instanceof Collection) {
			sb.append('[');
			for (Object o : (Collection<?>) v)
				sb.append(sb.length() > 1 ? "," : "").append(value(o));
			return sb.append(']').toString();
		}
		if (v instanceof Map) {
			sb.append('{');
			for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet())
				sb.append(sb.length() > 1 ? "," : "").append(quote(String.valueOf(e.getKey()))).append(':').append(value(e.getValue()));
			return sb.append('}').toString();
		}
		return quote(v.toString());
	}

	static String quote(String s) {
		StringBuilder sb = new StringBuilder("\"");
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '"': sb.append("\\\""); break;
			case '\\': sb.append("\\\\"); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			case '\t': sb.append("\\t"); break;
			default:
				if (c < 0x20 || c == '\u2028' || c == '\u2029')
					sb.append(String.format("\\u%04x", (int) c));
				else
					sb.append(c);
			}
		}
		return sb.append('"').toString();
	}
}
