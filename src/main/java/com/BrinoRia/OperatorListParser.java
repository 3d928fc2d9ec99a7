/*
 * Turns JSON replies into the model objects of this package. parse fills eight static fields in
 * one pass, one section after another, while readOperator, readSession, readChatMessage and
 * readSessionMessage each map one JSON object to a fresh model object and are also called per item
 * by SyncPacket. Enum codes are matched against getValue() of each constant, with a fixed fallback
 * when nothing matches. Missing keys take org.json's opt defaults: an empty string, zero, or the
 * epoch for dates.
 */
package com.BrinoRia;

import com.BrinoRia.Enum.Act;
import com.BrinoRia.Enum.ChatInfoType;
import com.BrinoRia.Enum.OperatorStatus;
import com.BrinoRia.Enum.SessionType;
import com.BrinoRia.Enum.VisitorStatus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Parses the JSON body of a successful sign-in (sections operators, departments, chatGroups,
 * notifies, replyCategories, peer) and of the group-chat "load" (sections categories,
 * groupMembers). Results are left in the static fields; a section missing from the body leaves
 * its field null. Dates are milliseconds since the epoch. The readers below are shared with
 * SyncPacket.
 */
public class OperatorListParser {
	public static HashMap<String, Operator> statusMap;
	public static List<Department> members;
	public static List<ChatGroup> chatItems;
	public static HashMap<String, List<NotifyItem>> notifyMap;
	public static HashMap<String, List<ReplyCategory>> messageMap;
	public static PeerInfo currentPeer;
	public static List<CategoryInfo> categories;
	public static List<GroupMember> groupMembers;

	public static void parse(String body) throws JSONException {
		// Cleared first, so a section absent from this body cannot leave data from an earlier call
		// in place.
		statusMap = null;
		members = null;
		chatItems = null;
		notifyMap = null;
		messageMap = null;
		currentPeer = null;
		categories = null;
		groupMembers = null;
		// Throws JSONException if body is not a JSON object; the fields cleared above then stay
		// null.
		JSONObject o = new JSONObject(body);
		JSONArray a = o.optJSONArray("operators");
		if (a != null) {
			statusMap = new HashMap<String, Operator>();
			for (int i = 0; i < a.length(); i++) {
				Operator op = readOperator(a.getJSONObject(i));
				// Keyed by operator id; a repeated id overwrites the earlier entry.
				statusMap.put(op.id, op);
			}
		}
		a = o.optJSONArray("departments");
		if (a != null) {
			// The departments list is kept in the field members.
			members = new ArrayList<Department>();
			for (int i = 0; i < a.length(); i++) {
				JSONObject j = a.getJSONObject(i);
				Department d = new Department();
				d.id = j.optInt("id");
				d.name = j.optString("name");
				d.permissions = j.optLong("permissions");
				d.time = j.optLong("time");
				members.add(d);
			}
		}
		a = o.optJSONArray("chatGroups");
		if (a != null) {
			chatItems = new ArrayList<ChatGroup>();
			for (int i = 0; i < a.length(); i++) {
				ChatGroup g = new ChatGroup();
				g.id = a.getJSONObject(i).optInt("id");
				g.name = a.getJSONObject(i).optString("name");
				chatItems.add(g);
			}
		}
		// notifies is an object whose every key maps to an array of replies, and that key becomes
		// the map key unchanged. A value that is not an array makes getJSONArray throw
		// JSONException, which ends the parse with the later sections still null.
		JSONObject m = o.optJSONObject("notifies");
		if (m != null) {
			notifyMap = new HashMap<String, List<NotifyItem>>();
			for (Iterator<String> it = m.keys(); it.hasNext();) {
				String oid = it.next();
				List<NotifyItem> list = new ArrayList<NotifyItem>();
				JSONArray items = m.getJSONArray(oid);
				for (int i = 0; i < items.length(); i++) {
					JSONObject j = items.getJSONObject(i);
					NotifyItem n = new NotifyItem();
					n.groupId = j.optInt("groupId");
					n.title = j.optString("title");
					n.content = j.optString("content");
					list.add(n);
				}
				notifyMap.put(oid, list);
			}
		}
		// Same shape as notifies, giving a list of reply categories under each key.
		m = o.optJSONObject("replyCategories");
		if (m != null) {
			messageMap = new HashMap<String, List<ReplyCategory>>();
			for (Iterator<String> it = m.keys(); it.hasNext();) {
				String oid = it.next();
				List<ReplyCategory> list = new ArrayList<ReplyCategory>();
				JSONArray items = m.getJSONArray(oid);
				for (int i = 0; i < items.length(); i++) {
					ReplyCategory c = new ReplyCategory();
					c.id = items.getJSONObject(i).optInt("id");
					c.name = items.getJSONObject(i).optString("name");
					list.add(c);
				}
				messageMap.put(oid, list);
			}
		}
		JSONObject p = o.optJSONObject("peer");
		if (p != null) {
			currentPeer = new PeerInfo();
			// A missing time becomes new Date(0), not null.
			currentPeer.startTime = new Date(p.optLong("startTime"));
			currentPeer.endTime = new Date(p.optLong("endTime"));
			currentPeer.maxOnline = p.optInt("maxOnline");
			currentPeer.domainList = p.optString("domainList");
			currentPeer.permissions = p.optLong("permissions");
		}
		a = o.optJSONArray("categories");
		if (a != null) {
			categories = new ArrayList<CategoryInfo>();
			for (int i = 0; i < a.length(); i++) {
				JSONObject j = a.getJSONObject(i);
				CategoryInfo c = new CategoryInfo();
				c.id = j.optInt("id");
				c.name = j.optString("name");
				c.description = j.optString("description");
				c.ownerId = j.optInt("ownerId");
				c.roleId = j.optInt("roleId");
				categories.add(c);
			}
		}
		a = o.optJSONArray("groupMembers");
		if (a != null) {
			groupMembers = new ArrayList<GroupMember>();
			for (int i = 0; i < a.length(); i++) {
				JSONObject j = a.getJSONObject(i);
				GroupMember g = new GroupMember();
				g.id = j.optInt("id");
				g.groupId = j.optInt("groupId");
				g.operatorId = j.optInt("operatorId");
				g.roleId = j.optInt("roleId");
				g.name = j.optString("name");
				groupMembers.add(g);
			}
		}
	}

	/**
	 * Maps one operator object for both parse and SyncPacket; missing string keys become "" and
	 * missing numbers 0.
	 */
	static Operator readOperator(JSONObject j) {
		Operator op = new Operator();
		op.id = j.optString("id");
		op.name = j.optString("name");
		op.title = j.optString("title");
		// A missing status takes OffLine's code; an unknown code also ends up as OffLine through
		// operatorStatus.
		op.status = operatorStatus(j.optInt("status", OperatorStatus.OffLine.getValue()));
		op.permissions = j.optLong("permissions");
		op.departmentId = j.optInt("departmentId");
		op.groupId = j.optInt("groupId");
		op.memberId = j.optInt("memberId");
		op.roleId = j.optString("roleId");
		op.viewerIds = j.optString("viewerIds");
		op.visibleIds = j.optString("visibleIds");
		op.blockedList = j.optString("blockedList");
		op.roles = j.optString("roles");
		return op;
	}

	static SessionInfo readSession(JSONObject j) {
		SessionInfo s = new SessionInfo();
		s.sessionId = j.optString("sessionId");
		s.visitorId = j.optString("visitorId");
		s.visitorName = j.optString("visitorName");
		int status = j.optInt("status", VisitorStatus.OnlyVisit.getValue());
		// There is no break, so among equal values the last constant wins; an unmatched code keeps
		// the OnlyVisit default, which is also the result when status is missing.
		for (VisitorStatus v : VisitorStatus.values())
			if (v.getValue() == status)
				s.status = v;
		// A missing sessionType reads as 0; a value that no constant has leaves sessionType at
		// Default.
		int type = j.optInt("sessionType");
		for (SessionType t : SessionType.values())
			if (t.getValue() == type)
				s.sessionType = t;
		s.operatorId = j.optString("operatorId");
		s.ownerId = j.optString("ownerId");
		s.operatorIds = j.optString("operatorIds");
		s.region = j.optString("region");
		s.displayName = j.optString("displayName");
		s.title = j.optString("title");
		s.visitorPhone = j.optString("visitorPhone");
		s.returnCount = j.optInt("returnCount");
		s.language = j.optString("language");
		s.keyword = j.optString("keyword");
		s.referrer = j.optString("referrer");
		s.visitUrl = j.optString("visitUrl");
		s.role = j.optString("role");
		// Missing times give the epoch and replace the creation-time defaults.
		s.visitTime = new Date(j.optLong("visitTime"));
		s.lastActive = new Date(j.optLong("lastActive"));
		return s;
	}

	/**
	 * remark, replyId and filePath are not read, so they keep their empty defaults.
	 */
	static ChatMessage readChatMessage(JSONObject j) {
		ChatMessage c = new ChatMessage();
		c.id = j.optString("id");
		c.sessionId = j.optString("sessionId");
		c.visitorId = j.optString("visitorId");
		// A missing or unmatched infoType leaves ChatInfoType.unknown.
		int type = j.optInt("infoType");
		for (ChatInfoType t : ChatInfoType.values())
			if (t.getValue() == type)
				c.infoType = t;
		// Act.valueOf needs the exact constant name. A missing key yields none, while an unknown
		// name throws IllegalArgumentException, which is not a JSONException.
		c.act = Act.valueOf(j.optString("act", Act.none.name()));
		c.senderId = j.optString("senderId");
		c.senderName = j.optString("senderName");
		c.receiverId = j.optString("receiverId");
		c.content = j.optString("content");
		c.time = new Date(j.optLong("time"));
		return c;
	}

	/**
	 * Maps one page-visit entry; a missing time gives the epoch.
	 */
	static SessionMessage readSessionMessage(JSONObject j) {
		SessionMessage m = new SessionMessage();
		m.sessionId = j.optString("sessionId");
		m.visitorId = j.optString("visitorId");
		m.text = j.optString("text");
		m.url = j.optString("url");
		m.time = new Date(j.optLong("time"));
		return m;
	}

	/**
	 * Returns the first constant whose getValue() equals value, and OffLine otherwise; for
	 * example, an unknown code 99 gives OffLine.
	 */
	static OperatorStatus operatorStatus(int value) {
		for (OperatorStatus s : OperatorStatus.values())
			if (s.getValue() == value)
				return s;
		return OperatorStatus.OffLine;
	}
}
