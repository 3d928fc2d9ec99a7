// Stand-in for the site's chat server, which can't be had here: reading requests (query, form,
// multipart) and writing replies by hand.
package chatserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Http {
	private Http() {
	}

	/** One request: its path, its params (query and body) and its file parts (field -> name, bytes). */
	static final class Req {
		String path = "";
		final Map<String, String> params = new LinkedHashMap<>();
		final Map<String, String> fileNames = new LinkedHashMap<>();
		final Map<String, byte[]> files = new LinkedHashMap<>();

		String get(String key) {
			String v = params.get(key);
			return v == null ? "" : v;
		}
	}

	/** One reply: status, headers (the app reads "r"), body. */
	static final class Reply {
		int code = 200;
		String type = "text/plain; charset=utf-8";
		final Map<String, String> headers = new LinkedHashMap<>();
		byte[] body = new byte[0];

		static Reply r(String r, String body) {
			Reply p = new Reply();
			p.headers.put("r", r);
			p.body = body.getBytes(StandardCharsets.UTF_8);
			return p;
		}

		static Reply bytes(byte[] b, String type) {
			Reply p = r("ok", "");
			p.body = b;
			p.type = type;
			return p;
		}

		static Reply json(Json.Raw body) {
			Reply p = r("ok", body.s);
			p.type = "application/json; charset=utf-8";
			return p;
		}

		Reply header(String k, String v) {
			headers.put(k, v);
			return this;
		}
	}

	static Req read(HttpExchange ex) throws IOException {
		Req q = new Req();
		q.path = ex.getRequestURI().getPath();
		form(ex.getRequestURI().getRawQuery(), q.params);
		byte[] body = ex.getRequestBody().readAllBytes();
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type == null ? "" : type);
		if (type != null && type.toLowerCase().startsWith("multipart/") && m.find())
			multipart(body, m.group(1), q);
		else
			form(new String(body, StandardCharsets.UTF_8), q.params);
		return q;
	}

	static void form(String s, Map<String, String> into) {
		if (s == null || s.isEmpty())
			return;
		for (String pair : s.split("&")) {
			if (pair.isEmpty())
				continue;
			int i = pair.indexOf('=');
			into.put(decode(i < 0 ? pair : pair.substring(0, i)), i < 0 ? "" : decode(pair.substring(i + 1)));
		}
	}

	/** URL-decodes UTF-8; text that is not valid URL encoding is kept as it is. */
	static String decode(String s) {
		try {
			return URLDecoder.decode(s, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	static void multipart(byte[] b, String boundary, Req q) {
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] crlf2 = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(b, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			if (start + 1 < b.length && b[start] == '-' && b[start + 1] == '-')
				break;
			start += 2;
			int next = indexOf(b, delim, start);
			int head = indexOf(b, crlf2, start);
			if (next < 0 || head < 0 || head > next)
				break;
			String h = new String(b, start, head - start, StandardCharsets.UTF_8);
			byte[] data = Arrays.copyOfRange(b, head + 4, Math.max(head + 4, next - 2));
			String name = attr(h, "name"), file = attr(h, "filename");
			if (name != null && file != null) {
				q.fileNames.put(name, file);
				q.files.put(name, data);
			} else if (name != null)
				q.params.put(name, new String(data, StandardCharsets.UTF_8));
			pos = next;
		}
	}

	private static String attr(String head, String key) {
		Matcher m = Pattern.compile("(?i)[;\\s]" + key + "=\"([^\"]*)\"").matcher(head);
		return m.find() ? m.group(1) : null;
	}

	private static int indexOf(byte[] b, byte[] what, int from) {
		outer:
		for (int i = Math.max(0, from); i <= b.length - what.length; i++) {
			for (int j = 0; j < what.length; j++)
				if (b[i + j] != what[j])
					continue outer;
			return i;
		}
		return -1;
	}

	static void send(HttpExchange ex, Reply p) throws IOException {
		p.headers.forEach((k, v) -> ex.getResponseHeaders().set(k, v));
		ex.getResponseHeaders().set("Content-Type", p.type);
		ex.sendResponseHeaders(p.code, p.body.length == 0 ? -1 : p.body.length);
		if (p.body.length > 0) {
			try (OutputStream os = ex.getResponseBody()) {
				os.write(p.body);
			}
		}
	}
}
