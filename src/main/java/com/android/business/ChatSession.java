/*
 * Groups one session's messages three ways: all of them, the public ones, and lists keyed by a
 * sender string. This class only creates the empty containers.
 */
package com.android.business;

import com.BrinoRia.ChatMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 一个会话的聊天记录。
 */
public class ChatSession {
	public String sessionId;
	public List<ChatMessage> messages = new ArrayList<ChatMessage>();
	public List<ChatMessage> publicMessages = new ArrayList<ChatMessage>();
	public HashMap<String, List<ChatMessage>> senderMessages = new HashMap<String, List<ChatMessage>>();

	public ChatSession(String sessionId) {
		this.sessionId = sessionId;
	}
}
