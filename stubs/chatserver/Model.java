// Stand-in for the site's chat server, which can't be had here: the state it holds in memory and
// the loading of data.properties.
package chatserver;

import chatserver.Json.Raw;

import java.io.IOException;
import java.io.Reader;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

final class Model {
	static final int OFFLINE = 4;
	static final int LEAVE = 0, ONLY_VISIT = 1, WAITING = 2, INVITED = 3, CHATTING = 4;

	private Model() {
	}

	static final class Site {
		String id = "", domainList = "";
		boolean valid;
		long start, end, permissions;
		int maxOnline;
		final Map<String, Op> ops = new LinkedHashMap<>();
		final List<Raw> departments = new ArrayList<>(), opGroups = new ArrayList<>();
		final Map<String, Long> rolePermissions = new HashMap<>();
		final Map<Integer, String> opGroupNames = new HashMap<>();
		/** Quick replies and their categories by owner (operator id, "0" = everyone). */
		final Map<String, List<Raw>> notifies = new HashMap<>(), categories = new HashMap<>();
		final Map<Integer, Group> groups = new LinkedHashMap<>();
		final List<Member> members = new ArrayList<>();
		/** Visitor sessions by visitor id. */
		final Map<String, Sess> sessions = new LinkedHashMap<>();

		Raw peer() {
			return Json.obj("startTime", start, "endTime", end, "maxOnline", maxOnline, "domainList", domainList, "permissions", permissions);
		}
	}

	static final class Op {
		String id = "", name = "", title = "", digest = "", roleId = "", viewerIds = "", visibleIds = "", roles = "";
		int status = OFFLINE, departmentId, groupId, memberId;
		long permissions;
		/** Session id of the client that signed in last. */
		String sessionId = "";
		/** Packets (JSON lines) not yet fetched, by tick. */
		final TreeMap<Long, String> queue = new TreeMap<>();

		Raw json() {
			return Json.obj("id", id, "name", name, "title", title, "status", status, "permissions", permissions,
					"departmentId", departmentId, "groupId", groupId, "memberId", memberId, "roleId", roleId,
					"viewerIds", viewerIds, "visibleIds", visibleIds, "blockedList", "", "roles", roles);
		}
	}

	static final class Group {
		int id, ownerId, roleId;
		String name = "", description = "";

		Raw json() {
			return Json.obj("id", id, "name", name, "description", description, "ownerId", ownerId, "roleId", roleId);
		}
	}

	static final class Member {
		int id, groupId, operatorId, roleId;
		String name = "";

		Raw json() {
			return Json.obj("id", id, "groupId", groupId, "operatorId", operatorId, "roleId", roleId, "name", name);
		}
	}

	static final class Sess {
		String sessionId = "", visitorId = "", visitorName = "", operatorId = "", ownerId = "", operatorIds = "", region = "",
				displayName = "", title = "", keyword = "", referrer = "", visitUrl = "", phone = "", language = "zh-cn", role = "1";
		int status = ONLY_VISIT, returnCount;
		long visitTime, lastActive;
		/** Pages (SessionMessage) and chat messages (ChatMessage), as JSON. */
		final List<Raw> pages = new ArrayList<>(), messages = new ArrayList<>();
		/** What the operators sent to the visitor, as text lines. */
		final List<String> outbox = new ArrayList<>();

		/** role: the role whose operators (Operator.roles) may open the left visitor's track; all operators here have role 1 (the default). */
		Raw json() {
			return Json.obj("sessionId", sessionId, "visitorId", visitorId, "visitorName", visitorName, "status", status,
					"sessionType", 0, "operatorId", operatorId, "ownerId", ownerId, "operatorIds", operatorIds,
					"region", region, "displayName", displayName, "title", title, "visitorPhone", phone,
					"returnCount", returnCount, "language", language, "keyword", keyword, "referrer", referrer,
					"visitUrl", visitUrl, "role", role, "visitTime", visitTime, "lastActive", lastActive);
		}
	}

	/** Reads the sites of data.properties (its comments tell the format). */
	static Map<String, Site> load(Reader reader, Properties p) throws IOException {
		p.load(reader);
		Map<String, Site> sites = new LinkedHashMap<>();
		for (String id : p.getProperty("sites", "").trim().split("\\s*,\\s*")) {
			if (id.isEmpty())
				continue;
			String k = "site." + id + ".";
			Site s = new Site();
			s.id = id;
			s.valid = Boolean.parseBoolean(p.getProperty(k + "valid", "false").trim());
			s.start = day(p.getProperty(k + "start"), 0);
			s.end = day(p.getProperty(k + "end"), 1) - 1;
			s.maxOnline = Integer.parseInt(p.getProperty(k + "maxOnline", "1").trim());
			s.domainList = p.getProperty(k + "domainList", "").trim();
			s.permissions = permissions(p.getProperty(k + "permissions", ""));
			for (String[] f : list(p, k + "operator", 12)) {
				Op o = new Op();
				o.id = f[0];
				o.name = f[1];
				o.title = f[2];
				o.digest = f[3].toLowerCase();
				o.departmentId = Integer.parseInt(f[4]);
				o.roleId = f[5];
				o.groupId = Integer.parseInt(f[6]);
				o.memberId = Integer.parseInt(f[7]);
				o.visibleIds = f[8];
				o.viewerIds = f[9];
				o.roles = f[10];
				o.permissions = permissions(f[11]);
				s.ops.put(o.id, o);
			}
			for (String[] f : list(p, k + "department", 3)) {
				s.rolePermissions.put(f[0], permissions(f[2]));
				s.departments.add(Json.obj("id", Integer.parseInt(f[0]), "name", f[1], "permissions", permissions(f[2]), "time", s.start));
			}
			for (String[] f : list(p, k + "opgroup", 2)) {
				s.opGroupNames.put(Integer.parseInt(f[0]), f[1]);
				s.opGroups.add(Json.obj("id", Integer.parseInt(f[0]), "name", f[1]));
			}
			for (String[] f : list(p, k + "category", 3))
				s.categories.computeIfAbsent(f[0], x -> new ArrayList<>()).add(Json.obj("id", Integer.parseInt(f[1]), "name", f[2]));
			for (String[] f : list(p, k + "reply", 4))
				s.notifies.computeIfAbsent(f[0], x -> new ArrayList<>()).add(Json.obj("groupId", Integer.parseInt(f[1]), "title", f[2], "content", f[3]));
			for (String[] f : list(p, k + "chatgroup", 5)) {
				Group g = new Group();
				g.id = Integer.parseInt(f[0]);
				g.name = f[1];
				g.description = f[2];
				g.ownerId = Integer.parseInt(f[3]);
				g.roleId = Integer.parseInt(f[4]);
				s.groups.put(g.id, g);
			}
			for (String[] f : list(p, k + "member", 5)) {
				Member m = new Member();
				m.id = Integer.parseInt(f[0]);
				m.groupId = Integer.parseInt(f[1]);
				m.operatorId = Integer.parseInt(f[2]);
				m.roleId = Integer.parseInt(f[3]);
				m.name = f[4];
				s.members.add(m);
			}
			sites.put(id, s);
		}
		return sites;
	}

	/** Entries prefix.1, prefix.2, ... each split into its ';'-separated fields. */
	private static List<String[]> list(Properties p, String prefix, int fields) {
		List<String[]> out = new ArrayList<>();
		for (int i = 1; p.getProperty(prefix + "." + i) != null; i++) {
			String[] f = p.getProperty(prefix + "." + i).split(";", fields);
			if (f.length < fields)
				throw new IllegalArgumentException(prefix + "." + i + ": " + fields + " fields expected");
			for (int j = 0; j < f.length; j++)
				f[j] = f[j].trim();
			out.add(f);
		}
		return out;
	}

	private static long day(String s, int plusDays) {
		return LocalDate.parse(s.trim()).plusDays(plusDays).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
	}

	/** "k37+k38" -> bits 36 and 37 (kN is bit N-1); "All" -> k1..k38; numbers are taken as they are. */
	static long permissions(String s) {
		long v = 0;
		for (String t : s.trim().split("\\s*[+,]\\s*")) {
			if (t.equalsIgnoreCase("All"))
				v |= (1L << 38) - 1;
			else if (t.matches("[kK]\\d+"))
				v |= Integer.parseInt(t.substring(1)) == 0 ? 0 : 1L << (Integer.parseInt(t.substring(1)) - 1);
			else if (!t.isEmpty())
				v |= Long.parseLong(t);
		}
		return v;
	}
}
