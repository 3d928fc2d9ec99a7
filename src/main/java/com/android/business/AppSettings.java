/*
 * Keeps the app's settings and the signed-in operator's config in public fields, loaded from and
 * saved to the "settings" preferences. The constructor runs init for the paths and the server URL,
 * then refresh, which reads the stored config and switches and derives the play and vibrate flags
 * from them. save writes the fields back and also records the user in configMap and in a
 * properties file that readConfig can parse. loadUser copies such a saved user back into the
 * fields.
 */
package com.android.business;

import android.content.Context;
import android.content.SharedPreferences;

import com.BrinoRia.Enum.OperatorStatus;
import com.BrinoRia.UserConfig;
import com.Utility.lib.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Properties;

/**
 * The app's settings and the signed-in user's config. Settings live in the shared preferences
 * "settings"; each saved sign-in is also written to dataPath/<siteId>/<loginName>_user.config,
 * the files Start.loadconfigs reads into configMap.
 */
public class AppSettings {
	private Context context;
	private SharedPreferences prefs;

	/** 服务器地址所在的资源文件 */
	public String configPath = "server.config";
	/** 服务器地址 */
	public String baseUrl = "";
	public String dataPath = "";
	public String storagePath = "";
	public String folderName = "DKB";

	public String siteId = "";
	public String loginName = "";
	public String password = "";
	public String operatorId = "";
	public String operatorName = "";
	public String operatorTitle = "";
	public String pids = "";
	public String sessionId = "";
	public String loginId = "";
	public String pushToken = "";
	public OperatorStatus loginStatus = OperatorStatus.OnLine;
	public OperatorStatus status = OperatorStatus.OffLine;

	public boolean autoLogin = true;
	public boolean receiveSound = true;
	public boolean receiveShake = true;
	public boolean onlineSound = true;
	public boolean onlineShake = true;
	public boolean isNotificationShow = true;
	public boolean notificationShown = false;

	public boolean playVisitorMsgSound;
	public boolean vibrateOnAlert;
	public boolean playNewVisitorSound;
	public boolean vibrateOnNewMessage;

	public HashMap<String, UserConfig> configMap = new HashMap<String, UserConfig>();

	/**
	 * init must run before refresh and before any save, since save builds its folder from
	 * dataPath.
	 */
	public AppSettings(Context context) {
		this.context = context;
		prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
		init();
		refresh();
	}

	/**
	 * Sets the paths and the server address from the asset named by configPath.
	 */
	public void init() {
		dataPath = context.getFilesDir().getAbsolutePath() + "/config";
		storagePath = context.getExternalFilesDir(null) + "/";
		// If the asset cannot be read, baseUrl stays "", and initDefaults later retries.
		baseUrl = StringUtils.resolveUrl(configPath, context.getAssets());
	}

	public String getLogPath() {
		return context.getFilesDir().getAbsolutePath() + "/log";
	}

	/**
	 * Reads the stored settings back.
	 */
	public void refresh() {
		initConfig();
		receiveSound = prefs.getBoolean("receiveSound", true);
		receiveShake = prefs.getBoolean("receiveShake", true);
		onlineSound = prefs.getBoolean("onlineSound", true);
		onlineShake = prefs.getBoolean("onlineShake", true);
		autoLogin = prefs.getBoolean("autoLogin", true);
		// This runs last so that the derived flags match the switches just read.
		applySettings();
	}

	/**
	 * Reads the signed-in user's stored config.
	 */
	public void initConfig() {
		siteId = prefs.getString("siteId", "");
		loginName = prefs.getString("loginName", "");
		password = prefs.getString("password", "");
		operatorId = prefs.getString("operatorId", "");
		// The default is the current value, so a missing key keeps the in-memory sessionId instead
		// of clearing it.
		sessionId = prefs.getString("sessionId", sessionId);
		pushToken = prefs.getString("pushToken", "");
		// Stored ints go through status(), so an unknown value comes back as OnLine.
		loginStatus = status(prefs.getInt("loginStatus", OperatorStatus.OnLine.getValue()));
		status = status(prefs.getInt("status", OperatorStatus.OffLine.getValue()));
	}

	/**
	 * Fills what the stored config leaves empty.
	 */
	public void initDefaults() {
		// The asset is read again only when no server URL was found.
		if (StringUtils.isEmpty(baseUrl))
			init();
		// A stored OffLine sign-in status is raised to OnLine; any other status is kept.
		if (loginStatus == OperatorStatus.OffLine)
			loginStatus = OperatorStatus.OnLine;
	}

	/**
	 * Takes the sign-in of a saved user (configMap, keyed "<loginName>_user.config").
	 */
	public void loadUser(String name) {
		// Keys take the same "<loginName>_user.config" form as the file names save writes, so a
		// name with no entry leaves every field as it was.
		UserConfig uc = configMap.get(name + "_user.config");
		if (uc != null) {
			siteId = uc.siteId;
			loginName = uc.loginName;
			password = uc.password;
			loginStatus = status(uc.loginStatus);
		}
	}

	public void setPushToken(String token) {
		pushToken = token;
		// commit writes synchronously, so the token is on disk when this returns.
		prefs.edit().putString("pushToken", token).commit();
	}

	/**
	 * Stores the signed-in user's config, and writes it as a saved user.
	 */
	public void save() {
		prefs.edit().putString("siteId", siteId).putString("loginName", loginName)
				.putString("password", password).putString("operatorId", operatorId).putString("sessionId", sessionId)
				.putInt("loginStatus", loginStatus.getValue())
				.putInt("status", status.getValue()).commit();
		// The preferences are written even when siteId or loginName is empty; only the saved-user
		// entry and file need both.
		if (StringUtils.isEmpty(siteId) || StringUtils.isEmpty(loginName))
			return;
		UserConfig uc = new UserConfig();
		uc.siteId = siteId;
		uc.loginName = loginName;
		uc.password = password;
		uc.loginStatus = loginStatus.getValue();
		configMap.put(loginName + "_user.config", uc);
		Properties p = new Properties();
		p.setProperty("siteId", siteId);
		p.setProperty("loginName", loginName);
		p.setProperty("password", password);
		p.setProperty("loginStatus", "" + uc.loginStatus);
		// With siteId "100" and loginName "op1", the file is dataPath/100/op1_user.config.
		File folder = new File(dataPath, siteId);
		folder.mkdirs();
		try {
			FileOutputStream out = new FileOutputStream(new File(folder, loginName + "_user.config"));
			p.store(out, null);
			out.close();
		} catch (IOException e) {
		}
	}

	/**
	 * Stores the switches of the settings screen.
	 */
	public void saveSettings() {
		// The derived flags used by GlobalData change only when applySettings runs, not here.
		prefs.edit().putBoolean("receiveSound", receiveSound).putBoolean("receiveShake", receiveShake)
				.putBoolean("onlineSound", onlineSound).putBoolean("onlineShake", onlineShake)
				.putBoolean("autoLogin", autoLogin).commit();
	}

	/**
	 * Turns the switches into what GlobalData plays and vibrates by: the receive pair for visitor
	 * messages and chat requests, the online pair for new visitors.
	 */
	public void applySettings() {
		playVisitorMsgSound = receiveSound;
		vibrateOnAlert = receiveShake;
		playNewVisitorSound = onlineSound;
		vibrateOnNewMessage = onlineShake;
	}

	public static void readConfig(InputStream in, UserConfig uc) throws IOException {
		Properties p = new Properties();
		p.load(in);
		// The stream is closed here even though the caller passed it in.
		in.close();
		uc.siteId = p.getProperty("siteId", "");
		uc.loginName = p.getProperty("loginName", "");
		uc.password = p.getProperty("password", "");
		// A missing or non-numeric loginStatus gives 0 through StringUtils.toInt.
		uc.loginStatus = StringUtils.toInt(p.getProperty("loginStatus", "0"));
	}

	private static OperatorStatus status(int value) {
		// This is a linear search over the enum values, and a value with no match falls back to
		// OnLine.
		for (OperatorStatus s : OperatorStatus.values())
			if (s.getValue() == value)
				return s;
		return OperatorStatus.OnLine;
	}
}
