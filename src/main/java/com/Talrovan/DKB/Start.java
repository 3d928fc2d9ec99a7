/*
 * Runs the launch screen, which decides whether to open the main screen directly, sign in
 * automatically, or send the user to the login screen. onCreate schedules StartTask once on a
 * timer thread. StartTask sets up the global settings and error logger, then either starts Main,
 * starts login, or calls Submit for an HTTP sign-in. Submit hands its outcome to StartHander as an
 * Object array, and StartHander updates the shared GlobalData and picks the next screen. The push
 * token receiver and the boot receiver are registered alongside this flow and write into the same
 * application-wide state.
 */
package com.Talrovan.DKB;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.WindowManager.LayoutParams;
import android.widget.Toast;

import com.BrinoRia.Enum.OperatorStatus;
import com.BrinoRia.OperatorListParser;
import com.BrinoRia.Operator;
import com.BrinoRia.UserConfig;
import com.Utility.lib.ErrorLogger;
import com.Utility.lib.HttpRequest;
import com.Utility.lib.StringUtils;
import com.android.base.BaseActivity;
import com.android.base.BootReceiver;
import com.android.business.GlobalData;
import com.android.business.AppSettings;
import com.android.business.ChatService;
import com.huawei.hms.api.HuaweiApiClient;

import java.io.File;
import java.io.FileInputStream;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

public class Start extends BaseActivity {
	/**
	 * Daemon timer that runs StartTask once; the task cancels it and clears the field when it
	 * finishes without an exception.
	 */
	Timer timer;
	/**
	 * Fully qualified class name, used both as the log tag and as the value stored in
	 * currentActivityName.
	 */
	private String tag = this.getClass().getName();

	/**
	 * Both intents stay null until onStart builds them, and StartTask and StartHander start them.
	 */
	Intent intMain;
	Intent intLogin;
	/**
	 * Created while the activity is constructed, so its handleMessage runs on the main thread even
	 * though Submit posts to it from the timer thread.
	 */
	StartHander handler = new StartHander();	
	private BootReceiver bootReceiver;
	/**
	 * Casts the application object, so the app's Application class must be GlobalData or every
	 * call here throws ClassCastException.
	 */
	private GlobalData global() {
		return (GlobalData) getApplicationContext();
	}
	private IntentFilter AlertIntentFilter;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			Log.d(tag, "onCreate");
			// Keeps the display awake while this screen is showing.
			getWindow().setFlags(LayoutParams.FLAG_KEEP_SCREEN_ON, LayoutParams.FLAG_KEEP_SCREEN_ON);
			setContentView(R.layout.act_start);
			// Builds a fresh Configuration holding only the locale and applies it, so this
			// screen's resources resolve as Simplified Chinese whatever the device language.
			Configuration config = new Configuration();
			config.locale=Locale.SIMPLIFIED_CHINESE;
			getResources().updateConfiguration(config, null);			
			// StartTask runs 100 ms later on the timer's own thread, so onCreate returns without
			// waiting for any setup or network work.
			StartTask task = new StartTask();
			timer = new Timer(true);
			timer.schedule(task, 100);
			// The filter matches three actions, and the broadcast sent just below uses one of
			// them, so the newly registered BootReceiver receives it.
			AlertIntentFilter = new IntentFilter("BootBroadcast");  // 创建IntentFilter对象
			AlertIntentFilter.addAction("com.android.base.BootBroadcast");  
			AlertIntentFilter.addAction("com.android.base.BootBroadcast.Close");  
			bootReceiver = new BootReceiver();
			registerReceiver(bootReceiver, AlertIntentFilter);
			sendBroadcast(new Intent("com.android.base.BootBroadcast"));
			// Only a sender holding the push permission can deliver the token broadcast to
			// pushReceiver.
			registerReceiver(pushReceiver, new IntentFilter(HuaweiApiClient.ACTION_TOKEN), Manifest.permission.PROCESS_PUSH_MSG, null);
			// The client connects with this activity as its context, right after pushReceiver is
			// listening for the token it may deliver.
			client = new HuaweiApiClient();
			connect();
		} catch (Exception ex) {
			Log.e(tag, "onCreate",ex.fillInStackTrace());
		}
	}
	HuaweiApiClient client; 
	private void  connect(){
			client.connect(this);
	}
	/** Keeps the push token that the push client hands this device; a sign-in saves it. */
	private BroadcastReceiver pushReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			global().deviceToken = intent.getStringExtra(HuaweiApiClient.EXTRA_TOKEN);
		}
	};
	@Override
	protected void onStart() {
		super.onStart();
		// These intents are built here rather than in onCreate, so StartTask and the handler need
		// onStart to have run before they start a screen.
		intMain = new Intent(this, Main.class);
		intLogin = new Intent(this, login.class);
		// Sets the class name as the current activity name so shared code can tell which screen is
		// in front.
		ChatService.getInstance().init(global());
		global().currentActivityName=(tag);
		// Marks the app as not in the foreground while the launch screen is up.
		global().isForeground = false;
		
		Log.d(tag, "CurrentActivityName_" + global().currentActivityName);
		Log.d(tag, "onStart");
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		Log.d(tag, "onRestart");
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d(tag, "onResume");
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.d(tag, "onPause");
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.d(tag, "onStop");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d(tag, "onDestroy");
		// Ends the whole process, not just this activity, whenever the launch screen is destroyed.
		System.exit(0);		
	}
	@SuppressLint("HandlerLeak")
	class StartHander extends Handler {
		/**
		 * msg.obj is the array Submit builds: {"ok", response bytes}, {"err", "r null"}, or
		 * {response header, ""}.
		 */
		public void handleMessage(Message msg) {
			try{
				Log.d(tag + "_StartHander", "handleMessage");
				if (msg.obj != null) {
					final Object[] objs = (Object[]) msg.obj;
					// Only the "r null" case from Submit arrives as the string "err"; a rejected
					// sign-in arrives as a header object instead.
					if (objs[0].equals("err")) {
						Toast.makeText(Start.this, R.string.login1, Toast.LENGTH_LONG).show();
						Start.this.startActivity(intLogin);
						return;
					} else if (objs[0].equals("ok")) {
						// On success the operator's current status becomes the status that was
						// requested at sign-in.
						global().settings.status = global().settings.loginStatus;
						if (objs[1] != null) {
							// Decodes the response body with the platform's default charset.
							String s = new String((byte[]) objs[1]);
							try {
								// parse fills static fields on OperatorListParser; each part is
								// copied into GlobalData only when it is non-null, so a part that
								// is missing keeps its previous global value.
								OperatorListParser.parse(s);
								if(OperatorListParser.currentPeer != null){
									global().currentPeer = OperatorListParser.currentPeer;
								}
								if(OperatorListParser.members != null){
									global().members = OperatorListParser.members;
								}
								if(OperatorListParser.chatItems != null){
									global().chatItems = OperatorListParser.chatItems;
								}
								if(OperatorListParser.statusMap != null){
									global().statusMap = OperatorListParser.statusMap;
									// If operatorId is not a key in statusMap, op is null and the
									// name and title stay as they were.
									Operator op = global().statusMap.get(global().settings.operatorId);
									if(op != null){
										global().settings.operatorName = op.name;
										global().settings.operatorTitle = op.title;
									}
								}
								if(OperatorListParser.notifyMap != null){
									global().notifyMap = OperatorListParser.notifyMap;
								}	
								if(OperatorListParser.messageMap != null){
									global().messageMap = OperatorListParser.messageMap;
								}	
							}catch(Throwable t){
								Log.e(tag+"StartHander", "_handleMessage",t);
							}
						}
					} else {
						// The header text is matched by its ending, for example "r: pwd err"
						// selects the password message. Each match shows its message and opens
						// login, "cancel" opens login with no message, and any text that matches
						// none of these falls through to the main screen.
						String error = objs[0].toString();
						if(error.endsWith("name err"))
						{
							Toast.makeText(Start.this, R.string.login8, Toast.LENGTH_LONG).show();
							Start.this.startActivity(intLogin);
							return;							
						}
						if(error.endsWith("pwd err"))
						{
							Toast.makeText(Start.this, R.string.login9, Toast.LENGTH_LONG).show();
							Start.this.startActivity(intLogin);
							return;							
						}
						if(error.endsWith("siteid err"))
						{
							Toast.makeText(Start.this, R.string.login10, Toast.LENGTH_LONG).show();
							Start.this.startActivity(intLogin);
							return;							
						}
						if(error.endsWith("server err"))
						{
							Toast.makeText(Start.this, R.string.login16, Toast.LENGTH_LONG).show();
							Start.this.startActivity(intLogin);
							return;							
						}						
						if(error.endsWith("sitevalid err"))
						{
							Toast.makeText(Start.this, R.string.login11, Toast.LENGTH_LONG).show();
							Start.this.startActivity(intLogin);
							return;							
						}
						if(error.endsWith("expired err"))
						{
							Toast.makeText(Start.this, R.string.login12, Toast.LENGTH_LONG).show();
							Start.this.startActivity(intLogin);
							return;							
						}
						if(error.endsWith("maxonlines err"))
						{
							Toast.makeText(Start.this, R.string.login13, Toast.LENGTH_LONG).show();
							Start.this.startActivity(intLogin);
							return;							
						}
						if(error.endsWith("iplimit err"))
						{
							Toast.makeText(Start.this, R.string.login14, Toast.LENGTH_LONG).show();
							Start.this.startActivity(intLogin);
							return;							
						}
						if(error.endsWith("maclimit err"))
						{
							Toast.makeText(Start.this, R.string.login15, Toast.LENGTH_LONG).show();
							Start.this.startActivity(intLogin);
							return;							
						}
						if(error.endsWith("cancel"))
						{
							Start.this.startActivity(intLogin);
							return;							
						}
					}
					// Reached after a successful sign-in and after an error text that matched no
					// suffix.
					Start.this.startActivity(intMain);
				} else {
					// A message without an array falls back to the login screen.
					Toast.makeText(Start.this, R.string.login17, Toast.LENGTH_LONG).show();
					Start.this.startActivity(intLogin);
					return;
				}
				
			} catch (Exception ex) {
				ErrorLogger.getInstance().logError(tag + "_StartHander", ex);
				Log.e(tag, "StartHander",ex.fillInStackTrace());
			}			
		}
	}
	/**
	 * Runs on the timer thread and blocks it until the HTTP call returns; the result goes to the
	 * main thread only through the handler.
	 */
	private void Submit() {
		try {
			Log.d(tag + "_StartTask", "Submit");
			HttpRequest request = new HttpRequest();
			String siteId= global().settings.siteId;
			request.setUrl(global().settings.baseUrl + "mws/operatorlogin.aspx");
			request.addParam("act", "login");
			request.addParam("siteid", siteId);
			request.addParam("username", global().settings.loginName);
			request.addParam("password", global().settings.password);
			request.addParam("sessionid", global().sessionUuid);
			// OffLine is sent to the server as 0; every other status is sent as its value.
			if(global().settings.loginStatus == OperatorStatus.OffLine )
				request.addParam("loginstatus", "0");				
			else
				request.addParam("loginstatus", "" + global().settings.loginStatus.getValue());
			request.prepare();
			Header[] colls=null;
			HttpResponse o=request.execute();
			if (o !=null) {
				// Only a non-null response is read for its "r" header; otherwise colls stays null
				// and the "err" branch below is taken.
				global().lastActiveTime+=request.transferredBytes;
				colls = o.getHeaders("r");
			}
			Message message=handler.obtainMessage();
			if (colls != null && colls.length != 0) {
				// Uses the whole header text, name included, and accepts it when it ends with
				// "ok".
				if (colls != null && colls[0].toString().endsWith("ok")) {
					Header[] ar = o.getHeaders("oid");
					if(ar!=null){
						// The "oid" header becomes both the operator id in the settings and the
						// current user id, which StartHander then uses to look up the operator's
						// name and title.
						global().settings.operatorId = ar[0].getValue();
						global().currentUserId = ar[0].getValue();
					}
					message.obj =  new Object[] {"ok", request.getResponseBytes()};
					handler.sendMessage(message);
				}else
				{
					// Passes the header object itself; StartHander compares its toString result
					// against the error suffixes.
					message.obj =  new Object[] {colls[0],""};
					handler.sendMessage(message);
				}
			}else
			{
				message.obj =  new Object[] {"err", "r null"};
				handler.sendMessage(message);
			}
		} catch (Exception ex) {
			ErrorLogger.getInstance().logError(tag + "_Submit", ex);
			Log.e(tag+"_StartTask", "_Submit", ex.fillInStackTrace());
		}		
	}
	/**
	 * Runs once, 100 ms after onCreate, on the timer thread.
	 */
	class StartTask extends TimerTask  {

		@Override
		public void run() {
			try {
				Log.d(tag + "_StartTask", "run");
				// A non-empty loginId in settings that already exist skips all setup and the
				// sign-in, and the main screen opens directly.
				if(global().settings != null && !StringUtils.isEmpty(global().settings.loginId)) {
					Start.this.startActivity(intMain);
				}else {
					// initGlobal runs first because the settings it prepares supply the log path,
					// and settings.init runs before loadconfigs reads per-user files into
					// settings.configMap.
					global().initGlobal();
					global().currentActivityName = tag;
					String logPath=global().settings.getLogPath(); 
					ErrorLogger.getInstance().init(global());
					ErrorLogger.getInstance().setLogPath(logPath);
					global().settings.init();
					loadconfigs();
					
					if(!StringUtils.isEmpty(global().settings.pushToken))
					{
						global().settings.setPushToken(global().settings.pushToken);
						// The base URL is read from an asset file only on this push-token path,
						// and Submit builds its request URL from it.
						global().settings.baseUrl=StringUtils.readAsset(global().settings.configPath,getAssets());
						// Auto-login happens only when a push token exists and the auto-login
						// switch is on.
						if(global().settings.autoLogin)
						{
							Submit();
						}else
							Start.this.startActivity(intLogin);
					}else
						Start.this.startActivity(intLogin);
				}	
				// Cancelling from inside the task stops the timer thread after this run, so no
				// later task can be scheduled on it.
				timer.cancel();
				timer = null;
			} catch (Exception ex) {
				Log.e(tag + "_TimerTask", "TimerTask",ex.fillInStackTrace());
				ErrorLogger.getInstance().logError(tag + "_onCreate", ex);
			}
		}
	}

	/**
	 * Looks only one folder level below dataPath; files directly in dataPath and deeper folders
	 * are ignored.
	 */
	protected void loadconfigs() {
		Log.d(tag, "loadconfigs");
		try{
			final String path = global().settings.dataPath;
			final File folder = new File(path);
			if(folder.exists())
			{
				for(File f :folder.listFiles())
				{
					if(f.isDirectory())
					{
						for(File f2:f.listFiles())
						{
							String fname=f2.getName();
							// Configs are keyed by file name alone, so two subfolders holding
							// files with the same name leave only the one read last; an exception
							// stops the scan and is logged.
							if(fname.endsWith("_user.config")){
								final FileInputStream fin=new FileInputStream(f2);
								final UserConfig uc = new UserConfig();
								AppSettings.readConfig(fin ,uc);
								global().settings.configMap.put(fname, uc);
							}
						}
					}
				}				
			}
		}catch(Exception ex){
			ErrorLogger.getInstance().logError(tag + "_loadconfigs", ex);
			Log.e(tag, "loadconfigs",ex.fillInStackTrace());		
		}
	}	
}
