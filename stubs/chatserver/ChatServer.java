// Stand-in for the site's chat server, which can't be had here: a small working replacement that
// speaks the app's protocol on 127.0.0.1 (sign-in, long poll, operator commands, group and operator
// management, update check) from the data it holds, and plays the visitors' side (/visitor/...).
package chatserver;

import chatserver.Http.Reply;
import chatserver.Http.Req;
import chatserver.Model.Group;
import chatserver.Model.Member;
import chatserver.Model.Msg;
import chatserver.Model.Named;
import chatserver.Model.Note;
import chatserver.Model.Op;
import chatserver.Model.Packet;
import chatserver.Model.Page;
import chatserver.Model.Sess;
import chatserver.Model.Site;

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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static chatserver.Model.CHATTING;
import static chatserver.Model.INVITED;
import static chatserver.Model.LEAVE;
import static chatserver.Model.OFFLINE;
import static chatserver.Model.WAITING;

public class ChatServer {
	/** One request the app sent: sign-in, operator command, group or operator management. */
	public static final class Received {
		public final String path;
		public final String act;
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

	/** A refusal: its message is the reason, answered as r "<reason> err". */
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
	private long tick = System.currentTimeMillis();
	private long seq;
	private int nextGroupId, nextMemberId, nextOperatorId;
	private long pollTimeout = 2000;
	private boolean stopped;
	private HttpServer http;
	private ExecutorService pool;

	/** Loads the data file (system property chatserver.data, else stubs/chatserver/data.properties). */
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
			z.closeEntry();
		}
		apk = bos.toByteArray();
	}

	private static Path dataFile() {
		String prop = System.getProperty("chatserver.data");
		if (prop != null)
			return Paths.get(prop);
		for (String c : new String[] { "stubs/chatserver/data.properties", "../stubs/chatserver/data.properties" })
			if (Files.isRegularFile(Paths.get(c)))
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
		switch (path) {
		case "/mws/operatorlogin.aspx":
			record(q);
			return login(q);
		case "/ws/cometappasynchandler.aspx":
			return poll(q);
		case "/mws/operatorchat.aspx":
			record(q);
			return command(q);
		case "/mws/groupchatmanage.aspx":
			record(q);
			return groups(q);
		case "/mws/operatormanage.aspx":
			record(q);
			return manage(q);
		case "/update.xml":
			return Reply.r("ok", String.valueOf(updateVersion));
		case "/download/dkb.apk":
			return bytes(apk, "application/vnd.android.package-archive");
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

	private static Reply bytes(byte[] b, String type) {
		Reply r = Reply.r("ok", "");
		r.body = b;
		r.type = type;
		return r;
	}

	private static Reply json(Json.Raw body) {
		Reply r = Reply.r("ok", body.s);
		r.type = "application/json; charset=utf-8";
		return r;
	}

	private synchronized void record(Req q) {
		received.add(new Received(q));
	}

	private synchronized Reply file(String name) {
		byte[] b = uploads.get(name);
		if (b == null)
			throw new Fail("file");
		String type = URLConnection.guessContentTypeFromName(name);
		return bytes(b, type == null ? "application/octet-stream" : type);
	}

	// ---- sign-in and poll

	private synchronized Reply login(Req q) {
		Site s = sites.get(q.get("siteid"));
		if (s == null)
			throw new Fail("siteid");
		if (!s.valid)
			throw new Fail("sitevalid");
		if (System.currentTimeMillis() > s.end)
			throw new Fail("expired");
		Op o = byName(s, q.get("username"));
		if (o == null)
			throw new Fail("name");
		if (!md5(q.get("password")).equals(o.digest))
			throw new Fail("pwd");
		long online = s.ops.values().stream().filter(x -> x != o && x.status != OFFLINE).count();
		if (online >= s.maxOnline)
			throw new Fail("maxonlines");
		int status = toInt(q.get("loginstatus"), 0);
		o.status = status >= 0 && status < OFFLINE ? status : 0;
		o.sessionId = q.get("sessionid");
		o.queue.clear();
		List<Object> sessions = new ArrayList<>(), pages = new ArrayList<>(), messages = new ArrayList<>();
		for (Sess v : s.sessions.values()) {
			if (v.status == LEAVE)
				continue;
			sessions.add(v.json());
			v.pages.forEach(x -> pages.add(x.json()));
			v.messages.forEach(x -> messages.add(x.json()));
		}
		push(o, packet("SITEDATA", "sessions", sessions, "operators", operators(s), "sessionMessages", pages, "chatMessages", messages));
		toSite(s, packet("OPERATORLOGIN", "operator", o.json()), o);
		List<Object> departments = new ArrayList<>(), opGroups = new ArrayList<>();
		s.departments.forEach(d -> departments.add(Json.obj("id", d.id, "name", d.name, "permissions", d.permissions, "time", d.time)));
		s.opGroups.forEach(g -> opGroups.add(Json.obj("id", g.id, "name", g.name)));
		Map<String, Object> notifies = new LinkedHashMap<>(), categories = new LinkedHashMap<>();
		for (String owner : new String[] { "0", o.id }) {
			List<Object> n = new ArrayList<>(), c = new ArrayList<>();
			for (Note r : s.replies)
				if (r.owner.equals(owner))
					n.add(Json.obj("groupId", r.category, "title", r.title, "content", r.content));
			for (Named k : s.categories)
				if (k.owner.equals(owner))
					c.add(Json.obj("id", k.id, "name", k.name));
			notifies.put(owner, n);
			categories.put(owner, c);
		}
		return json(Json.obj("operators", operators(s), "departments", departments, "chatGroups", opGroups,
				"notifies", notifies, "replyCategories", categories, "peer", s.peer())).header("oid", o.id);
	}

	private synchronized Reply poll(Req q) throws InterruptedException {
		Site s = sites.get(q.get("siteid"));
		Op o = s == null ? null : operator(s, q);
		long ticks = toLong(q.get("ticks"), 0);
		long deadline = System.currentTimeMillis() + pollTimeout;
		while (true) {
			if (o == null || o.status == OFFLINE)
				return Reply.r("not login", "").header("serverticks", String.valueOf(tick)).header("sessionid", "");
			String sid = q.get("sessionid");
			boolean replaced = !sid.isEmpty() && !sid.equals(o.sessionId);
			List<String> lines = new ArrayList<>();
			for (Packet k : o.queue)
				if (k.tick > ticks && !replaced)
					lines.add(k.line);
			long now = System.currentTimeMillis();
			if (replaced || !lines.isEmpty() || now >= deadline || stopped) {
				if (!replaced)
					o.queue.removeIf(k -> k.tick <= ticks);
				long newest = o.queue.isEmpty() ? tick : o.queue.get(o.queue.size() - 1).tick;
				return Reply.r("ok", String.join("\r\n", lines)).header("serverticks", String.valueOf(newest)).header("sessionid", o.sessionId);
			}
			wait(deadline - now);
		}
	}

	private static String packet(String act, Object... kv) {
		Object[] all = new Object[kv.length + 2];
		all[0] = "act";
		all[1] = act;
		System.arraycopy(kv, 0, all, 2, kv.length);
		return Json.obj(all).s;
	}

	/** Queues a packet for a signed-in operator and wakes the polls. */
	private void push(Op o, String line) {
		if (o.status == OFFLINE)
			return;
		tick = Math.max(System.currentTimeMillis(), tick + 1);
		o.queue.add(new Packet(tick, line));
		notifyAll();
	}

	private void toSite(Site s, String line, Op except) {
		for (Op o : s.ops.values())
			if (o != except)
				push(o, line);
	}

	private static List<Object> operators(Site s) {
		List<Object> out = new ArrayList<>();
		s.ops.values().forEach(o -> out.add(o.json()));
		return out;
	}

	// ---- operator commands (mws/operatorchat.aspx)

	private synchronized Reply command(Req q) {
		Site s = site(q.get("siteid"));
		Op o = signedIn(s, q);
		String act = q.get("act");
		switch (act) {
		case "online":
		case "leave":
		case "busy":
		case "hiding":
			o.status = STATUS_ACTS.indexOf(act);
			toSite(s, packet("OPERATORSTATUS", "operators", List.of(o.json())), null);
			break;
		case "logoff":
			o.status = OFFLINE;
			toSite(s, packet("OPERATORSTATUS", "operators", List.of(o.json())), null);
			toSite(s, packet("OPERATORLOGOFF", "operator", o.json()), null);
			notifyAll();
			break;
		case "operatoraccept":
		case "operatordirectchat":
			beginChat(s, o, session(s, q.get("visitorid"), q.get("chatsessionid"), q.get("content")));
			break;
		case "operatorsendmsg":
		case "operatorsendinsidermsg":
			sendToVisitor(s, o, session(s, q.get("chatsessionid"), q.get("visitorid")), q);
			break;
		case "sendgroupmsg":
			sendToGroup(s, o, q);
			break;
		case "operatorendchat":
		case "operatorendinsiderchat":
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
		if (v.status == CHATTING && !v.operatorId.equals(o.id))
			throw new Fail("chatting");
		v.status = CHATTING;
		v.operatorId = o.id;
		v.ownerId = o.id;
		v.operatorIds = "#" + o.id + "#";
		v.lastActive = System.currentTimeMillis();
		Msg m = msg(v.sessionId, v.visitorId, 3, "none", o.id, o.name, v.operatorIds, "对话开始");
		v.messages.add(m);
		toSite(s, packet("CHATBEGIN", "session", v.json(), "chatMessages", List.of(m.json())), null);
	}

	private void sendToVisitor(Site s, Op o, Sess v, Req q) {
		String to = v.operatorIds.isEmpty() ? "#" + o.id + "#" : v.operatorIds;
		Msg m = msg(v.sessionId, v.visitorId, 2, "osend", o.id, o.name, to, attach(q, q.get("content")));
		v.messages.add(m);
		v.outbox.add("msg " + o.name + ": " + m.content.replaceAll("[\r\n]+", " "));
		v.lastActive = m.time;
		String line = packet("UPDATECHATINFO", "chatMessages", List.of(m.json()), "sessions", List.of(v.json()));
		for (Op other : s.ops.values())
			if (other != o && v.operatorIds.contains("#" + other.id + "#"))
				push(other, line);
	}

	private void sendToGroup(Site s, Op o, Req q) {
		Group g = group(s, q.get("chatsessionid"));
		Member me = member(s, g.id, Integer.parseInt(o.id));
		if (me == null)
			throw new Fail("notmember");
		String name = me.name.isEmpty() ? o.name : me.name;
		Msg m = msg(String.valueOf(g.id), g.id + "|" + o.id, 2, "osend", o.id, name, name + "|" + o.id, attach(q, q.get("content")));
		String line = packet("GROUPCHATMSG", "chatMessage", m.json());
		for (Member x : members(s, g.id)) {
			Op t = s.ops.get(String.valueOf(x.operatorId));
			if (t != null && t != o)
				push(t, line);
		}
	}

	private void endChat(Site s, Sess v) {
		v.status = Model.ONLY_VISIT;
		v.operatorId = "";
		v.ownerId = "";
		v.operatorIds = "";
		v.lastActive = System.currentTimeMillis();
		toSite(s, packet("VISITERENDCHAT", "sessions", List.of(v.json())), null);
		toSite(s, packet("UPDATEVISITORS", "session", v.json()), null);
	}

	private void invite(Site s, Op o, Sess v) {
		if (v.status == CHATTING)
			throw new Fail("chatting");
		v.status = INVITED;
		v.ownerId = o.id;
		v.lastActive = System.currentTimeMillis();
		v.outbox.add("invite " + o.name);
		toSite(s, packet("UPDATEVISITORS", "session", v.json()), null);
	}

	/** Stores the request's file parts and puts "files/<name>" in place of their "{%fN%}" placeholders. */
	private String attach(Req q, String content) {
		for (Map.Entry<String, String> f : q.fileNames.entrySet()) {
			String base = f.getValue().substring(Math.max(f.getValue().lastIndexOf('/'), f.getValue().lastIndexOf('\\')) + 1);
			String name = (++seq) + "_" + base.replaceAll("[^\\w.\\-]", "_");
			uploads.put(name, q.files.get(f.getKey()));
			content = content.replace("{%" + f.getKey() + "%}", "files/" + name);
		}
		return content;
	}

	private Msg msg(String sessionId, String visitorId, int type, String act, String senderId, String senderName, String receiverId, String content) {
		Msg m = new Msg();
		m.id = String.valueOf(++seq);
		m.sessionId = sessionId;
		m.visitorId = visitorId;
		m.infoType = type;
		m.act = act;
		m.senderId = senderId;
		m.senderName = senderName;
		m.receiverId = receiverId;
		m.content = content;
		return m;
	}

	// ---- group chats (mws/groupchatmanage.aspx)

	private synchronized Reply groups(Req q) {
		Site s = site(q.get("siteid"));
		Op o = signedIn(s, q);
		int oid = Integer.parseInt(o.id);
		String act = q.get("act");
		if (act.equals("load")) {
			List<Object> categories = new ArrayList<>(), groupMembers = new ArrayList<>();
			for (Group g : s.groups.values()) {
				if (member(s, g.id, oid) == null)
					continue;
				categories.add(g.json());
				members(s, g.id).forEach(m -> groupMembers.add(m.json()));
			}
			return json(Json.obj("categories", categories, "groupMembers", groupMembers));
		}
		if (act.equals("addgroup")) {
			Group g = new Group();
			g.name = Http.decode(q.get("gname")).trim();
			g.description = Http.decode(q.get("gremark")).trim();
			if (g.name.isEmpty())
				throw new Fail("gname");
			g.id = ++nextGroupId;
			g.ownerId = oid;
			g.roleId = 1;
			s.groups.put(g.id, g);
			addMember(s, g.id, oid, 1);
			notice(s, g, o, "ocreategroup", g.id + "," + enc(g.name) + "," + enc(g.description) + "," + g.roleId + "#" + o.id + "," + enc(o.name));
			return Reply.r("ok", String.valueOf(g.id));
		}
		Group g = group(s, act.equals("invitejoin") ? q.get("groupid") : q.get("gid"));
		if (member(s, g.id, oid) == null)
			throw new Fail("notmember");
		switch (act) {
		case "invitejoin":
			List<String> pairs = new ArrayList<>(), names = new ArrayList<>();
			for (String id : q.get("joinoid").split("\\|")) {
				Op j = s.ops.get(id.trim());
				if (j == null || member(s, g.id, Integer.parseInt(j.id)) != null)
					continue;
				addMember(s, g.id, Integer.parseInt(j.id), 2);
				pairs.add(j.id + ",2");
				names.add(enc(j.name));
			}
			if (pairs.isEmpty())
				throw new Fail("joinoid");
			notice(s, g, o, "oinvitejoingroup", String.join("|", pairs) + "#" + String.join("|", names));
			break;
		case "editgroup":
			String name = Http.decode(q.get("gname")).trim();
			if (name.isEmpty())
				throw new Fail("gname");
			g.name = name;
			g.description = Http.decode(q.get("gremark")).trim();
			notice(s, g, o, "oeditgroup", g.id + "," + enc(g.name) + "," + enc(g.description));
			break;
		case "dissolvegroup":
			if (g.ownerId != oid)
				throw new Fail("not owner");
			notice(s, g, o, "odissolvegroup", g.id + "," + enc(g.name) + "," + enc(o.name));
			s.members.removeAll(members(s, g.id));
			s.groups.remove(g.id);
			break;
		case "removefromgroup":
			Member m = null;
			for (Member x : members(s, g.id))
				if (String.valueOf(x.id).equals(q.get("gmid").trim()))
					m = x;
			if (m == null)
				throw new Fail("gmid");
			if (m.operatorId == g.ownerId || (g.ownerId != oid && m.operatorId != oid))
				throw new Fail("not owner");
			Op mo = s.ops.get(String.valueOf(m.operatorId));
			String mname = !m.name.isEmpty() ? m.name : mo != null ? mo.name : Http.decode(q.get("gmname"));
			notice(s, g, o, "oremovefromgroup", g.id + "," + m.operatorId + "," + enc(mname) + ",x");
			s.members.remove(m);
			break;
		default:
			throw new Fail("act");
		}
		return Reply.r("ok", "");
	}

	/** A management systemmsg (GROUPCHATMSG) to the group's current members. */
	private void notice(Site s, Group g, Op o, String act, String content) {
		Msg m = msg(String.valueOf(g.id), g.id + "|" + o.id, 3, act, o.id, o.name, o.name + "|" + o.id, content);
		String line = packet("GROUPCHATMSG", "chatMessage", m.json());
		for (Member x : members(s, g.id)) {
			Op t = s.ops.get(String.valueOf(x.operatorId));
			if (t != null)
				push(t, line);
		}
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
		for (Member m : s.members)
			if (m.groupId == groupId && m.operatorId == operatorId)
				return m;
		return null;
	}

	private static Group group(Site s, String id) {
		Group g = s.groups.get(toInt(id, -1));
		if (g == null)
			throw new Fail("groupid");
		return g;
	}

	// ---- operators (mws/operatormanage.aspx)

	private synchronized Reply manage(Req q) {
		Site s = site(q.get("siteid"));
		Op actor = signedIn(s, q);
		if (!q.get("act").equals("newoperator"))
			throw new Fail("act");
		String name = q.get("operatorname").trim(), cname = q.get("operatorcname").trim(), pwd = q.get("password").trim().toLowerCase();
		if (name.isEmpty())
			throw new Fail("operatorname");
		if (byName(s, name) != null)
			throw new Fail("name exist");
		if (!pwd.matches("[0-9a-f]{32}"))
			throw new Fail("password");
		Op n = new Op();
		n.id = String.valueOf(++nextOperatorId);
		n.name = name;
		n.title = cname.isEmpty() ? name : cname;
		n.digest = pwd;
		n.departmentId = n.groupId = toInt(q.get("departmentid"), 0);
		n.roleId = n.roles = q.get("roleid").trim();
		for (Named d : s.departments)
			if (String.valueOf(d.id).equals(n.roleId))
				n.permissions = d.permissions;
		s.ops.put(n.id, n);
		n.visibleIds = String.join("|", s.ops.keySet());
		String groupName = "";
		for (Named g : s.opGroups)
			if (g.id == n.groupId)
				groupName = g.name;
		String now = String.valueOf(System.currentTimeMillis());
		String csv = String.join(",", n.id, enc(name), enc(cname), enc(q.get("emailaddress")), enc(q.get("mobilephone")), enc(q.get("qq")),
				String.valueOf(n.status), enc(n.roleId), enc(q.get("sex")), enc(q.get("birthday")), String.valueOf(n.departmentId),
				String.valueOf(toInt(q.get("telephone"), 0)), String.valueOf(toInt(q.get("msn"), 0)), enc(q.get("remark")), now, actor.id,
				String.valueOf(toLong(q.get("permissionvalue"), 0)), pwd, now, String.valueOf(toInt(q.get("permissiontype"), 0)),
				String.valueOf(n.groupId), enc(groupName));
		return Reply.r("ok", csv);
	}

	// ---- the visitors' side (what a website's chat widget does)

	private Reply visitor(String act, Req q) {
		String site = q.get("siteid"), vid = q.get("visitorid");
		switch (act) {
		case "enter":
			return Reply.r("ok", visitorEnter(site, vid, q.get("url"), q.get("title"), q.get("referrer"), q.get("keyword"), q.get("region"), q.get("name")));
		case "chat":
			visitorRequestChat(site, vid, q.get("content"));
			break;
		case "send":
			visitorSend(site, vid, q.get("content"));
			break;
		case "typing":
			visitorTyping(site, vid, q.get("content"));
			break;
		case "stoptyping":
			visitorStopTyping(site, vid);
			break;
		case "leave":
			visitorLeave(site, vid);
			break;
		case "read":
			return Reply.r("ok", String.join("\n", visitorRead(site, vid)));
		default:
			throw new Fail("act");
		}
		return Reply.r("ok", "");
	}

	/** The visitor opens a page: NEWSESSION the first time (or after leaving), NEWTRACK later. Returns the session id. */
	public synchronized String visitorEnter(String siteId, String visitorId, String url, String title, String referrer, String keyword, String region, String name) {
		Site s = site(siteId);
		if (visitorId == null || visitorId.isEmpty())
			throw new Fail("visitorid");
		long now = System.currentTimeMillis();
		Sess v = s.sessions.get(visitorId);
		boolean fresh = v == null || v.status == LEAVE;
		if (fresh) {
			Sess old = v;
			v = new Sess();
			v.sessionId = "S" + (++seq);
			v.visitorId = visitorId;
			v.returnCount = old == null ? 0 : old.returnCount + 1;
			v.visitorName = nz(name);
			v.displayName = nz(name).isEmpty() ? visitorId : name;
			v.region = nz(region);
			v.keyword = nz(keyword);
			v.referrer = nz(referrer);
			v.visitTime = now;
			s.sessions.put(visitorId, v);
		}
		v.title = nz(title);
		v.visitUrl = nz(url);
		v.lastActive = now;
		Page p = new Page();
		p.sessionId = v.sessionId;
		p.visitorId = visitorId;
		p.text = v.title;
		p.url = v.visitUrl;
		p.time = now;
		v.pages.add(p);
		toSite(s, packet(fresh ? "NEWSESSION" : "NEWTRACK", "session", v.json(), "sessionMessages", List.of(p.json())), null);
		return v.sessionId;
	}

	/** The visitor asks for a chat (CHATREQUEST), offered to the first online operator; firstMessage may be empty. */
	public synchronized void visitorRequestChat(String siteId, String visitorId, String firstMessage) {
		Site s = site(siteId);
		Sess v = session(s, visitorId);
		if (v.status == CHATTING)
			throw new Fail("chatting");
		Op owner = null;
		for (Op o : s.ops.values())
			if (o.status == 0 && owner == null)
				owner = o;
		v.status = WAITING;
		v.ownerId = owner == null ? "" : owner.id;
		v.operatorId = "";
		v.operatorIds = "";
		v.lastActive = System.currentTimeMillis();
		List<Object> first = new ArrayList<>();
		if (firstMessage != null && !firstMessage.isEmpty())
			first.add(visitorMessage(v, firstMessage).json());
		toSite(s, packet("CHATREQUEST", "session", v.json(), "chatMessages", first), null);
	}

	/** A message from the visitor in its chat (VISITORMSG); the chat must be waiting or going on. */
	public synchronized void visitorSend(String siteId, String visitorId, String content) {
		Site s = site(siteId);
		Sess v = session(s, visitorId);
		if (v.status != WAITING && v.status != CHATTING)
			throw new Fail("notchat");
		Msg m = visitorMessage(v, nz(content));
		toSite(s, packet("VISITORMSG", "session", v.json(), "chatMessage", m.json()), null);
	}

	public synchronized void visitorTyping(String siteId, String visitorId, String content) {
		Site s = site(siteId);
		Sess v = session(s, visitorId);
		Msg m = msg(v.sessionId, v.visitorId, 1, "none", v.visitorId, v.displayName, v.operatorId, nz(content));
		toSite(s, packet("VISITEREENTERTEXT", "chatMessage", m.json()), null);
	}

	public synchronized void visitorStopTyping(String siteId, String visitorId) {
		Site s = site(siteId);
		Sess v = session(s, visitorId);
		Msg m = msg(v.sessionId, v.visitorId, 1, "none", v.visitorId, v.displayName, v.operatorId, "");
		toSite(s, packet("VISITERESTOPENTER", "chatMessage", m.json()), null);
	}

	/** The visitor leaves the site (VISITEROFFLINE); leaving twice does nothing more. */
	public synchronized void visitorLeave(String siteId, String visitorId) {
		Site s = site(siteId);
		Sess v = s.sessions.get(nz(visitorId));
		if (v == null)
			throw new Fail("nosession");
		if (v.status == LEAVE)
			return;
		v.status = LEAVE;
		v.lastActive = System.currentTimeMillis();
		toSite(s, packet("VISITEROFFLINE", "session", v.json()), null);
	}

	/** All the operators sent to this visitor, oldest first: "msg <operator name>: <content>", "invite <operator name>". */
	public synchronized List<String> visitorRead(String siteId, String visitorId) {
		Sess v = site(siteId).sessions.get(nz(visitorId));
		if (v == null)
			throw new Fail("nosession");
		return new ArrayList<>(v.outbox);
	}

	private Msg visitorMessage(Sess v, String content) {
		Msg m = msg(v.sessionId, v.visitorId, 1, "none", v.visitorId, v.displayName, v.operatorId.isEmpty() ? v.ownerId : v.operatorId, content);
		v.messages.add(m);
		v.lastActive = m.time;
		return m;
	}

	// ---- read-only inspection for tests

	/** The operator's status (0 OnLine .. 4 OffLine), or -1 if unknown. */
	public synchronized int operatorStatus(String siteId, String operatorId) {
		Site s = sites.get(siteId);
		Op o = s == null ? null : s.ops.get(operatorId);
		return o == null ? -1 : o.status;
	}

	/** The operator's current sign-in session id, or null if unknown. */
	public synchronized String operatorSessionId(String siteId, String operatorId) {
		Site s = sites.get(siteId);
		Op o = s == null ? null : s.ops.get(operatorId);
		return o == null ? null : o.sessionId;
	}

	/** The id of the operator with this login name in the site, or null. */
	public synchronized String operatorIdByName(String siteId, String name) {
		Site s = sites.get(siteId);
		Op o = s == null ? null : byName(s, name);
		return o == null ? null : o.id;
	}

	/** The status of the visitor's session (0 Leave .. 5 Shifting), or -1 if none. */
	public synchronized int sessionStatus(String siteId, String visitorId) {
		Site s = sites.get(siteId);
		Sess v = s == null ? null : s.sessions.get(visitorId);
		return v == null ? -1 : v.status;
	}

	/** The id of the visitor's current session, or null. */
	public synchronized String sessionId(String siteId, String visitorId) {
		Site s = sites.get(siteId);
		Sess v = s == null ? null : s.sessions.get(visitorId);
		return v == null ? null : v.sessionId;
	}

	/** The site's chat groups: id -> name. */
	public synchronized Map<Integer, String> groups(String siteId) {
		Map<Integer, String> out = new LinkedHashMap<>();
		Site s = sites.get(siteId);
		if (s != null)
			s.groups.values().forEach(g -> out.put(g.id, g.name));
		return out;
	}

	/** The operator ids of a chat group's members. */
	public synchronized List<Integer> groupMembers(String siteId, int groupId) {
		List<Integer> out = new ArrayList<>();
		Site s = sites.get(siteId);
		if (s != null)
			members(s, groupId).forEach(m -> out.add(m.operatorId));
		return out;
	}

	public synchronized List<Received> receivedCommands() {
		return new ArrayList<>(received);
	}

	public synchronized Received lastCommand() {
		return received.isEmpty() ? null : received.get(received.size() - 1);
	}

	// ---- helpers

	private Site site(String id) {
		Site s = sites.get(nz(id));
		if (s == null)
			throw new Fail("siteid");
		return s;
	}

	private static Op byName(Site s, String name) {
		for (Op o : s.ops.values())
			if (o.name.equalsIgnoreCase(nz(name).trim()))
				return o;
		return null;
	}

	/** The operator named by operatorid (or, when that is empty, by username). */
	private static Op operator(Site s, Req q) {
		return q.get("operatorid").isEmpty() ? byName(s, q.get("username")) : s.ops.get(q.get("operatorid"));
	}

	private static Op signedIn(Site s, Req q) {
		Op o = operator(s, q);
		if (o == null || o.status == OFFLINE || (!q.get("sessionid").isEmpty() && !q.get("sessionid").equals(o.sessionId)))
			throw new Fail("not login");
		return o;
	}

	/** The session whose visitor id or session id is the first of keys that matches one. */
	private static Sess session(Site s, String... keys) {
		for (String k : keys) {
			if (k == null || k.isEmpty())
				continue;
			Sess v = s.sessions.get(k);
			for (Sess x : s.sessions.values())
				if (v == null && x.sessionId.equals(k))
					v = x;
			if (v != null) {
				if (v.status == LEAVE)
					throw new Fail("visitorleave");
				return v;
			}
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

	private static int toInt(String s, int def) {
		try {
			return Integer.parseInt(nz(s).trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	private static long toLong(String s, long def) {
		try {
			return Long.parseLong(nz(s).trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}
}
