/*
 * Decodes one poll line into public fields. parse reads act first, then the single objects and the
 * arrays, each through OperatorListParser's readers, and reads the news block by hand. Fields are
 * only assigned and never cleared, so a second parse on the same instance keeps any field that the
 * new line lacks.
 */
package com.BrinoRia;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One packet of a poll reply: one CRLF-separated line holding a JSON object whose "act" names
 * the event and whose other keys (session, sessions, chatMessage, chatMessages, sessionMessages,
 * operator, operators, news) carry its data. A key that is absent leaves its field null.
 */
public class SyncPacket {
	public String act;
	public SessionInfo session;
	public List<SessionInfo> sessions;
	public ChatMessage chatMessage;
	public List<ChatMessage> chatMessages;
	public List<SessionMessage> sessionMessages;
	public Operator operator;
	public List<Operator> operators;
	public News news;

	/**
	 * 系统消息：newsType为-1时发给所有人，否则发给receivers（以“;”分隔的登录名）。
	 */
	public static class News {
		public int newsType;
		public String receivers;
		public String visitorId;
	}

	public void parse(String line) throws JSONException {
		JSONObject o = new JSONObject(line);
		// getString throws JSONException when act is missing, and then nothing after it is parsed.
		act = o.getString("act");
		// has is followed by getJSONObject, so a key that is present with a non-object value,
		// including JSON null, throws JSONException.
		if (o.has("session"))
			session = OperatorListParser.readSession(o.getJSONObject("session"));
		if (o.has("chatMessage"))
			chatMessage = OperatorListParser.readChatMessage(o.getJSONObject("chatMessage"));
		if (o.has("operator"))
			operator = OperatorListParser.readOperator(o.getJSONObject("operator"));
		// Arrays are read with opt, so a value that is not an array is ignored instead of
		// throwing.
		JSONArray a = o.optJSONArray("sessions");
		if (a != null) {
			sessions = new ArrayList<SessionInfo>();
			for (int i = 0; i < a.length(); i++)
				sessions.add(OperatorListParser.readSession(a.getJSONObject(i)));
		}
		a = o.optJSONArray("chatMessages");
		if (a != null) {
			chatMessages = new ArrayList<ChatMessage>();
			for (int i = 0; i < a.length(); i++)
				chatMessages.add(OperatorListParser.readChatMessage(a.getJSONObject(i)));
		}
		a = o.optJSONArray("sessionMessages");
		if (a != null) {
			sessionMessages = new ArrayList<SessionMessage>();
			for (int i = 0; i < a.length(); i++)
				sessionMessages.add(OperatorListParser.readSessionMessage(a.getJSONObject(i)));
		}
		a = o.optJSONArray("operators");
		if (a != null) {
			operators = new ArrayList<Operator>();
			for (int i = 0; i < a.length(); i++)
				operators.add(OperatorListParser.readOperator(a.getJSONObject(i)));
		}
		JSONObject n = o.optJSONObject("news");
		// A missing newsType reads as 0, and missing receivers and visitorId read as empty
		// strings.
		if (n != null) {
			news = new News();
			news.newsType = n.optInt("newsType");
			news.receivers = n.optString("receivers");
			news.visitorId = n.optString("visitorId");
		}
	}
}
