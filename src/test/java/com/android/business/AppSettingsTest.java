/*
 * Checks, under Robolectric with the application context, that AppSettings keeps a signed-in
 * operator's fields across new instances. It also checks that saving writes them to a per-site,
 * per-user config file that readConfig parses into a UserConfig, and that loadUser restores them
 * from configMap. A second test checks that the four stored sound and vibration switches become
 * the four alert flags, both through applySettings and when a new instance is built.
 */
package com.android.business;

import static org.junit.Assert.*;

import android.content.Context;

import com.BrinoRia.Enum.OperatorStatus;
import com.BrinoRia.UserConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;

@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void savedSignInIsReadBackAndWrittenAsUserConfig() throws Exception {
		AppSettings s = new AppSettings(context);
		assertEquals("http://127.0.0.1:18080/", s.baseUrl);
		s.siteId = "1001";
		s.loginName = "alice";
		s.password = "alice123";
		s.operatorId = "5";
		s.sessionId = "sid";
		s.loginStatus = OperatorStatus.Busy;
		s.status = OperatorStatus.Hiding;
		s.save();

		AppSettings back = new AppSettings(context);
		assertEquals("1001 alice alice123 5 sid", String.join(" ", back.siteId, back.loginName, back.password, back.operatorId, back.sessionId));
		assertEquals(OperatorStatus.Busy, back.loginStatus);
		assertEquals(OperatorStatus.Hiding, back.status);

		// The path is dataPath/<siteId>/<loginName>_user.config, so the site id and login name set
		// above decide where the file lands.
		File f = new File(new File(s.dataPath, "1001"), "alice_user.config");
		assertTrue(f.getPath(), f.isFile());
		UserConfig uc = new UserConfig();
		AppSettings.readConfig(new FileInputStream(f), uc);
		assertEquals("1001 alice alice123", uc.siteId + " " + uc.loginName + " " + uc.password);
		// The config file keeps the login status as its numeric value, not as the enum.
		assertEquals(OperatorStatus.Busy.getValue(), uc.loginStatus);

		back.configMap.put("alice_user.config", uc);
		// Blanking the fields and changing loginStatus shows that loadUser refills them from the
		// configMap entry keyed by the user's file name, not from what the instance already held.
		back.siteId = back.loginName = back.password = "";
		back.loginStatus = OperatorStatus.OnLine;
		back.loadUser("alice");
		assertEquals("1001 alice alice123", back.siteId + " " + back.loginName + " " + back.password);
		assertEquals(OperatorStatus.Busy, back.loginStatus);
	}

	@Test
	public void switchesMapToAlertsAndApplyAtStartUp() {
		AppSettings s = new AppSettings(context);
		assertTrue(s.playVisitorMsgSound && s.vibrateOnAlert && s.playNewVisitorSound && s.vibrateOnNewMessage);
		s.receiveSound = false;
		s.receiveShake = true;
		s.onlineSound = true;
		s.onlineShake = false;
		s.autoLogin = false;
		s.saveSettings();
		s.applySettings();
		// receiveSound, receiveShake, onlineSound and onlineShake map, in that order, to
		// playVisitorMsgSound, vibrateOnAlert, playNewVisitorSound and vibrateOnNewMessage.
		assertEquals("false true true false", s.playVisitorMsgSound + " " + s.vibrateOnAlert + " " + s.playNewVisitorSound + " " + s.vibrateOnNewMessage);

		s.receiveSound = true;
		s.receiveShake = false;
		s.onlineSound = false;
		s.onlineShake = true;
		s.saveSettings();
		// applySettings is not called here, so the constructor alone must load the saved switches
		// and apply them.
		AppSettings started = new AppSettings(context);
		assertFalse(started.autoLogin);
		assertEquals("true false false true", started.playVisitorMsgSound + " " + started.vibrateOnAlert + " " + started.playNewVisitorSound + " " + started.vibrateOnNewMessage);
	}
}
