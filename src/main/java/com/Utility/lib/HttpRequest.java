/*
 * Sends one form POST at a time with Apache HttpClient. Callers set the URL, parameters and files,
 * call execute(), then read the buffered body with getResponseBytes() or check hasError and
 * getError(). Every setter clears prepared, so execute() rebuilds the POST only when something
 * changed since the last prepare(). executed lets send() return the stored result instead of
 * posting again. close() and disconnect() reset the object for reuse, and disconnect() may be
 * called from another thread while execute() is blocked.
 */
package com.Utility.lib;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.apache.http.Consts;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A form POST to the chat server, sent with DefaultHttpClient (30 s connect and read timeout).
 * <p>
 * Parameters are sent as application/x-www-form-urlencoded in UTF-8, or as multipart/form-data
 * when a file was added or encode type 2 is set. {@link #execute()} sends the request and reads
 * the whole body, so the connection is released at once and the body can be read any number of
 * times. {@link #send()} returns that response without sending again. {@link #close()} resets
 * the object (response, parameters and files) so it can be reused for the next request; the
 * URL and encode type stay.
 * <p>
 * DefaultHttpClient is used rather than HttpClients, whose builder needs the httpclient 4.5 SSL
 * classes that the android-all jar on the classpath shadows with old ones.
 */
public class HttpRequest {

	/**
	 * Used for both the connect timeout and the socket read timeout, in milliseconds.
	 */
	private static final int TIMEOUT = 30000;

	/** Encode type that forces multipart/form-data. */
	private static final int MULTIPART = 2;

	/** True when the last execute() got no response; getError() tells why. */
	public boolean hasError = false;

	/** Bytes of the response body received by the last execute(). */
	public long responseLength = 0;

	/** Bytes of the response body received by the last execute() (same as responseLength). */
	public long transferredBytes = 0;

	private String url = "";
	/**
	 * LinkedHashMap keeps the parameters in insertion order in the body; a repeated name keeps its
	 * first position and takes the new value.
	 */
	private final Map<String, String> params = new LinkedHashMap<String, String>();
	private final Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
	private int encodeType = 0;

	private HttpPost post;
	private boolean prepared = false;
	private boolean executed = false;
	private HttpResponse response;
	private byte[] body;
	private String error = "";
	/**
	 * volatile so that disconnect() on another thread sees the client that execute() is currently
	 * using.
	 */
	private volatile DefaultHttpClient client;

	public void setUrl(String url) {
		this.url = url == null ? "" : url;
		prepared = false;
	}

	/** Adds a form parameter; a name added before gets the new value. null is sent as "". */
	public void addParam(String name, String value) {
		params.put(name, value == null ? "" : value);
		prepared = false;
	}

	/**
	 * Adds a file part: the bytes written to data so far are uploaded as
	 * application/octet-stream under the form field name (also used as its file name). This
	 * makes the request multipart.
	 */
	public void addFile(String name, ByteArrayOutputStream data) {
		files.put(name, data == null ? new byte[0] : data.toByteArray());
		prepared = false;
	}

	/**
	 * 2 sends the parameters as multipart/form-data; any other value as
	 * application/x-www-form-urlencoded (unless a file was added).
	 */
	public void setEncodeType(int type) {
		encodeType = type;
		prepared = false;
	}

	/**
	 * Builds the POST from the URL, parameters and files. execute() calls it when needed. On a
	 * bad URL hasError is set.
	 */
	public void prepare() {
		// Cleared first, so a failure leaves post null, and execute() then returns null without
		// sending.
		post = null;
		prepared = false;
		try {
			// HttpPost parses the URL here, so a malformed URL fails in prepare() and sets
			// hasError before anything is sent.
			HttpPost p = new HttpPost(url);
			p.setEntity(buildEntity());
			post = p;
			prepared = true;
		} catch (Exception e) {
			fail(e);
		}
	}

	private HttpEntity buildEntity() {
		// Without files or encode type 2, the body is name=value pairs joined by "&" and
		// percent-encoded in UTF-8.
		if (files.isEmpty() && encodeType != MULTIPART) {
			List<NameValuePair> list = new ArrayList<NameValuePair>();
			for (Map.Entry<String, String> p : params.entrySet())
				list.add(new BasicNameValuePair(p.getKey(), p.getValue()));
			return new UrlEncodedFormEntity(list, Consts.UTF_8);
		}
		MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
		builder.setCharset(Consts.UTF_8);
		ContentType text = ContentType.create("text/plain", Consts.UTF_8);
		for (Map.Entry<String, String> p : params.entrySet())
			builder.addTextBody(p.getKey(), p.getValue(), text);
		for (Map.Entry<String, byte[]> f : files.entrySet())
			builder.addBinaryBody(f.getKey(), f.getValue(), ContentType.APPLICATION_OCTET_STREAM,
					f.getKey());
		return builder.build();
	}

	/**
	 * Sends the POST and reads the whole response body. Returns the response (its entity
	 * replaced by the buffered body), or null on failure, with hasError set and getError()
	 * telling why. An HTTP error status still counts as a response.
	 */
	public HttpResponse execute() {
		// Cleared first, so a failed call never leaves the previous response or body readable.
		clearResult();
		// Set before anything can fail, so send() after a failed execute() returns null instead of
		// retrying.
		executed = true;
		if (!prepared)
			prepare();
		if (post == null)
			return null;
		// A new client per request, shut down in finally; no connection is reused between calls.
		DefaultHttpClient c = new DefaultHttpClient();
		HttpParams hp = c.getParams();
		HttpConnectionParams.setConnectionTimeout(hp, TIMEOUT);
		HttpConnectionParams.setSoTimeout(hp, TIMEOUT);
		client = c;
		try {
			HttpResponse r = c.execute(post);
			HttpEntity entity = r.getEntity();
			// Reading the entity to the end releases the connection, so the shutdown in finally
			// cannot cut off the body.
			byte[] data = entity == null ? null : EntityUtils.toByteArray(entity);
			if (data == null)
				data = new byte[0];
			if (entity != null) {
				// The buffered copy keeps the original content type and encoding, so callers
				// reading r.getEntity() see the same headers and can read it repeatedly.
				ByteArrayEntity copy = new ByteArrayEntity(data);
				copy.setContentType(entity.getContentType());
				copy.setContentEncoding(entity.getContentEncoding());
				r.setEntity(copy);
			}
			body = data;
			// Both counters hold only the body length; headers are not counted.
			responseLength = data.length;
			transferredBytes = data.length;
			response = r;
			return r;
		} catch (Exception e) {
			fail(e);
			return null;
		} finally {
			// Cleared before the shutdown, so a later disconnect() does not try to shut down this
			// client again.
			client = null;
			c.getConnectionManager().shutdown();
		}
	}

	/**
	 * The response of the request already executed, without sending it again (null if that
	 * failed); executes it first when execute() has not been called since the last close().
	 */
	public HttpResponse send() {
		if (!executed)
			return execute();
		return response;
	}

	/** The last response, or null. */
	public HttpResponse getResponse() {
		return response;
	}

	/** The body of the last response (empty when it had none), or null without a response. */
	public byte[] getResponseBytes() {
		return body;
	}

	/** Same as getResponseBytes(). */
	public byte[] readBytes() {
		return body;
	}

	/** Why the last execute() failed, or "". */
	public String getError() {
		return error;
	}

	/**
	 * Drops the response and the parameters and files, so the object can be set up and
	 * executed again. The URL and encode type stay.
	 */
	public void close() throws IOException {
		// The response is saved before clearResult drops it, so its entity can still be consumed
		// after the reset.
		HttpResponse r = response;
		clearResult();
		executed = false;
		post = null;
		prepared = false;
		params.clear();
		files.clear();
		if (r != null)
			EntityUtils.consume(r.getEntity());
	}

	/**
	 * Aborts a request in progress, shuts its connection down and resets like close(). The
	 * context is not needed.
	 */
	public void disconnect(Context context) {
		// Local copies, because execute() on another thread may set these fields to null at any
		// moment.
		HttpPost p = post;
		// Aborting makes a blocked c.execute throw, and execute() records that through fail().
		if (p != null)
			p.abort();
		DefaultHttpClient c = client;
		if (c != null)
			c.getConnectionManager().shutdown();
		try {
			close();
		} catch (IOException e) {
			// The body is buffered, so there is nothing left to fail.
		}
	}

	/**
	 * True when the active network is connected (with wifiOnly, only a Wi-Fi network counts).
	 */
	public static boolean checkNetwork(Context context, boolean wifiOnly) {
		try {
			ConnectivityManager cm = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getActiveNetworkInfo();
			if (info == null || !info.isConnected())
				return false;
			// Without wifiOnly any connected network counts; with it, a connected mobile network
			// gives false.
			return !wifiOnly || info.getType() == ConnectivityManager.TYPE_WIFI;
		} catch (Exception e) {
			return false;
		}
	}

	private void clearResult() {
		response = null;
		body = null;
		responseLength = 0;
		transferredBytes = 0;
		hasError = false;
		error = "";
	}

	private void fail(Exception e) {
		hasError = true;
		// With a message this gives e.g. "UnknownHostException: host"; without one, toString()
		// gives the full class name.
		error = e.getMessage() == null ? e.toString() : e.getClass().getSimpleName() + ": " + e.getMessage();
	}
}
