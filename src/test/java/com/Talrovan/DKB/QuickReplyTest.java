/*
 * Follows a quick reply from the chat screen's reply button into ActivityReplay and back into the
 * chat input. label reads a spinner entry's text, and shown flattens the expandable list into one
 * string, so a whole list state is checked with one comparison. The spinner lists the signed-in
 * operator's own replies first and the common replies second, and switching it reloads the list.
 */
package com.Talrovan.DKB;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.Talrovan.DKB.Chat.ActivityChat;
import com.Talrovan.DKB.Chat.ActivityReplay;

import org.junit.Test;
import org.robolectric.Robolectric;

/** ActivityReplay: operator / common replies in the spinner, categories and replies, picking one. */
public class QuickReplyTest extends AppTestBase {

	private static String label(Spinner s, int i) {
		return ((TextView) s.getAdapter().getView(i, null, s).findViewById(android.R.id.text1)).getText().toString();
	}

	/** "category: title, title | category: ..." as the expandable list shows it. */
	private static String shown(ExpandableListView list) {
		ExpandableListAdapter a = list.getExpandableListAdapter();
		StringBuilder sb = new StringBuilder();
		for (int g = 0; g < a.getGroupCount(); g++) {
			sb.append(g > 0 ? " | " : "").append(((TextView) a.getGroupView(g, true, null, list)).getText()).append(":");
			for (int c = 0; c < a.getChildrenCount(g); c++)
				sb.append(c > 0 ? "," : " ").append(((TextView) a.getChildView(g, c, false, null, list)).getText());
		}
		return sb.toString();
	}

	@Test
	public void listsOperatorAndCommonRepliesAndPickedReplyReachesChat() {
		openMain();
		ActivityChat chat = Robolectric.buildActivity(ActivityChat.class,
				new Intent(app, ActivityChat.class).putExtra("Sessionid", "S1")).setup().get();
		chat.findViewById(R.id.chat_img_replay).performClick();
		Intent open = nextStarted(chat, ActivityReplay.class);
		assertNotNull("chat opens the quick replies", open);

		ActivityReplay replay = Robolectric.buildActivity(ActivityReplay.class, open).setup().get();
		Spinner spinner = (Spinner) replay.findViewById(R.id.replay_spinner_operator);
		ExpandableListView list = (ExpandableListView) replay.findViewById(R.id.replay_expandableList);
		// the signed-in operator first, then the replies common to all operators
		assertEquals(2, spinner.getAdapter().getCount());
		assertEquals("alice", label(spinner, 0));
		assertEquals(text(R.string.replay_common), label(spinner, 1));
		waitFor("alice's replies", () -> shown(list).equals("常用: 稍等"));

		spinner.setSelection(1);
		waitFor("common replies", () -> shown(list).equals("通用: 问候,结束"));

		ExpandableListAdapter a = list.getExpandableListAdapter();
		// Clicks the second reply of the first common category, which closes the reply screen and
		// hands the text to the chat.
		a.getChildView(0, 1, true, null, list).performClick();
		assertTrue("reply screen closes", replay.isFinishing());
		EditText input = (EditText) chat.findViewById(R.id.chat_input);
		waitFor("reply in chat input", () -> input.getText().toString().equals("感谢您的咨询，再见！"));
		Intent sent = shadowOf(app).getBroadcastIntents().stream()
				.filter(i -> "com.Talrovan.DKB.ActivityReplay".equals(i.getAction())).reduce((x, y) -> y).get();
		assertEquals("0", sent.getStringExtra("OID"));
	}
}
