/*
 * Checks two parsers against JSON bodies: OperatorListParser, which fills static fields from a
 * sign-in or group-load body, and SyncPacket, which fills its fields from one poll line. Two tests
 * feed hand-built bodies that use every key; the third starts ChatServer on port 18080, signs in
 * and polls over HTTP, and parses what the server really returns. Because OperatorListParser keeps
 * its results in statics, each parse replaces what the last one left, and the tests read the
 * fields right after each call.
 */
package com.BrinoRia;

import static org.junit.Assert.*;

import com.BrinoRia.Enum.Act;
import com.BrinoRia.Enum.ChatInfoType;
import com.BrinoRia.Enum.OperatorStatus;
import com.BrinoRia.Enum.SessionType;
import com.BrinoRia.Enum.SitePermission;
import com.BrinoRia.Enum.VisitorStatus;
import com.Utility.lib.HttpRequest;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.Calendar;

import chatserver.ChatServer;

/** The sign-in / group-load parser and the poll packet parser, on built bodies and on the stand-in server's own. */
public class ParserTest {
	/**
	 * A sign-in body with every key: alice carries every operator field, bob only id, name and
	 * status, and notifies and replyCategories are keyed by the strings "0" and "5".
	 */
	private static final String SIGN_IN = """
			{"operators":[{"id":"5","name":"alice","title":"Alice","status":2,"permissions":274877906943,"departmentId":1,
			  "groupId":3,"memberId":4,"roleId":"2","viewerIds":"6","visibleIds":"5|6","blockedList":"7","roles":"1|2"},
			 {"id":"6","name":"bob","status":4}],
			 "departments":[{"id":1,"name":"客服部","permissions":15,"time":1000},{"id":2,"name":"管理员","permissions":274877906943,"time":2000}],
			 "chatGroups":[{"id":1,"name":"售前"},{"id":2,"name":"售后"}],
			 "notifies":{"0":[{"groupId":1,"title":"问候","content":"您好"}],"5":[{"groupId":11,"title":"稍等","content":"请稍等"}]},
			 "replyCategories":{"0":[{"id":1,"name":"通用"}],"5":[{"id":11,"name":"常用"}]},
			 "peer":{"startTime":1000,"endTime":4102444799000,"maxOnline":3,"domainList":"a.com,b.com","permissions":206158430208}}""";

	@Test
	public void signInAndGroupLoadBodies() throws Exception {
		// Fills the static maps and lists from the body; the lines below read them back.
		OperatorListParser.parse(SIGN_IN);
		Operator a = OperatorListParser.statusMap.get("5");
		// Status 2 in the body is asserted to parse as Busy, and the joined string pins each
		// field's order and formatting.
		assertEquals("alice Alice Busy 274877906943 1 3 4", String.join(" ", a.name, a.title, "" + a.status, "" + a.permissions,
				"" + a.departmentId, "" + a.groupId, "" + a.memberId));
		assertEquals("2|6|5|6|7|1|2", a.roleId + "|" + a.viewerIds + "|" + a.visibleIds + "|" + a.blockedList + "|" + a.roles);
		// bob's status 4 parses as OffLine, and his missing fields do not stop the parse.
		assertEquals(OperatorStatus.OffLine, OperatorListParser.statusMap.get("6").status);
		assertEquals(2, OperatorListParser.members.size());
		Department d = OperatorListParser.members.get(1);
		assertEquals("2 管理员 274877906943 2000", d.id + " " + d.name + " " + d.permissions + " " + d.time);
		assertEquals("2 售后", OperatorListParser.chatItems.get(1).id + " " + OperatorListParser.chatItems.get(1).name);
		// notifyMap and messageMap are keyed by the JSON object's own keys, so "5" and "0" each
		// get their own list.
		NotifyItem n = OperatorListParser.notifyMap.get("5").get(0);
		assertEquals("11 稍等 请稍等", n.groupId + " " + n.title + " " + n.content);
		assertEquals("问候", OperatorListParser.notifyMap.get("0").get(0).title);
		assertEquals(11, OperatorListParser.messageMap.get("5").get(0).id);
		assertEquals("通用", OperatorListParser.messageMap.get("0").get(0).name);
		PeerInfo p = OperatorListParser.currentPeer;
		assertEquals("1000 4102444799000 3 a.com,b.com", p.startTime.getTime() + " " + p.endTime.getTime() + " " + p.maxOnline + " " + p.domainList);
		// The peer's permissions must equal the OR of the two SitePermission values, so the body's
		// number and the enum stay in step.
		assertEquals(SitePermission.k37.getValue() | SitePermission.k38.getValue(), p.permissions);
		// The sign-in body has no categories key, so that field is left null.
		assertNull(OperatorListParser.categories);

		// A group-load body: only categories and groupMembers.
		OperatorListParser.parse("""
				{"categories":[{"id":10,"name":"值班群","description":"每日值班","ownerId":5,"roleId":1}],
				 "groupMembers":[{"id":2,"groupId":10,"operatorId":6,"roleId":2,"name":"小王"}]}""");
		CategoryInfo c = OperatorListParser.categories.get(0);
		assertEquals("10 值班群 每日值班 5 1", c.id + " " + c.name + " " + c.description + " " + c.ownerId + " " + c.roleId);
		GroupMember m = OperatorListParser.groupMembers.get(0);
		assertEquals("2 10 6 2 小王", m.id + " " + m.groupId + " " + m.operatorId + " " + m.roleId + " " + m.name);
		// Parsing the second body nulls every sign-in field, so each parse replaces all earlier
		// results instead of merging with them.
		assertNull(OperatorListParser.statusMap);
		assertNull(OperatorListParser.members);
		assertNull(OperatorListParser.chatItems);
		assertNull(OperatorListParser.notifyMap);
		assertNull(OperatorListParser.messageMap);
		assertNull(OperatorListParser.currentPeer);
	}

	@Test
	public void pollLineWithEveryKey() throws Exception {
		SyncPacket p = new SyncPacket();
		p.parse("""
				{"act":"CHATBEGIN","session":{"sessionId":"S1","visitorId":"v1","visitorName":"张三","status":4,"sessionType":1,
				 "operatorId":"5","ownerId":"5","operatorIds":"#5#","region":"上海","displayName":"张三","title":"首页","visitorPhone":"138",
				 "returnCount":2,"language":"zh-cn","keyword":"鞋子","referrer":"http://www.baidu.com/","visitUrl":"http://x/a","role":"r",
				 "visitTime":1000,"lastActive":2000},
				 "sessions":[{"sessionId":"S2","status":2},{"sessionId":"S3","status":5}],
				 "chatMessage":{"id":"9","sessionId":"10","visitorId":"10|5","infoType":3,"act":"odissolvegroup","senderId":"5",
				 "senderName":"alice","receiverId":"alice|5","content":"<b>x</b>","time":3000},
				 "chatMessages":[{"id":"1","infoType":1},{"id":"2","infoType":2,"act":"osend"}],
				 "sessionMessages":[{"sessionId":"S1","visitorId":"v1","text":"首页","url":"http://x/a","time":4000}],
				 "operator":{"id":"6","status":1},"operators":[{"id":"7","status":3},{"id":"5","status":0}],
				 "news":{"newsType":-1,"receivers":"alice;bob","visitorId":"v1"}}""");
		assertEquals("CHATBEGIN", p.act);
		SessionInfo s = p.session;
		assertEquals(VisitorStatus.Chatting, s.status);
		assertEquals(SessionType.InsiderChat, s.sessionType);
		assertEquals("S1 v1 张三 5 5 #5# 上海 张三 首页 138 2 zh-cn 鞋子 http://www.baidu.com/ http://x/a r",
				String.join(" ", s.sessionId, s.visitorId, s.visitorName, s.operatorId, s.ownerId, s.operatorIds, s.region, s.displayName,
						s.title, s.visitorPhone, "" + s.returnCount, s.language, s.keyword, s.referrer, s.visitUrl, s.role));
		assertEquals(1000, s.visitTime.getTime());
		assertEquals(2000, s.lastActive.getTime());
		assertEquals(VisitorStatus.Waiting, p.sessions.get(0).status);
		assertEquals(VisitorStatus.Shifting, p.sessions.get(1).status);
		ChatMessage m = p.chatMessage;
		assertEquals(ChatInfoType.systemmsg, m.infoType);
		assertEquals(Act.odissolvegroup, m.act);
		assertEquals("9 10 10|5 5 alice alice|5 <b>x</b>", String.join(" ", m.id, m.sessionId, m.visitorId, m.senderId, m.senderName, m.receiverId, m.content));
		assertEquals(3000, m.time.getTime());
		assertEquals(ChatInfoType.visitormsg, p.chatMessages.get(0).infoType);
		// A message with no act key parses to Act.none, not null.
		assertEquals(Act.none, p.chatMessages.get(0).act);
		assertEquals(ChatInfoType.operatormsg, p.chatMessages.get(1).infoType);
		assertEquals(Act.osend, p.chatMessages.get(1).act);
		SessionMessage sm = p.sessionMessages.get(0);
		assertEquals("S1 v1 首页 http://x/a 4000", String.join(" ", sm.sessionId, sm.visitorId, sm.text, sm.url, "" + sm.time.getTime()));
		assertEquals(OperatorStatus.Leave, p.operator.status);
		assertEquals(OperatorStatus.Hiding, p.operators.get(0).status);
		assertEquals(OperatorStatus.OnLine, p.operators.get(1).status);
		// newsType may be negative; -1 is kept as it stands.
		assertEquals("-1 alice;bob v1", p.news.newsType + " " + p.news.receivers + " " + p.news.visitorId);

		// A line holding only act leaves every other field null, so code reading a packet must
		// check each one before use.
		SyncPacket bare = new SyncPacket();
		bare.parse("{\"act\":\"VISITERESTOPENTER\"}");
		assertNull(bare.session);
		assertNull(bare.chatMessages);
		assertNull(bare.news);
	}

	@Test
	public void bodiesOfTheStandInServer() throws Exception {
		ChatServer server = ChatServer.start(18080);
		try {
			// A 200 ms poll timeout makes the long poll below come back quickly.
			server.setPollTimeout(200);
			HttpRequest login = new HttpRequest();
			login.setUrl("http://127.0.0.1:18080/mws/operatorlogin.aspx");
			for (String[] kv : new String[][] { { "act", "login" }, { "siteid", "1001" }, { "username", "alice" },
					{ "password", "alice123" }, { "sessionid", "s1" }, { "loginstatus", "0" } })
				login.addParam(kv[0], kv[1]);
			// The server answers with a header "r" whose value ends in "ok" when the request
			// succeeds; the body is then parsed as UTF-8.
			assertTrue(login.execute().getFirstHeader("r").getValue().endsWith("ok"));
			OperatorListParser.parse(new String(login.getResponseBytes(), StandardCharsets.UTF_8));
			Operator a = OperatorListParser.statusMap.get("5");
			assertEquals("alice Alice 2 1 |5|6|7", a.name + " " + a.title + " " + a.roleId + " " + a.groupId + " " + a.visibleIds);
			assertEquals(OperatorStatus.OnLine, a.status);
			assertEquals(SitePermission.All.getValue(), a.permissions);
			assertEquals(OperatorStatus.OffLine, OperatorListParser.statusMap.get("7").status);
			assertEquals("管理员", OperatorListParser.members.get(1).name);
			assertEquals("售后", OperatorListParser.chatItems.get(1).name);
			assertEquals("结束", OperatorListParser.notifyMap.get("0").get(1).title);
			assertEquals("常用", OperatorListParser.messageMap.get("5").get(0).name);
			// This server's peer permissions are the sum of the two SitePermission values.
			assertEquals(SitePermission.k37.getValue() + SitePermission.k38.getValue(), OperatorListParser.currentPeer.permissions);
			assertEquals("www.example.com,shop.example.com", OperatorListParser.currentPeer.domainList);
			Calendar end = Calendar.getInstance();
			end.setTime(OperatorListParser.currentPeer.endTime);
			assertEquals(2099, end.get(Calendar.YEAR));

			// visitorEnter returns the session id that the NEWSESSION packet must carry.
			String sid = server.visitorEnter("1001", "v1", "http://www.example.com/a", "首页", "", "鞋子", "上海", "");
			HttpRequest poll = new HttpRequest();
			poll.setUrl("http://127.0.0.1:18080/ws/CometAppAsyncHandler.aspx?siteid=1001&username=alice&operatorid=5&ticks=0&sessionid=s1&mobile=1");
			assertTrue(poll.execute().getFirstHeader("r").getValue().endsWith("ok"));
			// The poll body holds packets on CRLF-separated lines; the last line is the one for
			// the visitor who just entered.
			String[] lines = new String(poll.getResponseBytes(), StandardCharsets.UTF_8).split("\r\n");
			SyncPacket p = new SyncPacket();
			p.parse(lines[lines.length - 1]);
			assertEquals("NEWSESSION", p.act);
			assertEquals(sid, p.session.sessionId);
			assertEquals(VisitorStatus.OnlyVisit, p.session.status);
			assertEquals("上海 鞋子", p.session.region + " " + p.session.keyword);
			// visitTime only has to be set, since the server stamps it when the visitor enters.
			assertTrue(p.session.visitTime.getTime() > 0);
			assertEquals("首页 http://www.example.com/a", p.sessionMessages.get(0).text + " " + p.sessionMessages.get(0).url);
		} finally {
			server.stop();
		}
	}
}
