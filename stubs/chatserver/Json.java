// Stand-in for the site's chat server, which can't be had here: JSON written by hand.
package chatserver;

import java.util.Collection;
import java.util.Map;

final class Json {
	/** Already-written JSON, put into output as it is. */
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

	/** An object from key/value pairs; values: String, Number, Boolean, Raw, Collection, Map. */
	static Raw obj(Object... kv) {
		StringBuilder sb = new StringBuilder("{");
		for (int i = 0; i + 1 < kv.length; i += 2)
			sb.append(i > 0 ? "," : "").append(quote(String.valueOf(kv[i]))).append(':').append(value(kv[i + 1]));
		return new Raw(sb.append('}').toString());
	}

	static String value(Object v) {
		if (v instanceof Raw || v instanceof Number || v instanceof Boolean)
			return v.toString();
		StringBuilder sb = new StringBuilder();
		if (v instanceof Collection) {
			for (Object o : (Collection<?>) v)
				sb.append(sb.length() > 0 ? "," : "").append(value(o));
			return "[" + sb + "]";
		}
		if (v instanceof Map) {
			for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet())
				sb.append(sb.length() > 0 ? "," : "").append(quote(String.valueOf(e.getKey()))).append(':').append(value(e.getValue()));
			return "{" + sb + "}";
		}
		return quote(String.valueOf(v));
	}

	static String quote(String s) {
		StringBuilder sb = new StringBuilder("\"");
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\')
				sb.append('\\').append(c);
			else if (c == '\n')
				sb.append("\\n");
			else if (c == '\r')
				sb.append("\\r");
			else if (c < 0x20 || c == '\u2028' || c == '\u2029')
				sb.append(String.format("\\u%04x", (int) c));
			else
				sb.append(c);
		}
		return sb.append('"').toString();
	}
}
