/*
 * Runs a background worker thread that keeps polling a server over HTTP, first logging in
 * automatically whenever the site or operator id is missing or the server reports the session as
 * not logged in. Each pass builds one request, reads status headers from the reply and turns the
 * body into SyncPacket lists or error strings. Results are posted through a Handler to the
 * registered DataCallback, so callbacks run on the Looper of the thread that first called start.
 * Bound clients drive it through SynchBinder, and the loop ends once cancelled is set by stop,
 * onDestroy or a session-id mismatch.
 */
package com.android.business;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;

import com.BrinoRia.Enum.OperatorStatus;
import com.BrinoRia.OperatorListParser;
import com.BrinoRia.SyncPacket;
import com.BrinoRia.service.SynchService;
import com.Utility.lib.ErrorLogger;
import com.Utility.lib.HttpRequest;
import com.Utility.lib.StringUtils;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

public class SynchData extends Service // 通讯服务
{
	/**
	 * Set through the binder and read on the handler's thread; while it is null, posted results
	 * are dropped.
	 */
	public DataCallback callback;

	/**
	 * Volatile so that stop() on another thread is seen by the worker. The worker checks it at
	 * several points in each pass, so a pass already in progress finishes its request first.
	 */
	public volatile Boolean cancelled = false;

	private Handler handler;
	private SyncThread syncThread;

	/**
	 * One request object is shared by every pass. It is created on the first pass, gets an extra
	 * RESET parameter on later passes, and is closed in the finally block after each pass.
	 */
	HttpRequest request;
	/**
	 * Null whenever no lock is held. It is cleared on release, so the next run creates a fresh
	 * lock.
	 */
	private PowerManager.WakeLock wakeLock;

	private GlobalData getGlobalData() {
		return (GlobalData)getApplicationContext();
	}

	/**
	 * Only drops the reference; cancelled is untouched, so a running worker keeps looping until
	 * stop() is called.
	 */
	public void releaseThread() {
		syncThread = null;

		System.gc();
	}

	/**
	 * The no-argument Handler binds to the calling thread's Looper, which is why delivery happens
	 * on that thread.
	 */
	public void initHandler() {
		handler = new Handler() {
			@Override
			public void handleMessage(Message message) {
				try {
					// A pass may send its SyncMessage more than once, so each field is cleared
					// after delivery. Otherwise an error or packet list would be delivered again
					// with the next message.
					SyncMessage msg = (SyncMessage) message.obj;
					if (callback != null && msg != null) {
						if (msg.error != null) {
							callback.DataErr(msg.error);
							msg.error = null;
						}
						if (msg.data != null) {
							callback.Dataload(msg.data);
							msg.data = null;
						}
					}

				} catch (Exception ex) {
					ErrorLogger.getInstance().error(tag + "_handleMessage", ex);
					Log.e(tag, "_handleMessage", ex.fillInStackTrace());
				}
			}
		};
	}

	/**
	 * A partial wake lock keeps the CPU running for the polling loop while the screen is off. The
	 * null check means repeated calls hold at most one lock, and a failure is only logged, so the
	 * loop then runs without one.
	 */
	private void acquireWakeLock() {
		try {
			if (wakeLock == null) {
				Log.d(tag, "Acquiring wake lock");
				ErrorLogger.getInstance().info(tag + "_AcquireWakeLock");
				PowerManager pm = ((PowerManager) getSystemService(Context.POWER_SERVICE));
				wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
						getClass().getCanonicalName());
				wakeLock.acquire();
			}
		} catch (Exception ex) {
			ErrorLogger.getInstance().error(tag + "_AcquireWakeLock", ex);
			Log.e(tag, "_AcquireWakeLock", ex.fillInStackTrace());
		}
	}

	/**
	 * The lock is released only if it is held, so this can be called safely when acquisition
	 * failed.
	 */
	private void releaseWakeLock() {
		try {
			if ((wakeLock != null) && (wakeLock.isHeld())) {
				ErrorLogger.getInstance().info(tag + "_ReleaseWakeLock");
				wakeLock.release();
				wakeLock = null;
			}
		} catch (Exception ex) {
			ErrorLogger.getInstance().error(tag + "_ReleaseWakeLock", ex);
			Log.e(tag, "_ReleaseWakeLock", ex.fillInStackTrace());
		}
	}

	/**
	 * A new worker is started only when no worker is alive, and reset is used only in log text. If
	 * a stopped worker is still finishing its pass, isAlive is true and this call does nothing, so
	 * cancelled stays true and that worker still exits.
	 */
	public void start(Boolean reset) {

		try {
			if (syncThread == null)
				syncThread = new SyncThread();
			if (!syncThread.isAlive()) {

				Log.d(tag, "_Start:" + reset);
				ErrorLogger.getInstance().info(tag + "_Start:" + reset);
				if (handler == null)
					initHandler();
				cancelled = false;
				syncThread = new SyncThread();
				syncThread.start();
				ErrorLogger.getInstance().info(tag + "_Start Cancel:" + cancelled);
			}
		} catch (Exception ex) {
			ErrorLogger.getInstance().error(tag + "_Start", ex);
			Log.e(tag, "_Start", ex.fillInStackTrace());
		}
	}

	/**
	 * Counts consecutive passes without a usable reply and is reset to 0 whenever any response
	 * arrives. It is used for logging and to hold back network errors until the fourth failure.
	 */
	private int sleepTimes = 0;

	class SyncThread extends Thread {
		@Override
		public void run() {
			acquireWakeLock();

			SyncMessage msg = new SyncMessage();
			Message message;

			Boolean loggedIn = true;
			long localTicks = 0;
			// The worker polls with this snapshot of the global settings. Later global changes
			// reach it only when it reinitialises at the siteId/operatorId check.
			AppSettings settings = new AppSettings(getGlobalData());
			settings.configPath = getGlobalData().settings.configPath;
			settings.siteId = getGlobalData().settings.siteId;
			settings.operatorId = getGlobalData().settings.operatorId;
			settings.loginName = getGlobalData().settings.loginName;
			settings.password = getGlobalData().settings.password;
			settings.sessionId = getGlobalData().settings.sessionId;
			settings.loginStatus = getGlobalData().settings.loginStatus;

			while (!cancelled) {
				try {
					message = handler.obtainMessage();
					// a new SyncMessage each pass: the last one may not be delivered yet
					msg = new SyncMessage();

					if (cancelled) // do not sendmessage cancelled
						break;
					if (sleepTimes > 0 && sleepTimes < 5)
						Log.i(tag, "SleepTimes:" + sleepTimes);

					else if (sleepTimes >= 5) {
						Log.i(tag, "SleepTimes:" + sleepTimes);
						ErrorLogger.getInstance().info(tag + "_run SleepTimes:" + sleepTimes);
					}

					List<SyncPacket> packets = new ArrayList<SyncPacket>();

					HttpResponse response = null;
					if (request == null)
						request = new HttpRequest();
					else
						request.addParam("RESET", "");
					// With no site or operator id, the configuration and user are reloaded from
					// storage and the next request becomes a login.
					if (StringUtils.isEmpty(settings.siteId) || StringUtils.isEmpty(settings.operatorId)) {
						ErrorLogger.getInstance().info(tag + "_SiteNumber:" + settings.siteId + " configInit");
						settings = new AppSettings(getGlobalData());
						settings.initConfig();
						settings.initDefaults();
						settings.loadUser(settings.loginName);
						loggedIn = false;
					}

					// The resolved config path is the base URL that both endpoint paths are
					// appended to.
					String filename = settings.configPath;
					filename = StringUtils.resolveUrl(filename, getGlobalData().getAssets());

					// The login request sends its fields as parameters. The poll request puts them
					// in the query string, encoding login name and session id as UTF-8 and passing
					// localTicks, which is 0 on the first poll.
					if (!loggedIn) {
						Log.i(tag + "_Run", "false");
						String requestString = filename + "mws/operatorlogin.aspx";
						request.setUrl(requestString);
						request.addParam("act", "autologin");
						request.addParam("siteid", settings.siteId);
						request.addParam("username", settings.loginName);
						request.addParam("password", settings.password);
						request.addParam("sessionid", settings.sessionId);
						// OffLine is sent as 0, and any other status is sent as its value.
						if (settings.loginStatus == OperatorStatus.OffLine)
							request.addParam("loginstatus", "0");
						else
							request.addParam("loginstatus", settings.loginStatus.getValue() + "");
						Log.i(tag + "_Run", settings.siteId + " " + settings.loginName + " " + settings.loginStatus.getValue());
						ErrorLogger.getInstance().info(tag + "_login " + settings.siteId + " " + settings.loginName + " " + settings.loginStatus.getValue());
					} else {
						Log.i(tag + "_Run", "true");
						String requestString = filename + "ws/CometAppAsyncHandler.aspx";
						requestString += "?siteid=" + settings.siteId;
						requestString += "&username=" + URLEncoder.encode(settings.loginName, "utf-8");
						requestString += "&operatorid=" + settings.operatorId;
						requestString += "&ticks=" + localTicks;
						requestString += "&sessionid=" + URLEncoder.encode(settings.sessionId, "utf-8");
						requestString += "&mobile=1";
						request.setUrl(requestString);
						Log.i(tag + "_Run", settings.siteId + "  " + settings.loginName + "  " + settings.operatorId + " " + localTicks);
					}
					// This is the last cancel check before the blocking network call.
					if (cancelled) // do not sendmessage cancelled
						break;

					// Both error paths count the failure and report "Network err" only once
					// sleepTimes passes 3. For example, failures one to three are silent and the
					// fourth is delivered. When the network is unavailable, the request is also
					// disconnected.
					request.execute();
					if (request.hasError) {
						ErrorLogger.getInstance().info(tag + "_Run httpErr:" + request.getError());
						Log.d(tag + "_Run", request.getError());
						if (HttpRequest.checkNetwork(getGlobalData(), false)) {
							sleepTimes++;
							if (sleepTimes > 3) {
								msg.error = "Network err";
								message.obj = msg;
								handler.sendMessage(message);
							}
							ErrorLogger.getInstance().info(tag + "_RunNetwork err");
							continue;
						} else {
							sleepTimes++;
							if (sleepTimes > 3) {
								Log.d(tag + "_Run", "NetWork disable");
								request.disconnect(getGlobalData());
								msg.error = "Network err";
								message.obj = msg;
								handler.sendMessage(message);
							}
							ErrorLogger.getInstance().info(tag + "_RunNetWork disabl");
							continue;
						}
					}
					else
						response = request.send();

					if (response != null) {
						// Accumulates the response body length into lastActiveTime.
						getGlobalData().lastActiveTime += request.responseLength;

						Header[] headers = response.getHeaders("r");
						sleepTimes = 0;
						// On a successful login reply, loggedIn becomes true only if an oid header
						// is present; otherwise the next pass logs in again. The body is parsed by
						// OperatorListParser, and its non-null static results replace the matching
						// GlobalData fields. Parse errors are only logged, and no callback message
						// is sent for a login.
						if (!loggedIn && headers != null && headers[0].getValue().endsWith("ok")) {
							Header[] headers1 = response.getHeaders("oid");
							if (headers1 != null) {
								settings.operatorId = headers1[0].getValue();
								getGlobalData().settings.operatorId = settings.operatorId;
								getGlobalData().currentUserId = headers1[0].getValue();
								loggedIn = true;
								Log.i(tag + "_Run", "oid:" + headers1[0].getValue());
								ErrorLogger.getInstance().info(tag + "_Run oid:" + headers1[0].getValue());
							} else {
								Log.i(tag + "_Run", "oid:null");
								ErrorLogger.getInstance().info(tag + "_Run oid:null");
							}

							byte[] buffer = request.readBytes();
							if(buffer != null) {
								String data = new String(buffer);
								try {
									OperatorListParser.parse(data);
									if (OperatorListParser.statusMap != null) {
										getGlobalData().statusMap = OperatorListParser.statusMap;
									}
									if (OperatorListParser.members != null) {
										getGlobalData().members = OperatorListParser.members;
									}
									if (OperatorListParser.currentPeer != null) {
										getGlobalData().currentPeer = OperatorListParser.currentPeer;
									}
									if (OperatorListParser.chatItems != null) {
										getGlobalData().chatItems = OperatorListParser.chatItems;
									}
									if (OperatorListParser.notifyMap != null) {
										getGlobalData().notifyMap = OperatorListParser.notifyMap;
									}
									if (OperatorListParser.messageMap != null) {
										getGlobalData().messageMap = OperatorListParser.messageMap;
									}
								} catch (Throwable ex) {
									Log.e(tag + "_Run", String.valueOf(ex));
								}
							}
							ErrorLogger.getInstance().info(tag + "_RunOnLine");
							continue;
						}

						if (headers != null && headers.length != 0)
							Log.i(tag + "_Run", headers[0].getValue());
						// A poll reply is usable only with both serverticks and sessionid headers;
						// each missing one is reported as its own error.
						Header[] headerServerTicks = response.getHeaders("serverticks");
						if (headerServerTicks == null || headerServerTicks.length == 0) {
							msg.error = "serverticks null";
							message.obj = msg;
							handler.sendMessage(message);
							Log.i(tag + "_Run", "serverticks null");
							ErrorLogger.getInstance().info(tag + "_Runserverticks null");
							sleepTimes++;
							continue;
						} else {
							long serverTicks = StringUtils.toLong(headerServerTicks[0].getValue());
							Log.i("SynchThread", "serverticks:" + serverTicks);
							Header[] headerSessionId = response.getHeaders("sessionid");
							if (headerSessionId == null || headerSessionId.length == 0) {
								msg.error = "rsessionid null";
								message.obj = msg;
								handler.sendMessage(message);
								Log.i(tag + "_Run", "rsessionid null");
								ErrorLogger.getInstance().info(tag + "_Runrsessionid null");
								sleepTimes++;
								continue;
							} else {
								String sessionId = StringUtils.toStringValue(headerSessionId[0].getValue());

								// An empty r header or zero ticks is reported as "r null". "not
								// login" and "login timeout" silently switch back to login for the
								// next pass. A non-empty session id that differs from ours reports
								// "repeat log" and calls stop, so the loop ends after this pass.
								if (headers == null || headers.length == 0
										|| StringUtils.isEmpty(headers[0].getValue().toString()) || serverTicks == 0) {
									ErrorLogger.getInstance().info(tag + "_Runr null");
									msg.error = "r null";
									message.obj = msg;
									handler.sendMessage(message);
									Log.i(tag + "_Run", "r null");
									sleepTimes++;
									continue;
								} else if (headers[0].getValue().toString().equals("not login")) {
									loggedIn = false;
									ErrorLogger.getInstance().info(tag + "_Runnot login false");
									sleepTimes++;
									Log.i(tag + "_Run", "not login");
									continue;
								} else if (headers[0].getValue().toString().equals("login timeout")) {
									loggedIn = false;
									ErrorLogger.getInstance().info(tag + "_Runlogin timeout false");
									sleepTimes++;
									Log.i(tag + "_Run", "login timeout");
									continue;
								} else if (!StringUtils.isEmpty(sessionId) && !settings.sessionId.equals(sessionId)) {
									ErrorLogger.getInstance().info(tag + "_Runrepeat log");
									msg.error = "repeat log";
									message.obj = msg;
									handler.sendMessage(message);
									Log.i(tag + "_Run", "repeat log");
									loggedIn = false;
									stop();
									sleepTimes++;
									continue;
								}

								// localTicks only moves forward. With localTicks 500, a server
								// value of 480 leaves it at 500, while 620 raises it to 620 for
								// the next poll's ticks parameter.
								if (localTicks < serverTicks)
									localTicks = serverTicks;
								if (headers != null
										&& headers[0].toString()
												.endsWith("ok")) {
									// Each CRLF-separated body line becomes one SyncPacket.
									// Message.obtain(message) copies the message so each per-line
									// post uses its own Message. The handler forwards only error
									// and data, so a text set after a parse failure reaches no
									// callback.
									byte[] buffer = request.readBytes();
									String data = new String(buffer);
									String[] lines = data.split("\r\n");
									if (lines != null && lines.length > 0) {
										for (int i = 0; i < lines.length; i++) {
											SyncPacket packet = new SyncPacket();
											try {
												if (cancelled) // do not sendmessage cancelled
												{
													msg.error = "cancel";
													message.obj = msg;
													handler.sendMessage(Message.obtain(message));
													Log.i(tag + "_Run", "cancel");
												} else {
													packet.parse(lines[i]);
													packets.add(packet);
												}
											} catch (Throwable ex) {
												msg.text = "err " + ex.getMessage();
												message.obj = msg;
												handler.sendMessage(Message.obtain(message));
											}
										}
									}
								} else if (headers[0].getValue().equals("RESET")) {
									SyncPacket packet = new SyncPacket();
									packet.act = "RESET";
									packets.add(packet);
									msg.data = packets;
									message.obj = msg;
									handler.sendMessage(message);
									ErrorLogger.getInstance().info(tag + "_run_RESET!");
									continue;
								} else if (headers[0].getValue().equals("connect err")) {
									ErrorLogger.getInstance().info(tag + "_Runconnect err");
									msg.error = "connect err";
									message.obj = msg;
									handler.sendMessage(message);
									sleepTimes++;
									continue;
								} else if (headers[0].getValue().equals("parm err")) {
									ErrorLogger.getInstance().info(tag + "_Runparm err");
									msg.error = "parm err";
									message.obj = msg;
									handler.sendMessage(message);
									sleepTimes++;
									continue;
								} else if (headers[0].getValue().equals("server reset")) {
									ErrorLogger.getInstance().info(tag + "_Runserver reset");
									msg.error = "server reset";
									message.obj = msg;
									handler.sendMessage(message);
									sleepTimes++;
									continue;
								}
								// An "ok" reply, and any r value not matched above, delivers the
								// packet list; it is empty for values other than "ok".
								msg.data = packets;
								message.obj = msg;
								handler.sendMessage(message);
							}
						}

					} else {
						// A null response counts as a failed pass without notifying the callback.
						sleepTimes++;
					}
				} catch (Exception ex) {
					// Any other exception is logged, and the loop carries on with the next pass.
					ErrorLogger.getInstance().error(tag + "_run", ex);
					Log.e(tag, "_run", ex.fillInStackTrace());
				} finally {
				    try {
				    	// Runs after every pass, including those ended by continue or break.
				    	request.close();
				    }catch (IOException e){
						e.printStackTrace();
					}
				}
			} // while end
			// The wake lock is held for the whole loop and released only after it ends.
			releaseWakeLock();
			Log.d(tag, "_run_finish!");
			ErrorLogger.getInstance().info(tag + "_run_finish!");
		}
	}

	/**
	 * Only sets the flag. A request in flight completes, and the worker exits at its next check.
	 */
	public void stop() {
		cancelled = true;
		ErrorLogger.getInstance().info(tag + "_Stop");
	}



	/**
	 * Both methods run on the handler's thread, one call per non-null field of a delivered
	 * SyncMessage.
	 */
	public interface DataCallback {
		public void DataErr(String errText);

		public void Dataload(List<SyncPacket> packets);
	}

	/**
	 * A fresh instance is made for each pass. The handler clears error and data after delivering
	 * them and never reads text.
	 */
	public class SyncMessage {
		public String text;
		public String error;
		public List<SyncPacket> data;
	}

	/**
	 * This binder is returned from onBind; its methods call straight into the service instance.
	 */
	public class SynchBinder extends Binder implements SynchService {
		@Override
		public void setCallback(DataCallback cb) {
			callback = cb;
		}

		@Override
		public void stop() {
			SynchData.this.stop();
		}

		@Override
		public void start(boolean reset) {
			SynchData.this.start(reset);
		}

		@Override
		public void release()
		{
			releaseThread();
		}
	}

	private SynchBinder binder = new SynchBinder();
	private String tag = "SynchData";

	@Override
	public IBinder onBind(Intent intent) {
		return this.binder;
	}

	/**
	 * Every start command calls start(false), which is ignored while a worker is alive.
	 */
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		start(false);
	}

	/**
	 * Only signals the worker; it may still finish its current pass after the service is
	 * destroyed.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		stop();
	}
}
