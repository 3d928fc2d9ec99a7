/*
 * Exercises what SynchData's polling delivers after sign-in: site data with sessions that predate
 * the sign-in, new visitors, chat requests and messages. Each is read back from the GlobalData
 * maps and from Main's tabs through rows. The file also checks that a second sign-in of the same
 * operator brings up the repeat dialog. Finally, it checks that Start's alarm fires Alarmreceiver,
 * which starts SynchData, until a Close broadcast cancels the alarm.
 */
package com.Talrovan.DKB;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.BrinoRia.ChatMessage;
import com.Utility.lib.HttpRequest;
import com.android.base.Alarmreceiver;
import com.android.base.BootReceiver;
import com.android.business.SynchData;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** SynchData polling after sign-in, what the poll brings into GlobalData and the tabs, the repeat login, the alarm. */
public class SyncTest extends AppTestBase {
	private static List<String> rows(Main main, String tab) {
		// Each tab of Main is a ListActivity in Main's local activity manager, and its adapter
		// items are visitor ids.
		ListActivity a = (ListActivity) main.getLocalActivityManager().getActivity(tab);
		List<String> out = new ArrayList<>();
		for (int i = 0; i < a.getListAdapter().getCount(); i++)
			out.add((String) a.getListAdapter().getItem(i));
		return out;
	}

	@Test
	public void pollDeliversSiteDataVisitorsChatRequestsAndMessages() {
		// Because v0 enters before the sign-in, it can arrive only through the first poll's site
		// data.
		server.visitorEnter(SITE, "v0", "http://www.example.com/", "首页", "", "", "北京", "");
		Main main = openMain();
		// the first poll's SITEDATA carries the session that was there before the sign-in
		waitFor("SITEDATA", () -> app.privateChats.containsKey("v0"));
		assertEquals(server.sessionId(SITE, "v0"), app.privateChats.get("v0").lastSessionInfo.sessionId);
		// The session so far holds one message, from the page the visitor entered on.
		assertEquals(1, app.privateChats.get("v0").messages.size());

		server.visitorEnter(SITE, "v1", "http://www.example.com/a", "首页", "http://www.baidu.com/s?wd=x", "鞋子", "上海", "");
		waitFor("visitor row", () -> rows(main, "TabVisit").contains("v1"));
		assertTrue(rows(main, "TabVisit").contains("v0"));

		String sid = server.sessionId(SITE, "v1");
		// A chat request with a first message. The request text becomes message 0 of the chat room
		// keyed by session id.
		server.visitorRequestChat(SITE, "v1", "在吗");
		waitFor("chat request row", () -> rows(main, "TabDialog").contains("v1"));
		// The request is owned by operator 5, the one signed in.
		assertEquals("5", app.privateChats.get("v1").lastSessionInfo.ownerId);
		assertEquals("在吗", app.chatRooms.get(sid).messages.get(0).content);

		server.visitorSend(SITE, "v1", "多少钱");
		waitFor("visitor message", () -> app.chatRooms.get(sid).messages.size() == 2);
		ChatMessage m = app.chatRooms.get(sid).messages.get(1);
		assertEquals("多少钱", m.content);
		assertEquals("v1", m.visitorId);
		// Only v1 is in the dialog tab, because v0 never asked to chat.
		assertEquals(List.of("v1"), rows(main, "TabDialog"));
	}

	@Test
	public void signInElsewhereShowsRepeatDialog() {
		openMain();
		// Signs in the same operator directly with a different session id, as a second device
		// would.
		HttpRequest r = new HttpRequest();
		r.setUrl(app.settings.baseUrl + "mws/operatorlogin.aspx");
		r.addParam("act", "login");
		r.addParam("siteid", SITE);
		r.addParam("username", "alice");
		r.addParam("password", "alice123");
		r.addParam("sessionid", "other-device");
		r.addParam("loginstatus", "0");
		assertNotNull(r.execute());
		// The server now holds the other session, so the app's next poll finds its own session
		// replaced.
		assertEquals("other-device", server.operatorSessionId(SITE, "5"));
		// Searches all shown dialogs rather than only the latest one, since other dialogs may have
		// been shown afterwards.
		waitFor("repeat dialog", () -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof AlertDialog
				&& text(R.string.Main28).equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))));
	}

	@Test
	public void bootReceiverSetsAlarmThatStartsSynchData() {
		// Start is only created, not resumed, and cancelling its timer keeps automatic sign-in out
		// of this test.
		Start start = Robolectric.buildActivity(Start.class).create().get();
		start.timer.cancel(); // no automatic sign-in in this test
		// Runs the main-looper work left pending by create, so that the alarm gets scheduled.
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertNotNull(alarm);
		// Expects a repeating alarm with BootReceiver's interval that fires arui.alarm.action.
		assertEquals(BootReceiver.INTERVAL, alarm.getIntervalMs());
		Intent fired = shadowOf(alarm.operation).getSavedIntent();
		assertEquals("arui.alarm.action", fired.getAction());

		// Alarmreceiver starts SynchData only for that action. Any other action starts nothing.
		new Alarmreceiver().onReceive(app, fired);
		assertEquals(SynchData.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		new Alarmreceiver().onReceive(app, new Intent("other"));
		assertNull(shadowOf(app).getNextStartedService());

		// The Close broadcast cancels the alarm once the looper runs.
		app.sendBroadcast(new Intent("com.android.base.BootBroadcast.Close"));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(alarms.getScheduledAlarms().isEmpty());
	}
}
