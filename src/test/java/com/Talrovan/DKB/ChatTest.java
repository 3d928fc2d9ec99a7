/*
 * Opens ActivityChat for visitor v1 after alice has accepted the chat, then checks what the screen
 * shows and what reaches the server: messages both ways, no second copy of a sent message, no
 * sending after the chat ends, quick replies arriving by broadcast, the visitor's typing preview,
 * and a bottom bar that grows with a long reply. openChat and the row helpers are static so
 * CurrentChatsTest can reuse them.
 */
package com.Talrovan.DKB;

import static org.junit.Assert.*;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.BrinoRia.Enum.VisitorStatus;
import com.Talrovan.DKB.Chat.ActivityChat;
import com.android.business.ChatRequest;
import com.android.business.ChatService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/** ActivityChat for an accepted chat: visitor messages, sending, quick replies, typing preview. */
public class ChatTest extends AppTestBase {

	/** Signs alice in, brings visitor v1 into a chat she accepted and opens its ActivityChat. */
	static ActivityChat openChat(AppTestBase t, String firstMessage) {
		// Opens Main, then has v1 enter and ask for a chat, which the app must see as Waiting
		// before alice's accept is sent.
		t.openMain();
		t.server.visitorEnter(SITE, "v1", "http://www.example.com/a", "首页", "", "", "上海", "张三");
		t.server.visitorRequestChat(SITE, "v1", firstMessage);
		t.waitFor("request", () -> t.app.privateChats.containsKey("v1")
				&& t.app.privateChats.get("v1").lastSessionInfo.status == VisitorStatus.Waiting);
		// The accept goes through ChatService just as the app sends it, and the app must then show
		// v1 as Chatting.
		ChatRequest cr = new ChatRequest();
		cr.command = "operatoraccept";
		cr.visitorId = "v1";
		ChatService.getInstance().send(cr);
		t.waitFor("chatting", () -> t.app.privateChats.get("v1").lastSessionInfo.status == VisitorStatus.Chatting);
		t.app.visitorId = "v1"; // as the current-chats row click sets it
		// The Sessionid extra is the server's session id for v1, and ActivityChat loads that chat
		// room from it.
		Intent i = new Intent(t.app, ActivityChat.class).putExtra("Sessionid", t.server.sessionId(SITE, "v1"));
		return Robolectric.buildActivity(ActivityChat.class, i).setup().get();
	}

	static String rowText(ListView list, int i) {
		// A null convertView makes the adapter build a fresh row, so the text comes from the data
		// and not from a reused view.
		View row = list.getAdapter().getView(i, null, list);
		return ((TextView) row.findViewById(R.id.chat_item_content)).getText().toString();
	}

	static ListView list(ActivityChat chat) {
		return (ListView) chat.findViewById(R.id.chat_list_contains);
	}

	/**
	 * Counts rows whose text contains the given string, so a message shown twice counts 2.
	 */
	private static int rowsWith(ListView list, String text) {
		int n = 0;
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (rowText(list, i).contains(text))
				n++;
		return n;
	}

	static boolean hasRow(ListView list, String text) {
		return rowsWith(list, text) > 0;
	}

	@Test
	public void visitorMessagesShowAndOperatorMessageReachesVisitor() {
		ActivityChat chat = openChat(this, "你好");
		ListView list = list(chat);
		assertEquals("张三", ((TextView) chat.findViewById(R.id.txtUserStatu)).getText().toString());
		assertTrue("first message shown", hasRow(list, "你好"));
		server.visitorSend(SITE, "v1", "有红色的鞋吗");
		waitFor("visitor message row", () -> hasRow(list, "有红色的鞋吗"));

		EditText input = (EditText) chat.findViewById(R.id.chat_input);
		input.setText("有的，请稍等");
		chat.findViewById(R.id.chat_send_btn).performClick();
		// Sending empties the input, and the row shows before the server answers.
		assertEquals("", input.getText().toString());
		assertTrue("own message shown", hasRow(list, "有的，请稍等"));
		waitFor("visitor reads it", () -> server.visitorRead(SITE, "v1").contains("msg alice: 有的，请稍等"));
		// The send carries the chat's session id as chatsessionid.
		assertEquals(server.sessionId(SITE, "v1"), server.lastCommand().params.get("chatsessionid"));
		// the server's copy is kept, not shown twice, and shows when the chat is opened again
		String sid = server.sessionId(SITE, "v1");
		// Once the server's copy of the message is stored in chatRooms, the list still has one row
		// for it, and so does a newly opened screen built from it.
		waitFor("own copy stored", () -> app.chatRooms.get(sid).messages.stream().anyMatch(m -> m.content.equals("有的，请稍等")));
		assertEquals(1, rowsWith(list, "有的，请稍等"));
		ActivityChat again = Robolectric.buildActivity(ActivityChat.class, chat.getIntent()).setup().get();
		assertEquals(1, rowsWith(list(again), "有的，请稍等"));

		// once the chat has ended alice is no longer on it: nothing is sent
		ChatRequest end = new ChatRequest();
		end.command = "operatorendchat";
		end.visitorId = "v1";
		ChatService.getInstance().send(end);
		// After operatorendchat the visitor's status is OnlyVisit, so a send must show toast
		// String85 and post nothing; the command count stays the same.
		waitFor("ended", () -> app.privateChats.get("v1").lastSessionInfo.status == VisitorStatus.OnlyVisit);
		int sent = server.receivedCommands().size();
		input.setText("还在吗");
		chat.findViewById(R.id.chat_send_btn).performClick();
		assertEquals(text(R.string.String85), toast());
		assertEquals(sent, server.receivedCommands().size());
	}

	@Test
	public void quickReplyLandsInInputAndTypingPreviewShows() {
		ActivityChat chat = openChat(this, null);
		EditText input = (EditText) chat.findViewById(R.id.chat_input);
		input.setText("您好，");
		Intent reply = new Intent("com.Talrovan.DKB.ActivityReplay").setPackage(app.getPackageName());
		// A reply broadcast is applied only when it carries OID "5", alice's operator id, and its
		// Data is then added to the end of what is already typed.
		app.sendBroadcast(new Intent(reply).putExtra("Data", "请稍等。"));	// no OID: ignored
		app.sendBroadcast(new Intent(reply).putExtra("Data", "请稍等。").putExtra("OID", "5"));
		waitFor("reply", () -> input.getText().toString().equals("您好，请稍等。"));

		TextView pre = (TextView) chat.findViewById(R.id.chat_PreWord);
		View tip = chat.findViewById(R.id.chat_PreWordTip);
		server.visitorTyping(SITE, "v1", "我想问一下");
		// The visitor's typing shows as a preview with its tip and bar; stop-typing hides only the
		// tip, and the visitor's next message empties the preview text.
		waitFor("typing preview", () -> pre.getText().toString().equals("我想问一下"));
		assertEquals(View.VISIBLE, tip.getVisibility());
		assertEquals(View.VISIBLE, chat.findViewById(R.id.chat_Preword_bar).getVisibility());
		server.visitorStopTyping(SITE, "v1");
		waitFor("tip hidden", () -> tip.getVisibility() == View.GONE);
		// the visitor's message clears the preview
		server.visitorSend(SITE, "v1", "算了");
		waitFor("preview cleared", () -> pre.getText().length() == 0);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void longReplyKeepsTheSendButton() {
		ActivityChat chat = openChat(this, null);
		View bar = chat.findViewById(R.id.chat_bottom_bar), send = chat.findViewById(R.id.chat_send_btn);
		EditText input = (EditText) chat.findViewById(R.id.chat_input);
		shadowOf(Looper.getMainLooper()).idle();
		// The starting height is read after the looper runs the first layout.
		int height = bar.getHeight();
		assertTrue(height > 0);
		for (char c : "您好，这件商品现在有货，今天下单明天就能发出，请放心".toCharArray()) {
			input.append(String.valueOf(c));
			shadowOf(Looper.getMainLooper()).idle();
			// At every added character the bar may only grow, and the send button keeps a non-zero
			// size.
			assertTrue(input.getText() + ": bar " + bar.getHeight(), bar.getHeight() >= height);
			assertTrue(send.getWidth() > 0 && send.getHeight() > 0);
		}
		// The whole reply makes the bar exactly 70 px taller, and clearing the input brings back
		// its first height.
		assertEquals(height + 70, bar.getHeight());
		input.setText("");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(height, bar.getHeight());
	}
}
