/*
 * Checks the app's status-bar notification, which is always read back as id 0 from the shadowed
 * NotificationManager. shown and shownText return null when nothing is posted. opens extracts the
 * Intent saved in the notification's PendingIntent, so a test can check which screen a tap would
 * open and with which session id. Visitors and their messages come from the test server's visitor
 * methods, and the test waits for the app's reaction instead of assuming it.
 */
package com.Talrovan.DKB;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.Talrovan.DKB.Chat.ActivityChat;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** GlobalData's status-bar notification: shown when Main goes away, on a new visitor and a message of the open chat; hidden on return. */
public class NotificationTest extends AppTestBase {
	private Notification shown() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
	}

	private String shownText() {
		return shown() == null ? null : String.valueOf(shadowOf(shown()).getContentText());
	}

	private static Intent opens(Notification n) {
		return shadowOf(n.contentIntent).getSavedIntent();
	}

	@Test
	public void mainDestroyedShowsDefaultNotification() {
		ActivityController<Main> main = openMainController();
		assertNull(shown());
		// Tearing Main down with nothing else pending posts the default title Main5 and text
		// Main6, which opens Start.
		main.pause().stop().destroy();
		assertEquals(text(R.string.Main5), String.valueOf(shadowOf(shown()).getContentTitle()));
		assertEquals(text(R.string.Main6), shownText());
		assertEquals(Start.class.getName(), opens(shown()).getComponent().getClassName());
		assertTrue(app.settings.notificationShown);
	}

	@Test
	public void newVisitorNotifiesAndReturnToMainHides() {
		ActivityController<Main> main = openMainController();
		server.visitorEnter(SITE, "v1", "http://www.example.com/a", "首页", "", "鞋子", "上海", "");
		waitFor("notification", () -> text(R.string.Main18).equals(shownText()));
		assertEquals(text(R.string.Main5), String.valueOf(shadowOf(shown()).getContentTitle()));
		assertEquals(Main.class.getName(), opens(shown()).getComponent().getClassName());
		// A tap returns to Main and carries the new visitor's session id.
		assertEquals(server.sessionId(SITE, "v1"), opens(shown()).getStringExtra("Sessionid"));
		assertEquals(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE, shown().defaults);

		// Coming back to Main cancels the notification and clears notificationShown.
		main.pause().stop().restart();
		assertNull(shown());
		assertFalse(app.settings.notificationShown);
	}

	@Test
	public void visitorMessageOfOpenChatNotifies() {
		openMainController();
		server.visitorEnter(SITE, "v1", "http://www.example.com/a", "首页", "", "", "", "");
		server.visitorEnter(SITE, "v2", "http://www.example.com/b", "首页", "", "", "", "");
		server.visitorRequestChat(SITE, "v1", null);
		server.visitorRequestChat(SITE, "v2", null);
		String sid1 = server.sessionId(SITE, "v1"), sid2 = server.sessionId(SITE, "v2");
		waitFor("chat requests", () -> app.privateChats.containsKey("v1") && app.privateChats.containsKey("v2")
				&& app.privateChats.get("v2").lastSessionInfo.ownerId.equals("5"));
		// Opening the chat for v1 records its session as app.openChatSessionId, which decides
		// whether a visitor's message notifies.
		Robolectric.buildActivity(ActivityChat.class, new Intent(app, ActivityChat.class).putExtra("Sessionid", sid1)).setup();
		assertEquals(sid1, app.openChatSessionId);

		// a message of a chat that is not open changes nothing
		server.visitorSend(SITE, "v2", "还在吗");
		waitFor("message of v2", () -> app.chatRooms.containsKey(sid2));
		// The text is still Main18 from the visitors' arrival, because v2's chat is not the open
		// one.
		assertEquals(text(R.string.Main18), shownText());

		server.visitorSend(SITE, "v1", "多少钱");
		// Only a message in the open chat replaces the text with Main21, and a tap opens that same
		// chat.
		waitFor("notification", () -> text(R.string.Main21).equals(shownText()));
		assertEquals(ActivityChat.class.getName(), opens(shown()).getComponent().getClassName());
		assertEquals(sid1, opens(shown()).getStringExtra("Sessionid"));
		assertEquals(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE, shown().defaults);
	}
}
