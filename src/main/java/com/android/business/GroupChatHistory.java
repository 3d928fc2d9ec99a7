/*
 * Keeps a group's messages in arrival order. addMessage appends each message and moves lastMessage
 * to the newest, so the two always change together.
 */
package com.android.business;

import com.BrinoRia.ChatMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * 一个群组的聊天记录；lastMessage为最新一条，供当前对话列表显示。
 */
public class GroupChatHistory {
	public String sessionId;
	public List<ChatMessage> messages = new ArrayList<ChatMessage>();
	public ChatMessage lastMessage;

	public GroupChatHistory(String sessionId) {
		this.sessionId = sessionId;
	}

	public void addMessage(ChatMessage message, GlobalData global) {
		messages.add(message);
		lastMessage = message;
	}
}
