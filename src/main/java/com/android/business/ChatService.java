/*
 * Sends operator commands to the chat server and hands each reply back on the main thread. send
 * queues the request on one worker thread, post builds the form from the request and the signed-in
 * settings and reads the "r" reply header, and the handler delivers the result to callback. global
 * must be set through init or start before a request runs.
 */
package com.android.business;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.Utility.lib.ErrorLogger;
import com.Utility.lib.HttpRequest;
import com.Utility.lib.StreamUtil;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends the operator's commands (ChatRequest) to the chat server's mws/operatorchat.aspx, one at a
 * time off the main thread, and reports each reply to the callback as an OperatorEvent on the
 * main thread.
 */
public class ChatService {
	private static ChatService instance = new ChatService();
	private String tag = "ChatService";
	private GlobalData global;
	/**
	 * A single-thread executor runs requests one at a time, in the order send was called.
	 */
	private ExecutorService executor;
	private Handler handler;
	/**
	 * This is only a flag: stop clears it without touching the executor, and send does not check
	 * it.
	 */
	public boolean isStarted = false;
	public OperatorEventListener callback;

	public static ChatService getInstance() {
		return instance;
	}

	public interface OperatorEventListener {
		public void Dataload(OperatorEvent Event);
	}

	/**
	 * A command's reply: result is the server's "r" header ("" when there was no reply).
	 */
	public static class OperatorEvent {
		public String command;
		public String result;
		public String extra;
	}

	public void init(GlobalData global) {
		this.global = global;
	}

	public void start(GlobalData global) {
		init(global);
		handler = new Handler(Looper.getMainLooper());
		executor = Executors.newSingleThreadExecutor();
		isStarted = true;
	}

	public void stop() {
		isStarted = false;
	}

	/**
	 * shutdown lets queued requests finish, and nulling the field makes the next send build a new
	 * executor through start.
	 */
	public void release() {
		if (executor != null)
			executor.shutdown();
		executor = null;
	}

	public void sendRequest(ChatRequest request) {
		send(request);
	}

	public void send(final ChatRequest request) {
		if (executor == null)
			start(global);
		executor.execute(new Runnable() {
			public void run() {
				final OperatorEvent event = new OperatorEvent();
				event.command = request.command;
				event.extra = request.extra;
				event.result = post(request);
				handler.post(new Runnable() {
					public void run() {
						// callback is read at delivery time, so a listener set after sending still
						// gets the reply, and a null callback drops it.
						if (callback != null)
							callback.Dataload(event);
					}
				});
			}
		});
	}

	private String post(ChatRequest request) {
		HttpRequest http = new HttpRequest();
		try {
			AppSettings settings = global.settings;
			http.setUrl(settings.baseUrl + "mws/operatorchat.aspx");
			http.addParam("act", request.command);
			http.addParam("siteid", settings.siteId);
			http.addParam("username", settings.loginName);
			// operatorid comes from GlobalData.currentUserId, not from AppSettings.operatorId.
			http.addParam("operatorid", global.currentUserId);
			http.addParam("sessionid", settings.sessionId);
			http.addParam("chatsessionid", request.sessionId == null ? "" : request.sessionId);
			http.addParam("visitorid", request.visitorId == null ? "" : request.visitorId);
			http.addParam("content", request.content == null ? "" : request.content);
			http.addParam("extra", request.extra == null ? "" : request.extra);
			http.addParam("memberid", "" + request.memberId);
			http.addParam("membername", request.memberName == null ? "" : request.memberName);
			if (request.files != null) {
				// Each key names the upload part and its value's text is a file path. Paths that
				// do not exist are skipped, and each file is read whole into memory.
				for (Object key : request.files.keySet()) {
					File file = new File(request.files.get(key).toString());
					if (file.exists()) {
						ByteArrayOutputStream data = new ByteArrayOutputStream();
						StreamUtil.copy(new FileInputStream(file), data);
						http.addFile(key.toString(), data);
					}
				}
			}
			HttpResponse response = http.execute();
			if (response == null)
				return "";
			// Only the first "r" header counts; no response, no header or any exception yields "".
			Header[] r = response.getHeaders("r");
			return r != null && r.length > 0 ? r[0].getValue() : "";
		} catch (Exception ex) {
			ErrorLogger.getInstance().logError(tag + "_send", ex);
			Log.e(tag, "send", ex);
			return "";
		} finally {
			try {
				http.close();
			} catch (Exception e) {
			}
		}
	}
}
