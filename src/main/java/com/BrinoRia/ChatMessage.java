/*
 * Mutable record of one chat message, filled by OperatorListParser.readChatMessage; string fields
 * start empty rather than null.
 */
package com.BrinoRia;

import com.BrinoRia.Enum.Act;
import com.BrinoRia.Enum.ChatInfoType;

import java.util.Date;

/**
 * 聊天消息
 */
public class ChatMessage {
	public String id = "";
	public String sessionId = "";
	public String visitorId = "";
	public ChatInfoType infoType = ChatInfoType.unknown;
	public Act act = Act.none;
	public String senderId = "";
	public String senderName = "";
	/** 接收者ID，以“#”包围；群消息为“名称|ID” */
	public String receiverId = "";
	public String content = "";
	public String remark = "";
	public String replyId = "";
	public String filePath = "";
	/**
	 * Starts as the creation time, but readChatMessage replaces it, with the epoch when the time
	 * key is absent.
	 */
	public Date time = new Date();
}
