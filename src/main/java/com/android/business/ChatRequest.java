/*
 * Plain data for one command. ChatService.post sends its fields as form parameters and uploads
 * each path in files under its key.
 */
package com.android.business;

import java.util.Hashtable;

/**
 * 客服发给服务器的一条指令：command为指令名，extra为附加说明（如注销时的“exit”）。
 */
public class ChatRequest {
	public String command;
	public String extra;
	public String operatorId;
	public String visitorId;
	public String sessionId;
	public String content;
	public Hashtable files;
	public int memberId;
	public String memberName;
}
