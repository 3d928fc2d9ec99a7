// Stand-in for the site's chat server, which can't be had here: a small working replacement that
// speaks the app's protocol on 127.0.0.1 (sign-in, long poll, operator commands, group and operator
// management, update check) from the data it holds, and plays the visitors' side (/visitor/...).
package chatserver;

import chatserver.Http.Reply;
import chatserver.Http.Req;
import chatserver.Json.Raw;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static chatserver.Model.*;

public class ChatServer {
	/** One request the app sent: sign-in, operator command, group or operator management. */
	public static final class Received {
		public final String path, act;
		public final Map<String, String> params;
		/** File parts: field name -> file name. */
		public final Map<String, String> files;

		Received(Req q) {
			path = q.path;
			act = q.get("act");
			params = Collections.unmodifiableMap(new LinkedHashMap<>(q.params));
			files = Collections.unmodifiableMap(new LinkedHashMap<>(q.fileNames));
		}

		@Override
		public String toString() {
			return path + " " + params + (files.isEmpty() ? "" : " files " + files);
		}
	}

	/** A refusal: answered as r "<reason> err". */
	@SuppressWarnings("serial")
	private static final class Fail extends IllegalStateException {
		Fail(String reason) {
			super(reason);
		}
	}

	private static final List<String> STATUS_ACTS = Arrays.asList("online", "leave", "busy", "hiding");

	private final int requestedPort;
	private final Map<String, Site> sites;
	private final int updateVersion;
	private final byte[] apk;
	private final Map<String, byte[]> uploads = new HashMap<>();
	private final List<Received> received = new ArrayList<>();
	private long tick = System.currentTimeMillis(), seq, pollTimeout = 2000;
	private int nextGroupId, nextMemberId, nextOperatorId;
	private boolean stopped;
	private HttpServer http;
	private ExecutorService pool;

	/** Loads the data file named by the system property chatserver.data, else stubs/chatserver/data.properties. */
	public ChatServer(int port) throws IOException {
		this(port, dataFile());
	}

	public ChatServer(int port, Path dataFile) throws IOException {
		requestedPort = port;
		Properties p = new Properties();
		try (Reader r = Files.newBufferedReader(dataFile, StandardCharsets.UTF_8)) {
			sites = Model.load(r, p);
		}
		updateVersion = Integer.parseInt(p.getProperty("updateVersion", "1").trim());
		for (Site s : sites.values()) {
			for (Op o : s.ops.values())
				nextOperatorId = Math.max(nextOperatorId, Integer.parseInt(o.id));
			for (Group g : s.groups.values())
				nextGroupId = Math.max(nextGroupId, g.id);
			for (Member m : s.members)
				nextMemberId = Math.max(nextMemberId, m.id);
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try (ZipOutputStream z = new ZipOutputStream(bos)) {
			z.putNextEntry(new ZipEntry("version.txt"));
			z.write(String.valueOf(updateVersion).getBytes(StandardCharsets.UTF_8));
		}
		apk = bos.toByteArray();
	}

	private static Path dataFile() {
		String prop = System.getProperty("chatserver.data");
		for (String c : new String[] { prop, "stubs/chatserver/data.properties", "../stubs/chatserver/data.properties" })
			if (c != null && Files.isRegularFile(Paths.get(c)))
				return Paths.get(c);
		throw new IllegalStateException("stubs/chatserver/data.properties not found (set -Dchatserver.data=<file>)");
	}

	/** Creates and starts a server on 127.0.0.1:port (0 = any free port). */
	public static ChatServer start(int port) throws IOException {
		return new ChatServer(port).start();
	}

	public synchronized ChatServer start() throws IOException {
		if (http != null)
			return this;
		http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), requestedPort), 0);
		pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "chatserver");
			t.setDaemon(true);
			return t;
		});
		http.setExecutor(pool);
		http.createContext("/", this::handle);
		http.start();
		return this;
	}

	public void stop() {
		synchronized (this) {
			stopped = true;
			notifyAll();
		}
		if (http != null)
			http.stop(0);
		if (pool != null)
			pool.shutdownNow();
	}

	public int port() {
		return http == null ? requestedPort : http.getAddress().getPort();
	}

	/** How long a poll waits for a packet (default 2000 ms). */
	public synchronized void setPollTimeout(long millis) {
		pollTimeout = millis;
	}

	public static void main(String[] args) throws IOException {
		ChatServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 18080);
		System.out.println("chat server stand-in listening on http://127.0.0.1:" + s.port() + "/");
	}

	// ---- HTTP

	private void handle(HttpExchange ex) throws IOException {
		Reply reply;
		try {
			Req q = Http.read(ex);
			reply = route(q.path.toLowerCase(Locale.ROOT), q);
		} catch (Fail e) {
			reply = Reply.r(e.getMessage() + " err", e.getMessage() + " err");
		} catch (Exception e) {
			reply = Reply.r("server err", String.valueOf(e));
		}
		try {
			Http.send(ex, reply);
		} finally {
			ex.close();
		}
	}

	private Reply route(String path, Req q) throws InterruptedException {
		if (path.startsWith("/mws/"))
			record(q);
		switch (path) {
		case "/mws/operatorlogin.aspx": return login(q);
		case "/ws/cometappasynchandler.aspx": return poll(q);
		case "/mws/operatorchat.aspx": return command(q);
		case "/mws/groupchatmanage.aspx": return groups(q);
		case "/mws/operatormanage.aspx": return manage(q);
		case "/update.xml": return Reply.r("ok", String.valueOf(updateVersion));
		case "/download/dkb.apk": return Reply.bytes(apk, "application/vnd.android.package-archive");
		default:
			if (path.startsWith("/files/"))
				return file(q.path.substring(7));
			if (path.startsWith("/visitor/"))
				return visitor(path.substring(9), q);
			Reply r = Reply.r("parm err", "not found");
			r.code = 404;
			return r;
		}
	}

	private synchronized void record(Req q) {
		received.add(new Received(q));
	}

	private synchronized Reply file(String name) {
		byte[] b = uploads.get(name);
		refuseIf(b == null, "file");
		String type = URLConnection.guessContentTypeFromName(name);
		return Reply.bytes(b, type == null ? "application/octet-stream" : type);
	}

	// ---- sign-in and poll

	private synchronized Reply login(Req q) {
		Site s = sites.get(q.get("siteid"));
		refuseIf(s == null, "siteid");
		refuseIf(!s.valid, "sitevalid");
		refuseIf(System.currentTimeMillis() > s.end, "expired");
		Op o = byName(s, q.get("username"));
		refuseIf(o == null, "name");
		refuseIf(!md5(q.get("password")).equals(o.digest), "pwd");
		refuseIf(s.ops.values().stream().filter(x -> x != o && x.status != OFFLINE).count() >= s.maxOnline, "maxonlines");
		int status = (int) toLong(q.get("loginstatus"));
		o.status = status >= 0 && status < OFFLINE ? status : 0;
		o.sessionId = q.get("sessionid");
		o.queue.clear();
		List<Raw> sessions = new ArrayList<>(), pages = new ArrayList<>(), messages = new ArrayList<>();
		for (Sess v : s.sessions.values()) {
			if (v.status != LEAVE) {
				sessions.add(v.json());
				pages.addAll(v.pages);
				messages.addAll(v.messages);
			}
		}
		push(o, packet("SITEDATA", "sessions", sessions, "operators", operators(s), "sessionMessages", pages, "chatMessages", messages));
		toSite(s, packet("OPERATORLOGIN", "operator", o.json()), o);
		Map<String, Object> notifies = new LinkedHashMap<>(), categories = new LinkedHashMap<>();
		for (String owner : new String[] { "0", o.id }) {
			notifies.put(owner, s.notifies.getOrDefault(owner, List.of()));
			categories.put(owner, s.categories.getOrDefault(owner, List.of()));
		}
		return Reply.json(Json.obj("operators", operators(s), "departments", s.departments, "chatGroups", s.opGroups,
				"notifies", notifies, "replyCategories", categories, "peer", s.peer())).header("oid", o.id);
	}

	private synchronized Reply poll(Req q) throws InterruptedException {
		Site s = sites.get(q.get("siteid"));
		Op o = s == null ? null : operator(s, q);
		long ticks = toLong(q.get("ticks")), deadline = System.currentTimeMillis() + pollTimeout;
		while (true) {
			if (o == null || o.status == OFFLINE)
				return Reply.r("not login", "").header("serverticks", String.valueOf(tick)).header("sessionid", "");
			// a client whose session was taken by a later sign-in is answered at once, with the new session id
			boolean replaced = !q.get("sessionid").isEmpty() && !q.get("sessionid").equals(o.sessionId);
			Collection<String> lines = replaced ? List.of() : o.queue.tailMap(ticks, false).values();
			long now = System.currentTimeMillis();
			if (replaced || !lines.isEmpty() || now >= deadline || stopped) {
				String body = String.join("\r\n", lines);
				if (!replaced)
					o.queue.headMap(ticks, true).clear();
				long newest = o.queue.isEmpty() ? tick : o.queue.lastKey();
				return Reply.r("ok", body).header("serverticks", String.valueOf(newest)).header("sessionid", o.sessionId);
			}
			wait(deadline - now);
		}
	}

	private static String packet(String act, Object... kv) {
		List<Object> all = new ArrayList<>(List.of("act", act));
		all.addAll(Arrays.asList(kv));
		return Json.obj(all.toArray()).s;
	}

	/** Queues a packet for a signed-in operator and wakes the polls. */
	private void push(Op o, String line) {
		if (o.status == OFFLINE)
			return;
		tick = Math.max(System.currentTimeMillis(), tick + 1);
		o.queue.put(tick, line);
		notifyAll();
	}

	private void toSite(Site s, String line, Op except) {
		for (Op o : s.ops.values())
			if (o != except)
				push(o, line);
	}

	private static List<Raw> operators(Site s) {
		List<Raw> out = new ArrayList<>();
		s.ops.values().forEach(o -> out.add(o.json()));
		return out;
	}

	// ---- operator commands (mws/operatorchat.aspx)

	private synchronized Reply command(Req q) {
		Site s = site(q.get("siteid"));
		Op o = signedIn(s, q);
		String act = q.get("act");
		switch (act) {
		case "online": case "leave": case "busy": case "hiding":
			o.status = STATUS_ACTS.indexOf(act);
			toSite(s, packet("OPERATORSTATUS", "operators", List.of(o.json())), null);
			break;
		case "logoff":
			o.status = OFFLINE;
			toSite(s, packet("OPERATORSTATUS", "operators", List.of(o.json())), null);
			toSite(s, packet("OPERATORLOGOFF", "operator", o.json()), null);
			notifyAll();
			break;
		case "operatoraccept": case "operatordirectchat":
			beginChat(s, o, session(s, q.get("visitorid"), q.get("chatsessionid"), q.get("content")));
			break;
		case "operatorsendmsg": case "operatorsendinsidermsg":
			sendToVisitor(s, o, session(s, q.get("chatsessionid"), q.get("visitorid")), q);
			break;
		case "sendgroupmsg":
			sendToGroup(s, o, q);
			break;
		case "operatorendchat": case "operatorendinsiderchat":
			endChat(s, session(s, q.get("visitorid"), q.get("chatsessionid")));
			break;
		case "operatorinvitechat":
			invite(s, o, session(s, q.get("visitorid"), q.get("chatsessionid")));
			break;
		default:
			throw new Fail("act");
		}
		return Reply.r("ok", "");
	}

	private void beginChat(Site s, Op o, Sess v) {
		refuseIf(v.status == CHATTING && !v.operatorId.equals(o.id), "chatting");
		v.status = CHATTING;
		v.operatorId = v.ownerId = o.id;
		v.operatorIds = "#" + o.id + "#";
		v.lastActive = System.currentTimeMillis();
		Raw m = msg(v.sessionId, v.visitorId, 3, "none", o.id, o.name, v.operatorIds, "对话开始");
		v.messages.add(m);
		toSite(s, packet("CHATBEGIN", "session", v.json(), "chatMessages", List.of(m)), null);
	}

	private void sendToVisitor(Site s, Op o, Sess v, Req q) {
		String content = attach(q, q.get("content"));
		Raw m = msg(v.sessionId, v.visitorId, 2, "osend", o.id, o.name, v.operatorIds.isEmpty() ? "#" + o.id + "#" : v.operatorIds, content);
		v.messages.add(m);
		v.outbox.add("msg " + o.name + ": " + content.replaceAll("[\r\n]+", " "));
		v.lastActive = System.currentTimeMillis();
		String line = packet("UPDATECHATINFO", "chatMessages", List.of(m), "sessions", List.of(v.json()));
		for (Op other : s.ops.values())
			if (other == o || v.operatorIds.contains("#" + other.id + "#"))
				push(other, line);
	}

	private void sendToGroup(Site s, Op o, Req q) {
		Group g = group(s, q.get("chatsessionid"));
		Member me = member(s, g.id, Integer.parseInt(o.id));
		refuseIf(me == null, "notmember");
		String name = me.name.isEmpty() ? o.name : me.name;
		String line = packet("GROUPCHATMSG", "chatMessage",
				msg(String.valueOf(g.id), g.id + "|" + o.id, 2, "osend", o.id, name, name + "|" + o.id, attach(q, q.get("content"))));
		for (Member x : members(s, g.id))
			if (s.ops.containsKey(String.valueOf(x.operatorId)))
				push(s.ops.get(String.valueOf(x.operatorId)), line);
	}

	private void endChat(Site s, Sess v) {
		v.status = ONLY_VISIT;
		v.operatorId = v.ownerId = v.operatorIds = "";
		v.lastActive = System.currentTimeMillis();
		toSite(s, packet("VISITERENDCHAT", "sessions", List.of(v.json())), null);
		toSite(s, packet("UPDATEVISITORS", "session", v.json()), null);
	}

	private void invite(Site s, Op o, Sess v) {
		refuseIf(v.status == CHATTING, "chatting");
		v.status = INVITED;
		v.ownerId = o.id;
		v.lastActive = System.currentTimeMillis();
		v.outbox.add("invite " + o.name);
		toSite(s, packet("UPDATEVISITORS", "session", v.json()), null);
	}

	/** Stores the request's file parts; their address on this server takes the place of their "{%fN%}" placeholders. */
	private String attach(Req q, String content) {
		for (Map.Entry<String, String> f : q.fileNames.entrySet()) {
			String base = f.getValue().substring(Math.max(f.getValue().lastIndexOf('/'), f.getValue().lastIndexOf('\\')) + 1);
			String name = (++seq) + "_" + base.replaceAll("[^\\w.\\-]", "_");
			uploads.put(name, q.files.get(f.getKey()));
			content = content.replace("{%" + f.getKey() + "%}", "http://127.0.0.1:" + port() + "/files/" + name);
		}
		return content;
	}

	/** A ChatMessage. */
	private Raw msg(String sessionId, String visitorId, int infoType, String act, String senderId, String senderName, String receiverId, String content) {
		return Json.obj("id", String.valueOf(++seq), "sessionId", sessionId, "visitorId", visitorId, "infoType", infoType, "act", act,
				"senderId", senderId, "senderName", senderName, "receiverId", receiverId, "content", content, "time", System.currentTimeMillis());
	}

	// ---- group chats (mws/groupchatmanage.aspx)

	private synchronized Reply groups(Req q) {
		Site s = site(q.get("siteid"));
		Op o = signedIn(s, q);
		int oid = Integer.parseInt(o.id);
		String act = q.get("act");
		if (act.equals("load")) {
			List<Raw> categories = new ArrayList<>(), groupMembers = new ArrayList<>();
			for (Group g : s.groups.values()) {
				if (member(s, g.id, oid) != null) {
					categories.add(g.json());
					members(s, g.id).forEach(m -> groupMembers.add(m.json()));
				}
			}
			return Reply.json(Json.obj("categories", categories, "groupMembers", groupMembers));
		}
		if (act.equals("addgroup")) {
			Group g = new Group();
			g.name = Http.decode(q.get("gname")).trim();
			g.description = Http.decode(q.get("gremark")).trim();
			refuseIf(g.name.isEmpty(), "gname");
			g.id = ++nextGroupId;
			g.ownerId = oid;
			g.roleId = 1;
			s.groups.put(g.id, g);
			addMember(s, g.id, oid, 1);
			notice(s, g, o, "ocreategroup", g.id + "," + enc(g.name) + "," + enc(g.description) + "," + g.roleId + "#" + o.id + "," + enc(o.name));
			return Reply.r("ok", String.valueOf(g.id));
		}
		Group g = group(s, act.equals("invitejoin") ? q.get("groupid") : q.get("gid"));
		refuseIf(member(s, g.id, oid) == null, "notmember");
		switch (act) {
		case "invitejoin":
			List<String> pairs = new ArrayList<>(), names = new ArrayList<>();
			for (String id : q.get("joinoid").split("\\|")) {
				Op j = s.ops.get(id.trim());
				if (j != null && member(s, g.id, Integer.parseInt(j.id)) == null) {
					addMember(s, g.id, Integer.parseInt(j.id), 2);
					pairs.add(j.id + ",2");
					names.add(enc(j.name));
				}
			}
			refuseIf(pairs.isEmpty(), "joinoid");
			notice(s, g, o, "oinvitejoingroup", String.join("|", pairs) + "#" + String.join("|", names));
			break;
		case "editgroup":
			refuseIf(Http.decode(q.get("gname")).trim().isEmpty(), "gname");
			g.name = Http.decode(q.get("gname")).trim();
			g.description = Http.decode(q.get("gremark")).trim();
			notice(s, g, o, "oeditgroup", g.id + "," + enc(g.name) + "," + enc(g.description));
			break;
		case "dissolvegroup":
			refuseIf(g.ownerId != oid, "not owner");
			notice(s, g, o, "odissolvegroup", g.id + "," + enc(g.name) + "," + enc(o.name));
			s.members.removeAll(members(s, g.id));
			s.groups.remove(g.id);
			break;
		case "removefromgroup":
			Member m = members(s, g.id).stream().filter(x -> String.valueOf(x.id).equals(q.get("gmid").trim())).findFirst().orElse(null);
			refuseIf(m == null, "gmid");
			// the owner may remove others, a member only itself; the owner stays
			refuseIf(m.operatorId == g.ownerId || (g.ownerId != oid && m.operatorId != oid), "not owner");
			Op mo = s.ops.get(String.valueOf(m.operatorId));
			String name = !m.name.isEmpty() ? m.name : mo != null ? mo.name : Http.decode(q.get("gmname"));
			notice(s, g, o, "oremovefromgroup", g.id + "," + m.id + "," + enc(name) + ",x");
			s.members.remove(m);
			break;
		default:
			throw new Fail("act");
		}
		return Reply.r("ok", "");
	}

	/** A management systemmsg (GROUPCHATMSG) to the group's members, sent before any of them is removed. */
	private void notice(Site s, Group g, Op o, String act, String content) {
		String line = packet("GROUPCHATMSG", "chatMessage", msg(String.valueOf(g.id), g.id + "|" + o.id, 3, act, o.id, o.name, o.name + "|" + o.id, content));
		for (Member x : members(s, g.id))
			if (s.ops.containsKey(String.valueOf(x.operatorId)))
				push(s.ops.get(String.valueOf(x.operatorId)), line);
	}

	private void addMember(Site s, int groupId, int operatorId, int roleId) {
		Member m = new Member();
		m.id = ++nextMemberId;
		m.groupId = groupId;
		m.operatorId = operatorId;
		m.roleId = roleId;
		s.members.add(m);
	}

	private static List<Member> members(Site s, int groupId) {
		List<Member> out = new ArrayList<>();
		for (Member m : s.members)
			if (m.groupId == groupId)
				out.add(m);
		return out;
	}

	private static Member member(Site s, int groupId, int operatorId) {
		for (Member m : members(s, groupId))
			if (m.operatorId == operatorId)
				return m;
		return null;
	}

	private static Group group(Site s, String id) {
		Group g = s.groups.get((int) toLong(id));
		refuseIf(g == null, "groupid");
		return g;
	}

	// ---- operators (mws/operatormanage.aspx)

	private synchronized Reply manage(Req q) {
		Site s = site(q.get("siteid"));
		Op actor = signedIn(s, q);
		String name = q.get("operatorname").trim(), cname = q.get("operatorcname").trim(), pwd = q.get("password").trim().toLowerCase();
		refuseIf(!q.get("act").equals("newoperator"), "act");
		refuseIf(name.isEmpty(), "operatorname");
		refuseIf(byName(s, name) != null, "name exist");
		refuseIf(!pwd.matches("[0-9a-f]{32}"), "password");
		Op n = new Op();
		n.id = String.valueOf(++nextOperatorId);
		n.name = name;
		n.title = cname.isEmpty() ? name : cname;
		n.digest = pwd;
		n.departmentId = n.groupId = (int) toLong(q.get("departmentid"));
		n.roleId = n.roles = q.get("roleid").trim();
		n.permissions = s.rolePermissions.getOrDefault(n.roleId, 0L);
		s.ops.put(n.id, n);
		n.visibleIds = n.viewerIds = "|" + String.join("|", s.ops.keySet());
		// the others see the new operator, and it sees them, as operators of the data file do
		for (Op other : s.ops.values()) {
			if (other != n) {
				other.visibleIds += "|" + n.id;
				other.viewerIds += "|" + n.id;
			}
		}
		String now = String.valueOf(System.currentTimeMillis());
		return Reply.r("ok", String.join(",", n.id, enc(name), enc(cname), enc(q.get("emailaddress")), enc(q.get("mobilephone")),
				enc(q.get("qq")), String.valueOf(n.status), enc(n.roleId), enc(q.get("sex")), enc(q.get("birthday")), String.valueOf(n.departmentId),
				String.valueOf(toLong(q.get("telephone"))), String.valueOf(toLong(q.get("msn"))), enc(q.get("remark")), now, actor.id,
				String.valueOf(toLong(q.get("permissionvalue"))), pwd, now, String.valueOf(toLong(q.get("permissiontype"))),
				String.valueOf(n.groupId), enc(s.opGroupNames.getOrDefault(n.groupId, ""))));
	}

	// ---- the visitors' side (what a website's chat widget does)

	private Reply visitor(String act, Req q) {
		String site = q.get("siteid"), vid = q.get("visitorid");
		switch (act) {
		case "enter":
			return Reply.r("ok", visitorEnter(site, vid, q.get("url"), q.get("title"), q.get("referrer"), q.get("keyword"), q.get("region"), q.get("name"),
					q.get("phone"), q.get("language"), q.get("role")));
		case "read": return Reply.r("ok", String.join("\n", visitorRead(site, vid)));
		case "chat": visitorRequestChat(site, vid, q.get("content")); break;
		case "send": visitorSend(site, vid, q.get("content")); break;
		case "typing": visitorTyping(site, vid, q.get("content")); break;
		case "stoptyping": visitorStopTyping(site, vid); break;
		case "leave": visitorLeave(site, vid); break;
		default: throw new Fail("act");
		}
		return Reply.r("ok", "");
	}

	/** As below, from a desktop browser (no phone) in Chinese (zh-cn), for role 1. */
	public String visitorEnter(String siteId, String visitorId, String url, String title, String referrer, String keyword, String region, String name) {
		return visitorEnter(siteId, visitorId, url, title, referrer, keyword, region, name, "", "", "");
	}

	/**
	 * The visitor opens a page: NEWSESSION the first time (or after leaving), NEWTRACK later. Returns the session id.
	 * An empty language or role is "zh-cn" or "1".
	 */
	public synchronized String visitorEnter(String siteId, String visitorId, String url, String title, String referrer, String keyword, String region, String name,
			String phone, String language, String role) {
		Site s = site(siteId);
		refuseIf(nz(visitorId).isEmpty(), "visitorid");
		long now = System.currentTimeMillis();
		Sess v = s.sessions.get(visitorId), old = v;
		boolean fresh = v == null || v.status == LEAVE;
		if (fresh) {
			v = new Sess();
			v.sessionId = "S" + (++seq);
			v.visitorId = visitorId;
			v.returnCount = old == null ? 0 : old.returnCount + 1;
			v.visitorName = nz(name);
			v.displayName = nz(name).isEmpty() ? visitorId : name;
			v.region = nz(region);
			v.keyword = nz(keyword);
			v.referrer = nz(referrer);
			v.phone = nz(phone);
			v.language = nz(language).isEmpty() ? "zh-cn" : language;
			v.role = nz(role).isEmpty() ? "1" : role;
			v.visitTime = now;
			s.sessions.put(visitorId, v);
		}
		v.title = nz(title);
		v.visitUrl = nz(url);
		v.lastActive = now;
		Raw page = Json.obj("sessionId", v.sessionId, "visitorId", visitorId, "text", v.title, "url", v.visitUrl, "time", now);
		v.pages.add(page);
		toSite(s, packet(fresh ? "NEWSESSION" : "NEWTRACK", "session", v.json(), "sessionMessages", List.of(page)), null);
		return v.sessionId;
	}

	/** The visitor asks for a chat (CHATREQUEST), offered to the site's first OnLine operator; firstMessage may be empty. */
	public synchronized void visitorRequestChat(String siteId, String visitorId, String firstMessage) {
		Site s = site(siteId);
		Sess v = session(s, visitorId);
		refuseIf(v.status == CHATTING, "chatting");
		v.status = WAITING;
		v.ownerId = s.ops.values().stream().filter(o -> o.status == 0).map(o -> o.id).findFirst().orElse("");
		v.operatorId = v.operatorIds = "";
		v.lastActive = System.currentTimeMillis();
		List<Raw> first = nz(firstMessage).isEmpty() ? List.of() : List.of(visitorMessage(v, firstMessage));
		toSite(s, packet("CHATREQUEST", "session", v.json(), "chatMessages", first), null);
	}

	/** A message from the visitor (VISITORMSG); its chat must be waiting or going on. */
	public synchronized void visitorSend(String siteId, String visitorId, String content) {
		Site s = site(siteId);
		Sess v = session(s, visitorId);
		refuseIf(v.status != WAITING && v.status != CHATTING, "notchat");
		Raw m = visitorMessage(v, nz(content));
		toSite(s, packet("VISITORMSG", "session", v.json(), "chatMessage", m), null);
	}

	public synchronized void visitorTyping(String siteId, String visitorId, String content) {
		typing(siteId, visitorId, "VISITEREENTERTEXT", nz(content));
	}

	public synchronized void visitorStopTyping(String siteId, String visitorId) {
		typing(siteId, visitorId, "VISITERESTOPENTER", "");
	}

	private void typing(String siteId, String visitorId, String act, String content) {
		Site s = site(siteId);
		Sess v = session(s, visitorId);
		toSite(s, packet(act, "chatMessage", msg(v.sessionId, v.visitorId, 1, "none", v.visitorId, v.displayName, v.operatorId, content)), null);
	}

	/** The visitor leaves the site (VISITEROFFLINE); leaving again does nothing. */
	public synchronized void visitorLeave(String siteId, String visitorId) {
		Site s = site(siteId);
		Sess v = s.sessions.get(nz(visitorId));
		refuseIf(v == null, "nosession");
		if (v.status != LEAVE) {
			v.status = LEAVE;
			v.lastActive = System.currentTimeMillis();
			toSite(s, packet("VISITEROFFLINE", "session", v.json()), null);
		}
	}

	/** All the operators sent to this visitor, oldest first: "msg <operator name>: <content>" and "invite <operator name>" lines. */
	public synchronized List<String> visitorRead(String siteId, String visitorId) {
		Sess v = site(siteId).sessions.get(nz(visitorId));
		refuseIf(v == null, "nosession");
		return new ArrayList<>(v.outbox);
	}

	private Raw visitorMessage(Sess v, String content) {
		Raw m = msg(v.sessionId, v.visitorId, 1, "none", v.visitorId, v.displayName, v.operatorId.isEmpty() ? v.ownerId : v.operatorId, content);
		v.messages.add(m);
		v.lastActive = System.currentTimeMillis();
		return m;
	}

	// ---- read-only inspection for tests

	/** The operator's status (0 OnLine, 1 Leave, 2 Busy, 3 Hiding, 4 OffLine), or -1 if unknown. */
	public synchronized int operatorStatus(String siteId, String operatorId) {
		Op o = sites.containsKey(siteId) ? sites.get(siteId).ops.get(operatorId) : null;
		return o == null ? -1 : o.status;
	}

	/** The session id of the operator's latest sign-in ("" before any), or null if unknown. */
	public synchronized String operatorSessionId(String siteId, String operatorId) {
		Op o = sites.containsKey(siteId) ? sites.get(siteId).ops.get(operatorId) : null;
		return o == null ? null : o.sessionId;
	}

	/** The id of the operator with this login name, or null. */
	public synchronized String operatorIdByName(String siteId, String name) {
		Op o = sites.containsKey(siteId) ? byName(sites.get(siteId), name) : null;
		return o == null ? null : o.id;
	}

	/** The status of the visitor's session (0 Leave, 1 OnlyVisit, 2 Waiting, 3 Invited, 4 Chatting), or -1 if none. */
	public synchronized int sessionStatus(String siteId, String visitorId) {
		Sess v = sites.containsKey(siteId) ? sites.get(siteId).sessions.get(visitorId) : null;
		return v == null ? -1 : v.status;
	}

	/** The id of the visitor's session, or null. */
	public synchronized String sessionId(String siteId, String visitorId) {
		Sess v = sites.containsKey(siteId) ? sites.get(siteId).sessions.get(visitorId) : null;
		return v == null ? null : v.sessionId;
	}

	/** The site's chat groups: id -> name. */
	public synchronized Map<Integer, String> groups(String siteId) {
		Map<Integer, String> out = new LinkedHashMap<>();
		if (sites.containsKey(siteId))
			sites.get(siteId).groups.values().forEach(g -> out.put(g.id, g.name));
		return out;
	}

	/** The operator ids of a chat group's members. */
	public synchronized List<Integer> groupMembers(String siteId, int groupId) {
		List<Integer> out = new ArrayList<>();
		if (sites.containsKey(siteId))
			members(sites.get(siteId), groupId).forEach(m -> out.add(m.operatorId));
		return out;
	}

	/** The app's requests so far (all but polls), oldest first. */
	public synchronized List<Received> receivedCommands() {
		return new ArrayList<>(received);
	}

	public synchronized Received lastCommand() {
		return received.isEmpty() ? null : received.get(received.size() - 1);
	}

	// ---- helpers

	/** Refuses the request: answered as r "<reason> err". */
	private static void refuseIf(boolean refused, String reason) {
		if (refused)
			throw new Fail(reason);
	}

	private Site site(String id) {
		Site s = sites.get(nz(id));
		refuseIf(s == null, "siteid");
		return s;
	}

	private static Op byName(Site s, String name) {
		for (Op o : s.ops.values())
			if (o.name.equalsIgnoreCase(nz(name).trim()))
				return o;
		return null;
	}

	/** The operator named by operatorid or, when that is empty, by username. */
	private static Op operator(Site s, Req q) {
		return q.get("operatorid").isEmpty() ? byName(s, q.get("username")) : s.ops.get(q.get("operatorid"));
	}

	private static Op signedIn(Site s, Req q) {
		Op o = operator(s, q);
		refuseIf(o == null || o.status == OFFLINE || (!q.get("sessionid").isEmpty() && !q.get("sessionid").equals(o.sessionId)), "not login");
		return o;
	}

	/** The live session whose visitor id or session id is the first of keys that names one. */
	private static Sess session(Site s, String... keys) {
		for (String k : keys) {
			Sess v = s.sessions.get(nz(k));
			for (Sess x : s.sessions.values())
				if (v == null && !nz(k).isEmpty() && x.sessionId.equals(k))
					v = x;
			refuseIf(v != null && v.status == LEAVE, "visitorleave");
			if (v != null)
				return v;
		}
		throw new Fail("nosession");
	}

	static String md5(String s) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)))
				sb.append(String.format("%02x", b));
			return sb.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static String enc(String s) {
		return URLEncoder.encode(nz(s), StandardCharsets.UTF_8);
	}

	private static String nz(String s) {
		return s == null ? "" : s;
	}

	private static long toLong(String s) {
		try {
			return Long.parseLong(nz(s).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
