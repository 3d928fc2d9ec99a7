package com.Utility.lib;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import org.apache.http.HttpResponse;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** HttpRequest against a small HTTP server on 127.0.0.1 that records each request's content type and body. */
public class HttpRequestTest {
	private HttpServer http;
	private final List<String> types = Collections.synchronizedList(new ArrayList<>());
	private final List<byte[]> bodies = Collections.synchronizedList(new ArrayList<>());
	private String url;

	@Before
	public void start() throws Exception {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", ex -> {
			types.add(ex.getRequestHeaders().getFirst("Content-Type"));
			bodies.add(ex.getRequestBody().readAllBytes());
			byte[] out = ("n" + bodies.size()).getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().add("r", "ok");
			ex.sendResponseHeaders(200, out.length);
			ex.getResponseBody().write(out);
			ex.close();
		});
		http.start();
		url = "http://127.0.0.1:" + http.getAddress().getPort() + "/x";
	}

	@After
	public void stop() {
		http.stop(0);
	}

	private String body(int i) {
		return new String(bodies.get(i), StandardCharsets.UTF_8);
	}

	@Test
	public void formParamsSentOnceAndClearedByClose() throws Exception {
		HttpRequest r = new HttpRequest();
		r.setUrl(url);
		r.addParam("content", "你好 a&b");
		r.addParam("act", "first");
		r.addParam("act", "login");
		HttpResponse res = r.execute();
		assertSame(res, r.send());
		assertEquals(1, bodies.size());
		assertFalse(r.hasError);
		assertEquals("ok", res.getFirstHeader("r").getValue());
		assertEquals("n1", new String(r.getResponseBytes(), StandardCharsets.UTF_8));
		assertTrue(types.get(0).startsWith("application/x-www-form-urlencoded"));
		assertEquals("content=你好 a&b|act=login", decode(body(0)));

		r.close();
		assertNull(r.getResponseBytes());
		r.addParam("siteid", "1001");
		assertNotNull(r.send());
		assertEquals(2, bodies.size());
		assertEquals("siteid=1001", body(1));
		assertEquals("n2", new String(r.getResponseBytes(), StandardCharsets.UTF_8));
	}

	private static String decode(String form) throws Exception {
		List<String> out = new ArrayList<>();
		for (String kv : form.split("&")) {
			String[] p = kv.split("=", 2);
			out.add(URLDecoder.decode(p[0], "UTF-8") + "=" + URLDecoder.decode(p[1], "UTF-8"));
		}
		return String.join("|", out);
	}

	@Test
	public void fileMakesItMultipart() throws Exception {
		HttpRequest r = new HttpRequest();
		r.setUrl(url);
		r.addParam("content", "图片{%f0%}");
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		data.write(new byte[] { 1, 2, 3, (byte) 0xff });
		r.addFile("f0", data);
		assertNotNull(r.execute());
		assertTrue(types.get(0).startsWith("multipart/form-data"));
		String b = new String(bodies.get(0), StandardCharsets.ISO_8859_1);
		assertTrue(b.contains("name=\"content\""));
		assertTrue(b.contains(new String("图片{%f0%}".getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1)));
		assertTrue(b.contains("name=\"f0\"; filename=\"f0\""));
		assertTrue(b.contains("\u0001\u0002\u0003\u00ff"));
	}

	@Test
	public void refusedConnectionIsAnError() throws Exception {
		int port;
		try (ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
			port = s.getLocalPort();
		}
		HttpRequest r = new HttpRequest();
		r.setUrl("http://127.0.0.1:" + port + "/x");
		r.addParam("a", "b");
		assertNull(r.send());
		assertTrue(r.hasError);
		assertFalse(r.getError().isEmpty());
		assertNull(r.getResponseBytes());
	}
}
