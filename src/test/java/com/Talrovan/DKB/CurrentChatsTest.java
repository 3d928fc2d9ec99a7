/*
 * Drives the current-chats tab, the TabDialog that Main holds in its LocalActivityManager: a
 * visitor's chat request appears as a row, tapping it accepts and opens ActivityChat, and its stop
 * icon ends the chat and removes the row. Rows are rebuilt through the list adapter, sometimes
 * handing one row's view back for another, to check that a reused row shows the data of its own
 * position. A group message from bob gets a row that opens ActivityGroupChat.
 */
package com.Talrovan.DKB;

import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.BrinoRia.Enum.VisitorStatus;
import com.Talrovan.DKB.Chat.ActivityChat;
import com.Talrovan.DKB.Chat.ActivityGroupChat;
import com.Talrovan.DKB.Dialog.TabDialog;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

import chatserver.ChatServer;

/** The current-chats tab: a visitor's chat request shows a row; tapping it accepts; stop ends it. */
public class CurrentChatsTest extends AppTestBase {
	private TabDialog tab(Main main) {
		// Main keeps the tab's activity under the id "TabDialog".
		return (TabDialog) main.getLocalActivityManager().getActivity("TabDialog");
	}

	private View row(TabDialog tab) {
		// Builds the first row fresh, with no reused view.
		return tab.getListAdapter().getView(0, null, tab.getListView());
	}

	private String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** Enters v1 and asks for a chat; the row appears once both messages reached it. */
	private TabDialog requestChat() {
		TabDialog tab = tab(openMain());
		server.visitorEnter(SITE, "v1", "http://www.example.com/a", "首页", "", "", "上海", "张三");
		server.visitorRequestChat(SITE, "v1", "你好");
		server.visitorSend(SITE, "v1", "有红色的鞋吗");
		// The count text is dialog_Counts formatted with 2: the chat request's message plus the
		// visitor's next one; waiting for it makes sure both have arrived.
		String two = String.format(text(R.string.dialog_Counts), 2);
		waitFor("row", () -> tab.getListAdapter().getCount() == 1 && text(row(tab), R.id.message_count).equals(two));
		return tab;
	}

	@Test
	public void chatRequestShowsRowAndTapAcceptsAndOpensChat() {
		TabDialog tab = requestChat();
		View row = row(tab);
		// The location text is " [region] title" from the visitor's entry, and the message text is
		// the latest message.
		assertEquals(" [上海] 首页", text(row, R.id.IPlocation));
		assertEquals("有红色的鞋吗", text(row, R.id.message));
		// the request is offered to alice (the first online operator): she may stop it
		assertEquals(View.VISIBLE, row.findViewById(R.id.dialog_Img_Stop).getVisibility());

		row.performClick();
		// The click sends operatoraccept for v1 and sets app.visitorId; the test waits until the
		// server shows the session's status as 4 before checking.
		waitFor("accept", () -> server.sessionStatus(SITE, "v1") == 4);
		assertEquals("operatoraccept", server.lastCommand().act);
		assertEquals("v1", server.lastCommand().params.get("visitorid"));
		assertEquals("v1", app.visitorId);
		Intent chat = nextStarted(tab, ActivityChat.class);
		assertNotNull("ActivityChat started", chat);
		assertEquals(server.sessionId(SITE, "v1"), chat.getStringExtra("Sessionid"));
	}

	@Test
	public void stopEndsChattingChatAndRemovesRow() {
		TabDialog tab = requestChat();
		row(tab).performClick();
		waitFor("chatting", () -> app.privateChats.get("v1").lastSessionInfo.status == VisitorStatus.Chatting);
		// Takes the ActivityChat intent off the queue so later checks see only intents started
		// afterwards.
		nextStarted(tab, ActivityChat.class);

		// the row of a visitor who leaves goes away by itself
		server.visitorEnter(SITE, "v2", "http://www.example.com/b", "商品", "", "", "北京", "");
		server.visitorRequestChat(SITE, "v2", "在吗");
		waitFor("second row", () -> tab.getListAdapter().getCount() == 2);
		server.visitorLeave(SITE, "v2");
		waitFor("left row gone", () -> tab.getListAdapter().getCount() == 1);

		// tapping a chat already going on opens it without accepting it again
		int sent = server.receivedCommands().size();
		row(tab).performClick();
		assertNotNull(nextStarted(tab, ActivityChat.class));

		row(tab).findViewById(R.id.dialog_Img_Stop).performClick();
		waitFor("row gone", () -> tab.getListAdapter().getCount() == 0);
		List<ChatServer.Received> after = server.receivedCommands().subList(sent, server.receivedCommands().size());
		assertEquals(1, after.size());
		assertEquals("operatorendchat", after.get(0).act);
		assertEquals("v1", after.get(0).params.get("visitorid"));
		// After the end the server shows v1's session with status 1.
		assertEquals(1, server.sessionStatus(SITE, "v1"));
	}

	@Test
	public void groupMessageShowsTheGroupsRowThatOpensTheGroupChat() {
		TabDialog tab = tab(openMain());
		bobSignsIn();
		// bob posts a group message for group 10, whose row title must be the group name "值班群".
		bobSends("mws/operatorchat.aspx", "act=sendgroupmsg&siteid=1001&operatorid=6&sessionid=b&chatsessionid=10&content=今晚谁值班");
		waitFor("group row", () -> tab.getListAdapter().getCount() == 1 && text(row(tab), R.id.IPlocation).equals("值班群"));
		View row = row(tab);
		assertEquals("今晚谁值班", text(row, R.id.message));
		assertEquals(String.format(text(R.string.dialog_Counts), 1), text(row, R.id.message_count));
		row.performClick();
		Intent chat = nextStarted(tab, ActivityGroupChat.class);
		assertNotNull("ActivityGroupChat started", chat);
		assertEquals("10", chat.getStringExtra("Sessionid"));

		// v1's request takes the next row; the list may hand that row back for the group's
		server.visitorEnter(SITE, "v1", "http://www.example.com/a", "首页", "", "", "上海", "");
		server.visitorRequestChat(SITE, "v1", "你好");
		waitFor("second row", () -> tab.getListAdapter().getCount() == 2);
		// Row 1's view is handed back when row 0 is built, and clicking it must still open the
		// group chat.
		tab.getListAdapter().getView(0, tab.getListAdapter().getView(1, null, tab.getListView()), tab.getListView()).performClick();
		assertNotNull(nextStarted(tab, ActivityGroupChat.class));
		// alice dissolves the group on another device: its row goes blank, and may be handed back for v1's
		bobSends("mws/groupchatmanage.aspx", "act=dissolvegroup&siteid=1001&operatorid=5&gid=10");
		waitFor("group gone", () -> app.findCategory(10) == null);
		View blank = tab.getListAdapter().getView(0, null, tab.getListView());
		// The blank row left by the group is handed back for row 1 and must show v1's location.
		assertEquals(" [上海] 首页", text(tab.getListAdapter().getView(1, blank, tab.getListView()), R.id.IPlocation));
	}

	@Test
	public void requestWithoutMessageShowsItsOwnRowThatOpensItsChat() {
		TabDialog tab = requestChat();
		server.visitorEnter(SITE, "v2", "http://www.example.com/b", "商品", "", "", "北京", "");
		server.visitorRequestChat(SITE, "v2", "");
		waitFor("second row", () -> tab.getListAdapter().getCount() == 2);
		// the list hands v1's row back for v2's
		View row = tab.getListAdapter().getView(1, row(tab), tab.getListView());
		assertEquals(" [北京] 商品", text(row, R.id.IPlocation));
		row.performClick();
		Intent open = nextStarted(tab, ActivityChat.class);
		assertEquals(server.sessionId(SITE, "v2"), open.getStringExtra("Sessionid"));
		// the chat opens before its first message arrives
		ListView list = ChatTest.list(Robolectric.buildActivity(ActivityChat.class, open).setup().get());
		waitFor("accept", () -> server.sessionStatus(SITE, "v2") == 4);
		server.visitorSend(SITE, "v2", "在吗");
		waitFor("message in chat", () -> list.getAdapter() != null && ChatTest.hasRow(list, "在吗"));
	}
}
