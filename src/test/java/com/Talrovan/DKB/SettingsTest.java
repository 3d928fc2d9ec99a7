package com.Talrovan.DKB;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.SoundPool;
import android.os.Vibrator;
import android.widget.TextView;

import com.android.business.AppSettings;

import chatserver.ChatServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.util.ReflectionHelpers;

/** SetInfo: the switches, switching user and exit. */
public class SettingsTest extends AppTestBase {
	private static final int[] SWITCHES = { R.id.receive_soud_switch, R.id.receive_shake_switch, R.id.online_sound_switch,
			R.id.online_shake_switch, R.id.online_autologin_switch };

	/** Opens SetInfo, taps the given switches and closes it again (which stores them). */
	private void toggle(int... switches) {
		ActivityController<SetInfo> c = Robolectric.buildActivity(SetInfo.class).setup();
		for (int id : switches)
			c.get().findViewById(id).performClick();
		c.pause().stop().destroy();
	}

	private int visitorMessages = 0;

	/** The visitor writes in alice's chat; returns whether that played the sound and vibrated. */
	private boolean[] visitorWrites() {
		ShadowSoundPool sounds = shadowOf((SoundPool) ReflectionHelpers.getField(app, "soundPool"));
		ShadowVibrator vibrator = shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE));
		sounds.clearPlayed();
		ShadowVibrator.reset();
		String sid = server.sessionId(SITE, "v1");
		int before = app.chatRooms.containsKey(sid) ? app.chatRooms.get(sid).messages.size() : 0;
		server.visitorSend(SITE, "v1", "hello " + ++visitorMessages);
		waitFor("visitor message", () -> app.chatRooms.containsKey(sid) && app.chatRooms.get(sid).messages.size() > before);
		return new boolean[] { sounds.wasResourcePlayed(R.raw.visitormsg), vibrator.isVibrating() };
	}

	@Test
	public void switchesPersistAndRuleVisitorMessageAlerts() {
		openMain();
		server.visitorEnter(SITE, "v1", "http://www.example.com/", "首页", "", "", "上海", "");
		server.visitorRequestChat(SITE, "v1", null);
		waitFor("chat request", () -> app.privateChats.containsKey("v1")
				&& app.privateChats.get("v1").lastSessionInfo.status.getValue() == 2);
		assertArrayEquals(new boolean[] { true, true }, visitorWrites());

		toggle(SWITCHES);
		AppSettings saved = new AppSettings(app);
		assertFalse(saved.receiveSound || saved.receiveShake || saved.onlineSound || saved.onlineShake || saved.autoLogin);
		assertFalse(app.settings.playVisitorMsgSound || app.settings.vibrateOnAlert);
		assertFalse(app.settings.playNewVisitorSound || app.settings.vibrateOnNewMessage);
		assertArrayEquals(new boolean[] { false, false }, visitorWrites());

		ActivityController<SetInfo> c = Robolectric.buildActivity(SetInfo.class).setup();
		assertEquals(text(R.string.setinfo10), ((TextView) c.get().findViewById(R.id.txt_receive_sound)).getText().toString());
		c.pause().stop().destroy();
		toggle(R.id.receive_soud_switch);
		assertTrue(new AppSettings(app).receiveSound);
		assertArrayEquals(new boolean[] { true, false }, visitorWrites());
		toggle(R.id.receive_shake_switch, R.id.online_autologin_switch);
		saved = new AppSettings(app);
		assertTrue(saved.receiveShake && saved.autoLogin && !saved.onlineSound);
		assertArrayEquals(new boolean[] { true, true }, visitorWrites());
	}

	@Test
	public void switchUserAndExit() {
		openMain();
		SetInfo setInfo = Robolectric.buildActivity(SetInfo.class).setup().get();
		setInfo.findViewById(R.id.setinfo_btn_cancel).performClick();
		Intent login = nextStarted(setInfo, login.class);
		assertNotNull(login);
		assertTrue(login.hasExtra("SetInfo"));
		assertTrue(setInfo.isFinishing());

		SetInfo other = Robolectric.buildActivity(SetInfo.class).setup().get();
		other.findViewById(R.id.setinfo_btn_exit).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("logoff", () -> server.operatorStatus(SITE, "5") == 4);
		ChatServer.Received last = server.lastCommand();
		assertEquals("logoff", last.act);
		assertEquals("exit", last.params.get("extra"));
	}
}
