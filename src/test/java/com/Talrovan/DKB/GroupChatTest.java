/*
 * Covers ActivityGroupChat for group 10: messages bob posts to the server appear on an open group
 * chat, a group chat from one operator is not shown to the next one signing in on the same device,
 * and alice's own sends carry the group id, her name and id, and show once. bobSays signs bob in
 * through bobSends and posts a group message, and tests wait on app.groupChats or the list adapter
 * until the sync delivers it.
 */
package com.Talrovan.DKB;

import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.Talrovan.DKB.Chat.ActivityGroupChat;
import com.Talrovan.DKB.Operators.GroupsAdapter;
import com.Talrovan.DKB.Operators.OperatorList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import chatserver.ChatServer.Received;

public class GroupChatTest extends AppTestBase {

	/**
	 * setup takes the activity through create, start and resume for the given intent.
	 */
	private ActivityGroupChat open(Intent intent) {
		return Robolectric.buildActivity(ActivityGroupChat.class, intent).setup().get();
	}

	private ListAdapter rows(ActivityGroupChat chat) {
		return ((ListView) chat.findViewById(R.id.chat_list_contains)).getAdapter();
	}

	/** What bob's app does: signs in, then sends a group message to group 10. */
	private void bobSays(String content) {
		bobSignsIn();
		assertEquals("ok", bobSends("mws/operatorchat.aspx", "act=sendgroupmsg&siteid=1001&operatorid=6&sessionid=b&chatsessionid=10&content="
				+ content).getResponse().getFirstHeader("r").getValue());
	}

	@Test
	public void groupMessageFromBobShowsOnTheOpenGroupChat() {
		openMain();
		// The group chat is opened before any group data exists, so the first message must still
		// land on it.
		ActivityGroupChat chat = open(new Intent(app, ActivityGroupChat.class).putExtra("Sessionid", "10"));
		// the first group message finds no group data yet: SynchDataCallBack loads it, then the screen refreshes
		bobSays("今晚谁值班？");
		waitFor("bob's row", () -> rows(chat).getCount() == 1);
		assertEquals("今晚谁值班？", app.groupChats.get("10").lastMessage.content);
		View row = rows(chat).getView(0, null, (ListView) chat.findViewById(R.id.chat_list_contains));
		assertEquals("bob", ((TextView) row.findViewById(R.id.chat_item_name)).getText().toString());
		assertTrue(((TextView) row.findViewById(R.id.chat_item_content)).getText().toString().contains("今晚谁值班？"));
		bobSays("我来");
		waitFor("second row", () -> rows(chat).getCount() == 2);
	}

	@Test
	public void nextOperatorSeesNoGroupChatOfTheLast() {
		Main main = openMain();
		bobSays("今晚谁值班？");
		waitFor("bob's message", () -> app.groupChats.containsKey("10"));
		// alice quits, carol (in no group) signs in on the same phone: alice's group chat is gone
		main.onCreateOptionsMenu(null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("alice signed off", () -> server.operatorStatus(SITE, "5") == 4 && app.statusMap.isEmpty());
		login screen = signIn(SITE, "carol", "carol123");
		waitFor("Main", () -> nextStarted(screen, Main.class) != null);
		Robolectric.buildActivity(Main.class).setup();
		// carol is in no group, so group 10's chat must have no rows for her.
		assertEquals(0, rows(open(new Intent(app, ActivityGroupChat.class).putExtra("Sessionid", "10"))).getCount());
	}

	@Test
	public void aliceSendsFromTheGroupOpenedInTheGroupTab() {
		openMain();
		OperatorList list = Robolectric.buildActivity(OperatorList.class).setup().get();
		// Switches the list to groups; the adapter becomes a GroupsAdapter once the group data has
		// loaded.
		list.GroupMenu_click_handler(null);
		ExpandableListView groups = (ExpandableListView) list.findViewById(R.id.operator_expandablelist);
		waitFor("groups", () -> groups.getExpandableListAdapter() instanceof GroupsAdapter);
		View group = groups.getExpandableListAdapter().getGroupView(0, false, null, groups);
		group.findViewById(R.id.Img_group_chating).performClick();
		Intent intent = nextStarted(list, ActivityGroupChat.class);
		assertNotNull(intent);
		ActivityGroupChat chat = open(intent);
		assertEquals("值班群", ((TextView) chat.findViewById(R.id.txtUserStatu)).getText().toString());

		((EditText) chat.findViewById(R.id.chat_input)).setText("我今晚值班");
		chat.findViewById(R.id.chat_send_btn).performClick();
		waitFor("sent", () -> server.lastCommand() != null && "sendgroupmsg".equals(server.lastCommand().act));
		Received sent = server.lastCommand();
		assertEquals("10", sent.params.get("chatsessionid"));
		assertEquals("我今晚值班", sent.params.get("content"));
		// membername is sent as the operator's name and id joined by '|'.
		assertEquals("alice|5", sent.params.get("membername"));
		// The sent message shows as one row and the input is emptied at once; the server's copy
		// arriving later must not add a second row.
		assertEquals(1, rows(chat).getCount());
		assertEquals("", ((EditText) chat.findViewById(R.id.chat_input)).getText().toString());
		// the server's copy is kept, not shown twice, and shows when the group chat is opened again
		waitFor("own copy stored", () -> app.groupChats.containsKey("10") && app.groupChats.get("10").messages.size() == 1);
		assertEquals(1, rows(chat).getCount());
		assertEquals(1, rows(open(intent)).getCount());

		// a picture on this device (the app reads the path from its working directory) goes along: the group gets its address
		((EditText) chat.findViewById(R.id.chat_input)).setText("<img src=\"file:///res/drawable/busy.png\" border=\"0\">");
		chat.findViewById(R.id.chat_send_btn).performClick();
		// The local image path in the content is replaced by an address under the server's files/
		// path before it reaches the group.
		waitFor("picture sent", () -> app.groupChats.get("10").lastMessage.content.contains(app.settings.baseUrl + "files/"));
	}
}
