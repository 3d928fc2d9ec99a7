/*
 * Checks how Main's visitor tab and left-visitor tab draw visitors sent by the test server. It
 * also covers the direct-chat and invite actions from a row, and VisitTrack with its read-only
 * chat record. row finds a visitor's adapter position by id and asks the adapter for its view,
 * optionally passing a view to recycle. mainWithVisitor signs in and has visitor v1 view two
 * pages, so most tests start from a row with a page count of 2.
 */
package com.Talrovan.DKB;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.BrinoRia.SessionMessage;
import com.Talrovan.DKB.Chat.ActivityChat;
import com.Utility.lib.DateUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** The visitors tab, the left-visitors tab and a visitor's track. */
public class VisitorsTest extends AppTestBase {
	/** The row of the visitor in the tab, or null. */
	private static View row(Main main, String tab, String visitorId) {
		return row(main, tab, visitorId, null);
	}

	/** As above, drawn into a view the list recycles. */
	private static View row(Main main, String tab, String visitorId, View recycled) {
		ListActivity a = (ListActivity) main.getLocalActivityManager().getActivity(tab);
		for (int i = 0; i < a.getListAdapter().getCount(); i++)
			if (visitorId.equals(a.getListAdapter().getItem(i)))
				return a.getListAdapter().getView(i, recycled, a.getListView());
		// Returns null when the id is not in the adapter, so waits can poll for a row to appear or
		// disappear.
		return null;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private Intent nextStarted(Class<?> cls) {
		// Drains the application's started-activity queue up to the first intent for cls. Intents
		// for other classes are dropped, and null means the queue ran out.
		for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null;)
			if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName()))
				return i;
		return null;
	}

	private Main mainWithVisitor() {
		Main main = openMain();
		server.visitorEnter(SITE, "v1", "http://www.example.com/a", "首页", "http://www.baidu.com/s?wd=x", "鞋子", "上海", "");
		server.visitorEnter(SITE, "v1", "http://www.example.com/b", "价格", "", "", "", "");
		// Waits for both page messages, not just the row, so that the count shown is 2.
		waitFor("visitor row", () -> row(main, "TabVisit", "v1") != null && app.privateChats.get("v1").messages.size() == 2);
		return main;
	}

	@Test
	public void visitorRowShowsLocationKeywordAndPageCount() {
		Main main = mainWithVisitor();
		View row = row(main, "TabVisit", "v1");
		// The location in brackets comes before the visitor id.
		assertEquals("[上海] v1", text(row, R.id.visite_ip_location));
		assertEquals(String.format(text(R.string.visit_Keyword), "鞋子"), text(row, R.id.visit_keyword));
		assertEquals(String.format(text(R.string.visit_count), 2), text(row, R.id.visit_count));
		// the icon of the search engine the visitor came from
		ImageView engine = (ImageView) row.findViewById(R.id.visite_search_img);
		// The baidu referrer picks the baidu search-engine drawable.
		assertEquals(R.drawable.search_engine_baidu, shadowOf(engine.getDrawable()).getCreatedFromResId());
		// without a keyword the row shows the referrer, cut to 7 characters
		// a visitor on a mobile phone gets the mobile icon
		server.visitorEnter(SITE, "v2", "http://www.example.com/", "首页", "http://www.google.com/", "", "", "Tom", "13800138000", "en", "1");
		waitFor("second row", () -> row(main, "TabVisit", "v2") != null);
		View row2 = row(main, "TabVisit", "v2");
		// With a name given, the label shows the name alone, without brackets.
		assertEquals("Tom", text(row2, R.id.visite_ip_location));
		assertEquals(String.format(text(R.string.visit_NoneKeyword), "http://..."), text(row2, R.id.visit_keyword));
		assertEquals(View.VISIBLE, row2.findViewById(R.id.visit_mobile_img).getVisibility());
		// The first visitor's mobile icon stays invisible rather than gone.
		assertEquals(View.INVISIBLE, row.findViewById(R.id.visit_mobile_img).getVisibility());
		// the blank view drawn for an id without a session, recycled for a visitor's row
		assertEquals("v2", row(main, "TabVisit", "v2", new View(app)).getTag());
	}

	@Test
	public void directChatAndInviteFromRowReachServer() {
		Main main = mainWithVisitor();
		server.visitorEnter(SITE, "v2", "http://www.example.com/", "首页", "", "", "", "");
		waitFor("second row", () -> row(main, "TabVisit", "v2") != null);

		// MoreSet opens the action dialog, and confirming its default choice starts a direct chat.
		row(main, "TabVisit", "v1").findViewById(R.id.MoreSet).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// A direct chat puts the server session at status 4 and adds the visitor to the dialog
		// tab.
		waitFor("direct chat", () -> server.sessionStatus(SITE, "v1") == 4 && row(main, "TabDialog", "v1") != null);
		assertEquals("operatordirectchat", server.lastCommand().act);
		assertEquals("v1", server.lastCommand().params.get("visitorid"));

		row(main, "TabVisit", "v2").findViewById(R.id.MoreSet).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Item 1 is the invite choice, and confirming it moves the server session to status 3.
		shadowOf(d).clickOnItem(1);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("invite", () -> server.sessionStatus(SITE, "v2") == 3);
		assertEquals("operatorinvitechat", server.lastCommand().act);
		assertEquals("v2", server.lastCommand().params.get("visitorid"));
		assertEquals(text(R.string.visit_inviting), toast());
		// the next dialog shows direct chat checked: confirming it starts a direct chat
		row(main, "TabVisit", "v2").findViewById(R.id.MoreSet).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("direct chat with v2", () -> server.sessionStatus(SITE, "v2") == 4);
		assertEquals("operatordirectchat", server.lastCommand().act);
	}

	@Test
	public void leftVisitorMovesToLeaveTabAndOpensTrack() {
		Main main = mainWithVisitor();
		server.visitorLeave(SITE, "v1");
		waitFor("left row", () -> row(main, "TabLeave", "v1") != null && row(main, "TabVisit", "v1") == null);
		// Empties earlier entries from the queue, so that the next call sees only the intent from
		// the click.
		nextStarted(VisitTrack.class); // drops what was started before
		row(main, "TabLeave", "v1").performClick();
		Intent track = nextStarted(VisitTrack.class);
		assertNotNull(track);
		assertEquals("v1", track.getStringExtra("Visitorid"));
		// A recycled plain view also yields a row tagged with the visitor id in the leave tab.
		assertEquals("v1", row(main, "TabLeave", "v1", new View(app)).getTag());
	}

	@Test
	public void trackListsPagesAndRecordOpensReadOnlyChat() {
		mainWithVisitor();
		VisitTrack track = Robolectric.buildActivity(VisitTrack.class,
				new Intent(app, VisitTrack.class).putExtra("Visitorid", "v1")).setup().get();
		ListView list = track.findViewById(R.id.tracklist);
		// There is one track row per page, matching the two page messages of mainWithVisitor.
		assertEquals(2, list.getAdapter().getCount());
		SessionMessage page = app.privateChats.get("v1").messages.get(1);
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("价格", text(row, R.id.track_txt_PageTitle));
		// The time row places the page message's time, formatted with FORMAT_DATE_TIME, inside
		// track3.
		assertEquals(String.format(text(R.string.track3), DateUtil.format(DateUtil.FORMAT_DATE_TIME, page.time)),
				text(row, R.id.track_txt_TrackTime));

		// The record button opens ActivityChat for the visitor's session with a Record extra, and
		// it sets app.visitorId.
		track.findViewById(R.id.track_btn_record).performClick();
		Intent chat = shadowOf(track).getNextStartedActivity();
		assertEquals(ActivityChat.class.getName(), chat.getComponent().getClassName());
		assertEquals(server.sessionId(SITE, "v1"), chat.getStringExtra("Sessionid"));
		assertTrue(chat.hasExtra("Record"));
		assertEquals("v1", app.visitorId);
		ActivityChat record = Robolectric.buildActivity(ActivityChat.class, chat).setup().get();
		// In record mode the chat's bottom bar is gone.
		assertEquals(View.GONE, record.findViewById(R.id.chat_bottom_bar).getVisibility());
	}
}
