/*
 * Drives the SetInfo settings screen under Robolectric against the chat server from AppTestBase,
 * covering its five switches, the switch-user button and the exit button. The switch test toggles
 * switches through a short-lived SetInfo, whose teardown stores them. It then reads them back both
 * from a fresh AppSettings and from app.settings, and checks their effect by having a visitor
 * write while the sound pool and vibrator are recorded. The switch-user and exit tests follow each
 * button to the server's last command and to the operator's status there. Exit relies on
 * deliverAsDevice to hand the Close broadcast to the open chat screens.
 */
package com.Talrovan.DKB;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.SoundPool;
import android.os.Vibrator;
import android.widget.EditText;
import android.widget.TextView;

import com.Talrovan.DKB.Chat.ActivityChat;
import com.Talrovan.DKB.Chat.ActivityGroupChat;

import com.android.business.AppSettings;

import chatserver.ChatServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.util.ReflectionHelpers;

/** SetInfo: the switches, switching user and exit. */
public class SettingsTest extends AppTestBase {
	/**
	 * All five switches. Tapping each once from the stored defaults turns every one of them off,
	 * as the first test asserts right after doing so.
	 */
	private static final int[] SWITCHES = { R.id.receive_soud_switch, R.id.receive_shake_switch, R.id.online_sound_switch,
			R.id.online_shake_switch, R.id.online_autologin_switch };

	/** Opens SetInfo, taps the given switches and closes it again (which stores them). */
	private void toggle(int... switches) {
		ActivityController<SetInfo> c = Robolectric.buildActivity(SetInfo.class).setup();
		for (int id : switches)
			c.get().findViewById(id).performClick();
		c.pause().stop().destroy();
	}

	/**
	 * Counts the visitor's messages so that each text sent by visitorWrites differs, for example
	 * "hello 1" and then "hello 2".
	 */
	private int visitorMessages = 0;

	/** The visitor writes in alice's chat; returns whether that played the sound and vibrated. */
	private boolean[] visitorWrites() {
		// soundPool is a private field of the application, read by reflection so that its shadow
		// can report which raw resources were played.
		ShadowSoundPool sounds = shadowOf((SoundPool) ReflectionHelpers.getField(app, "soundPool"));
		ShadowVibrator vibrator = shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE));
		// Clears earlier plays and the vibrator state so that the result reflects only the message
		// sent below.
		sounds.clearPlayed();
		ShadowVibrator.reset();
		String sid = server.sessionId(SITE, "v1");
		// The message count before sending. It is 0 when the chat room for this session does not
		// exist yet, so the wait below still needs exactly one new message.
		int before = app.chatRooms.containsKey(sid) ? app.chatRooms.get(sid).messages.size() : 0;
		server.visitorSend(SITE, "v1", "hello " + ++visitorMessages);
		// The alerts are read only once the poll has brought the message in.
		waitFor("visitor message", () -> app.chatRooms.containsKey(sid) && app.chatRooms.get(sid).messages.size() > before);
		return new boolean[] { sounds.wasResourcePlayed(R.raw.visitormsg), vibrator.isVibrating() };
	}

	@Test
	public void switchesPersistAndRuleVisitorMessageAlerts() {
		openMain();
		server.visitorEnter(SITE, "v1", "http://www.example.com/", "首页", "", "", "上海", "");
		server.visitorRequestChat(SITE, "v1", null);
		// Waits until the chat request has reached the app and left the visitor's last session at
		// status 2.
		waitFor("chat request", () -> app.privateChats.containsKey("v1")
				&& app.privateChats.get("v1").lastSessionInfo.status.getValue() == 2);
		// With the stored defaults, a visitor message both plays visitormsg and vibrates.
		assertArrayEquals(new boolean[] { true, true }, visitorWrites());

		toggle(SWITCHES);
		AppSettings saved = new AppSettings(app);
		// A fresh AppSettings reads what SetInfo stored, while app.settings holds the flags the
		// running app uses. Both must be off.
		assertFalse(saved.receiveSound || saved.receiveShake || saved.onlineSound || saved.onlineShake || saved.autoLogin);
		assertFalse(app.settings.playVisitorMsgSound || app.settings.vibrateOnAlert);
		assertFalse(app.settings.playNewVisitorSound || app.settings.vibrateOnNewMessage);
		assertArrayEquals(new boolean[] { false, false }, visitorWrites());

		ActivityController<SetInfo> c = Robolectric.buildActivity(SetInfo.class).setup();
		// With receive sound off, the label beside that switch shows setinfo10.
		assertEquals(text(R.string.setinfo10), ((TextView) c.get().findViewById(R.id.txt_receive_sound)).getText().toString());
		c.pause().stop().destroy();
		// Turning receive sound back on by itself gives sound without vibration, so the two alerts
		// follow separate switches.
		toggle(R.id.receive_soud_switch);
		assertTrue(new AppSettings(app).receiveSound);
		assertArrayEquals(new boolean[] { true, false }, visitorWrites());
		// Receive shake and auto sign-in come back on while online sound stays off, and both
		// alerts return.
		toggle(R.id.receive_shake_switch, R.id.online_autologin_switch);
		saved = new AppSettings(app);
		assertTrue(saved.receiveShake && saved.autoLogin && !saved.onlineSound);
		assertArrayEquals(new boolean[] { true, true }, visitorWrites());
	}

	@Test
	public void switchUserSignsTheOldOperatorOff() {
		Main main = openMain();
		SetInfo setInfo = Robolectric.buildActivity(SetInfo.class).setup().get();
		// The cancel button is the switch-user action. It opens login with a SetInfo extra and
		// finishes SetInfo.
		setInfo.findViewById(R.id.setinfo_btn_cancel).performClick();
		Intent login = nextStarted(setInfo, login.class);
		assertNotNull(login);
		assertTrue(login.hasExtra("SetInfo"));
		assertTrue(setInfo.isFinishing());
		// Operator 5 must reach server status 4 and the Main screen must finish. Both happen after
		// the click, so the test waits for them.
		waitFor("alice signed off", () -> server.operatorStatus(SITE, "5") == 4 && main.isFinishing());
		assertEquals("logoff", server.lastCommand().act);

		// carol signs in on the screen that opened; her Main polls as carol
		login screen = Robolectric.buildActivity(login.class, login).setup().get();
		// The login screen opened from SetInfo starts with an empty password field.
		assertEquals("", ((EditText) screen.findViewById(R.id.login_password)).getText().toString());
		((EditText) screen.findViewById(R.id.login_username)).setText("carol");
		((EditText) screen.findViewById(R.id.login_password)).setText("carol123");
		screen.findViewById(R.id.login_submit).performClick();
		waitFor("Main", () -> nextStarted(screen, Main.class) != null);
		// Robolectric only records the started intent, so Main is built here in order to begin
		// polling.
		Robolectric.buildActivity(Main.class).setup();
		String carol = server.operatorIdByName(SITE, "carol");
		// The new session belongs to the second account, which is looked up by name on the server.
		assertEquals(carol, app.currentUserId);
		server.visitorEnter(SITE, "v9", "http://www.example.com/", "首页", "", "", "上海", "");
		// A visitor reaching privateChats shows that the new Main polls as the new account.
		waitFor("carol's poll brings the visitor", () -> app.privateChats.containsKey("v9"));
		// The new operator is at status 0, while the old one stays at 4.
		assertEquals(0, server.operatorStatus(SITE, carol));
		assertEquals(4, server.operatorStatus(SITE, "5"));
	}

	/**
	 * Robolectric hands a screen's receivers its ContextImpl; a device hands them the screen itself,
	 * which the chat screens' receivers cast to Activity. Delivers the intent the device's way.
	 */
	private void deliverAsDevice(Intent intent, Activity... screens) {
		for (Activity screen : screens) {
			// mReceiver is the screen's private receiver field, read by reflection.
			BroadcastReceiver receiver = ReflectionHelpers.getField(screen, "mReceiver");
			// Calls the receiver only if it is registered with the application and its filter has
			// the intent's action, so a screen that does not listen for that action is left alone.
			// The screen itself is passed as the Context.
			for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers())
				if (w.broadcastReceiver == receiver && w.intentFilter.hasAction(intent.getAction()))
					receiver.onReceive(screen, intent);
		}
	}

	@Test
	public void exitClosesEveryScreen() {
		// A private chat opened by ChatTest's helper and a group chat for session "10" are the
		// screens that must close.
		ActivityChat chat = ChatTest.openChat(this, null);
		ActivityGroupChat group = Robolectric.buildActivity(ActivityGroupChat.class,
				new Intent(app, ActivityGroupChat.class).putExtra("Sessionid", "10")).setup().get();
		SetInfo setInfo = Robolectric.buildActivity(SetInfo.class).setup().get();
		setInfo.findViewById(R.id.setinfo_btn_exit).performClick();
		// Confirms the exit dialog.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("close", () -> setInfo.isFinishing());
		// Finds the Close broadcast among all broadcasts sent. get() throws if exit sent none.
		Intent close = shadowOf(app).getBroadcastIntents().stream().filter(i -> "com.Talrovan.DKB.Close".equals(i.getAction())).findFirst().get();
		deliverAsDevice(close, chat, group);
		assertTrue(chat.isFinishing() && group.isFinishing());
		ChatServer.Received last = server.lastCommand();
		assertEquals("logoff", last.act);
		// Exit signs off with extra=exit, and the operator goes to status 4, as with switch-user.
		assertEquals("exit", last.params.get("extra"));
		assertEquals(4, server.operatorStatus(SITE, "5"));
	}
}
