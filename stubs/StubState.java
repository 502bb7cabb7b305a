// Stand-in state: the in-memory data of the app's main HTTP server (stubs.MainServer), seeded from
// stubs/seed.txt: users, organisations and their members, groups and circles, address books, feeds,
// letters, calendar items, notices, apps and their relations, service links, IM messages, system-config
// values, and what a phone or mailbox would have received (verification codes, new passwords).
// All access goes through this object's monitor.
package stubs;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Builds its data once through seeded(), which reads seed.txt from the classpath or, failing that,
 * from the file named by the stubs.seed property, and then parses it line by line. Each line is
 * split on '|', padded to 14 trimmed fields, and handled by the keyword in its first field. An org
 * line must come before its member lines, and a group line before its gmember lines, because those
 * look up the entries made earlier. Version counters start at 1 and go up by one on each bump. A
 * verification code goes to both codes and issued, and its text is added to outbox.
 */
public class StubState {

	static class User {
		String id, code, pwd, realname, nick, mobile, mail, sex, kouhao, photo, defOrg, nsrsbh, deviceId;
	}

	static class Org {
		String id, name, jc, code, flag, openScope, pic, site, intro;
	}

	static class Group {
		String id, org, type, name, creator, intro, slogan, photo, created;
		List<String> labels = new ArrayList<String>();
		/** user id -> {state, role}; state 2 = member, 1 applied, 3 refused; role 3 creator, 2 manager, 1 member */
		Map<String, String[]> members = new LinkedHashMap<String, String[]>();
	}

	static class Contact {
		String id, owner, userId, username, mobile, mail;
	}

	static class App {
		String id, name, remark, type, typeId, groupUrl, personalUrl, forwardUrl, photo;
	}

	static class Rel {
		String id, appId, istj, orgType, targetType, targetId, xuhao;
	}

	static class Link {
		String id, org, name, intro, type, scope, manager, autoReply, addTime;
		List<String> staff = new ArrayList<String>();
		/** user ids that started a session on this link */
		Set<String> sessions = new LinkedHashSet<String>();
	}

	static class Notice {
		String id, org, type, state, title, content, user, addtime;
	}

	static class Calendar {
		String id, user, org, group, applyId, applyDetailId, applyName, applyOperate, state, happenTime, forwardUrl, addtime;
	}

	static class Feed {
		String id, org, user, content, pic, addtime, transmitId;
		Set<String> likes = new LinkedHashSet<String>();
		/** {user id, content, time} */
		List<String[]> comments = new ArrayList<String[]>();
		/** ids of the feeds that forward this one */
		List<String> forwards = new ArrayList<String>();
	}

	static class ImMsg {
		String id, content, url, time, sender, receiveType, receiveCode, org, mtype, appId, appDetail;
		Set<String> unread = new LinkedHashSet<String>();
	}

	static class Letter {
		String id, session, sender, receiver, content, time;
		boolean read;
	}

	final Map<String, String> config = new LinkedHashMap<String, String>();
	final Map<String, User> users = new LinkedHashMap<String, User>();
	final Map<String, Org> orgs = new LinkedHashMap<String, Org>();
	/** org id -> (user id -> user type) */
	final Map<String, Map<String, String>> orgMembers = new LinkedHashMap<String, Map<String, String>>();
	/** org id -> user ids waiting for approval */
	final Map<String, Set<String>> orgApplicants = new HashMap<String, Set<String>>();
	final Map<String, String[]> nsr = new HashMap<String, String[]>();
	final Map<String, Group> groups = new LinkedHashMap<String, Group>();
	final Map<String, Contact> contacts = new LinkedHashMap<String, Contact>();
	final Map<String, App> apps = new LinkedHashMap<String, App>();
	final List<Rel> rels = new ArrayList<Rel>();
	final Map<String, Link> links = new LinkedHashMap<String, Link>();
	final List<Notice> notices = new ArrayList<Notice>();
	final List<Calendar> calendars = new ArrayList<Calendar>();
	final Map<String, Feed> feeds = new LinkedHashMap<String, Feed>();
	final List<ImMsg> imMsgs = new ArrayList<ImMsg>();
	final List<Letter> letters = new ArrayList<Letter>();
	/** version keys "group_user:<user>", "user_txl:<user>", "org_txl:<org>" */
	final Map<String, Integer> versions = new HashMap<String, Integer>();
	/** credit (token) -> user id */
	final Map<String, String> credits = new HashMap<String, String>();
	/** phone or mail -> code issued and not yet used */
	final Map<String, String> codes = new HashMap<String, String>();
	/** phone or mail -> last code issued (kept after use) */
	private final Map<String, String> issued = new HashMap<String, String>();
	/** phone or mail -> every text sent to it, oldest first */
	final Map<String, List<String>> outbox = new HashMap<String, List<String>>();
	/** stored uploads: name -> bytes */
	final Map<String, byte[]> files = new HashMap<String, byte[]>();
	final List<Map<String, String>> mobileStats = new ArrayList<Map<String, String>>();
	final List<String> logs = new ArrayList<String>();
	private int seq = 5000;
	private final Random random = new Random();

	// ---- the API other stand-ins and tests use ----

	/** User ids that are members of the group/circle/organisation/link with that id (or the person themselves). */
	public synchronized Set<String> members(String targetId) {
		Set<String> set = new LinkedHashSet<String>();
		if (targetId == null) {
			return set;
		}
		Group g = groups.get(targetId);
		Link l = links.get(targetId);
		if (g != null) {
			for (Map.Entry<String, String[]> e : g.members.entrySet()) {
				if ("2".equals(e.getValue()[0])) {
					set.add(e.getKey());
				}
			}
		} else if (l != null) {
			set.addAll(l.staff);
			set.addAll(l.sessions);
		} else if (orgs.containsKey(targetId)) {
			set.addAll(orgMembers.get(targetId).keySet());
		} else if (users.containsKey(targetId)) {
			set.add(targetId);
		}
		return set;
	}

	/** The last verification code issued to that phone or mail (what it would have received), or null. */
	public synchronized String lastCode(String phoneOrMail) {
		return issued.get(phoneOrMail);
	}

	/** The last text sent to that phone or mail (a code or a new password), or null. */
	public synchronized String lastText(String phoneOrMail) {
		List<String> l = outbox.get(phoneOrMail);
		return l == null || l.isEmpty() ? null : l.get(l.size() - 1);
	}

	/** A system message to a user, as the server's back office would send (shown by the app's notice screen). */
	public synchronized void systemMessage(String userId, String content) {
		ImMsg m = newMsg("SYSTEM", "0", userId, content);
		m.unread.add(userId);
	}

	/**
	 * Publishes a release, as the server's back office would: the version getNewBbh reports from now on, and its
	 * package (a small file written here that stands in for the APK) served at /uploads/WEIQUNAndroid.apk.
	 * Returns the version it replaces.
	 */
	public synchronized String publishRelease(String bbh) throws IOException {
		File apk = File.createTempFile("WEIQUNAndroid-" + bbh + "-", ".apk");
		apk.deleteOnExit();
		Files.write(apk.toPath(), ("纳税服务平台 Android 安装包 " + bbh).getBytes(StandardCharsets.UTF_8));
		String old = cfg("bbh");
		config.put("bbh", bbh);
		config.put("apk", apk.getPath());
		return old;
	}

	/** A new user (password 123456, no mobile or mail) in that organisation with that user type (1 staff, 2 taxpayer); its id, which also logs in. */
	public synchronized String newUser(String orgId, String userType) {
		User u = new User();
		u.id = nextId();
		u.code = "user" + u.id;
		u.pwd = md5("123456");
		u.realname = "用户" + u.id;
		u.nick = u.realname;
		u.mobile = u.mail = u.sex = u.kouhao = u.photo = u.nsrsbh = "";
		u.defOrg = orgId;
		users.put(u.id, u);
		orgMembers.get(orgId).put(u.id, userType);
		bump("org_txl:" + orgId);
		return u.id;
	}

	// ---- helpers for the routes ----

	synchronized String nextId() {
		return String.valueOf(++seq);
	}

	String newCode() {
		return String.format("%06d", random.nextInt(1000000));
	}

	/** Issues a verification code to a phone or mail and "sends" it there. */
	String issueCode(String to, String text) {
		String c = newCode();
		codes.put(to, c);
		issued.put(to, c);
		send(to, text + c);
		return c;
	}

	void send(String to, String text) {
		outbox.computeIfAbsent(to, k -> new ArrayList<String>()).add(text);
	}

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	static String md5(String s) {
		try {
			StringBuilder b = new StringBuilder();
			for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
				b.append(String.format("%02x", x & 0xff));
			}
			return b.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	String cfg(String key) {
		String v = config.get(key);
		return v == null ? "" : v;
	}

	/** A user by id, login code, mobile or mail. */
	User findUser(String name) {
		if (name == null || name.isEmpty()) {
			return null;
		}
		if (users.containsKey(name)) {
			return users.get(name);
		}
		for (User u : users.values()) {
			if (name.equals(u.code) || name.equals(u.mobile) || name.equalsIgnoreCase(u.mail == null ? "" : u.mail)) {
				return u;
			}
		}
		return null;
	}

	String userType(String userId, String orgId) {
		Map<String, String> m = orgMembers.get(orgId);
		return m == null ? null : m.get(userId);
	}

	String version(String key) {
		return String.valueOf(versions.getOrDefault(key, 1));
	}

	void bump(String key) {
		versions.put(key, versions.getOrDefault(key, 1) + 1);
	}

	/** A group's membership changed: every member's group list and the group's address book change. */
	void bumpGroup(Group g, String... also) {
		for (String u : g.members.keySet()) {
			bump("group_user:" + u);
		}
		for (String u : also) {
			bump("group_user:" + u);
		}
	}

	ImMsg newMsg(String sender, String receiveType, String receiveCode, String content) {
		ImMsg m = new ImMsg();
		m.id = nextId();
		m.sender = sender;
		m.receiveType = receiveType;
		m.receiveCode = receiveCode;
		m.content = content;
		m.time = now();
		m.mtype = "SIMPLE";
		imMsgs.add(m);
		return m;
	}

	String issueCredit(String userId) {
		String c = md5(userId + ":" + System.nanoTime() + ":" + random.nextLong());
		credits.put(c, userId);
		return c;
	}

	// ---- seed ----

	static StubState seeded() throws IOException {
		StubState s = new StubState();
		InputStream in = StubState.class.getResourceAsStream("seed.txt");
		if (in == null) {
			in = new FileInputStream(new File(System.getProperty("stubs.seed", "stubs/seed.txt")));
		}
		try {
			s.seed(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		} finally {
			in.close();
		}
		return s;
	}

	private void seed(String text) {
		for (String line : text.split("\r?\n")) {
			if (line.trim().isEmpty() || line.startsWith("#")) {
				continue;
			}
			String[] f = Arrays.copyOf(line.split("\\|", -1), 14);
			for (int i = 0; i < f.length; i++) {
				f[i] = f[i] == null ? "" : f[i].trim();
			}
			switch (f[0]) {
			case "config":
				config.put(f[1], f[2]);
				break;
			case "org": {
				Org o = new Org();
				o.id = f[1]; o.name = f[2]; o.jc = f[3]; o.code = f[4]; o.flag = f[5]; o.openScope = f[6];
				o.pic = f[7]; o.site = f[8]; o.intro = f[9];
				orgs.put(o.id, o);
				orgMembers.put(o.id, new LinkedHashMap<String, String>());
				break;
			}
			case "user": {
				User u = new User();
				u.id = f[1]; u.code = f[2]; u.pwd = md5(f[3]); u.realname = f[4]; u.nick = f[4]; u.mobile = f[5];
				u.mail = f[6]; u.sex = f[7]; u.defOrg = f[8]; u.nsrsbh = f[9]; u.kouhao = ""; u.photo = "";
				users.put(u.id, u);
				break;
			}
			case "member":
				orgMembers.get(f[1]).put(f[2], f[3]);
				break;
			case "nsr":
				nsr.put(f[1], new String[] { f[2], f[3], f[4], f[5], f[6] });
				break;
			case "group": {
				Group g = new Group();
				g.id = f[1]; g.org = f[2]; g.type = f[3]; g.name = f[4]; g.creator = f[5]; g.intro = f[6]; g.slogan = f[7];
				g.photo = ""; g.created = now();
				for (String l : f[8].split(",")) {
					if (!l.trim().isEmpty()) {
						g.labels.add(l.trim());
					}
				}
				groups.put(g.id, g);
				break;
			}
			case "gmember":
				groups.get(f[1]).members.put(f[2], new String[] { "2", f[3] });
				break;
			case "contact": {
				Contact c = new Contact();
				c.id = f[1]; c.owner = f[2]; c.userId = f[3]; c.username = f[4]; c.mobile = f[5]; c.mail = f[6];
				contacts.put(c.id, c);
				break;
			}
			case "app": {
				App a = new App();
				a.id = f[1]; a.name = f[2]; a.remark = f[3]; a.type = f[4]; a.typeId = f[5]; a.groupUrl = f[6];
				a.personalUrl = f[7]; a.forwardUrl = f[8]; a.photo = f[9];
				apps.put(a.id, a);
				break;
			}
			case "rel": {
				Rel r = new Rel();
				r.id = f[1]; r.appId = f[2]; r.istj = f[3]; r.orgType = f[4]; r.targetType = f[5]; r.targetId = f[6]; r.xuhao = f[7];
				rels.add(r);
				break;
			}
			case "link": {
				Link l = new Link();
				l.id = f[1]; l.org = f[2]; l.name = f[3]; l.intro = f[4]; l.type = f[5]; l.scope = f[6]; l.manager = f[7];
				l.staff.addAll(Arrays.asList(f[8].split(",")));
				l.autoReply = f[9];
				l.addTime = now();
				links.put(l.id, l);
				break;
			}
			case "notice": {
				Notice n = new Notice();
				n.id = f[1]; n.org = f[2]; n.type = f[3]; n.state = f[4]; n.title = f[5]; n.content = f[6]; n.user = f[7]; n.addtime = f[8];
				notices.add(n);
				break;
			}
			case "calendar": {
				Calendar c = new Calendar();
				c.id = f[1]; c.user = f[2]; c.org = f[3]; c.group = f[4]; c.applyId = f[5]; c.applyDetailId = f[6];
				c.applyName = f[7]; c.applyOperate = f[8]; c.state = f[9]; c.happenTime = f[10]; c.forwardUrl = f[11];
				c.addtime = f[10];
				calendars.add(c);
				break;
			}
			case "feed": {
				Feed d = new Feed();
				d.id = f[1]; d.org = f[2]; d.user = f[3]; d.content = f[4]; d.pic = f[5]; d.addtime = f[6];
				feeds.put(d.id, d);
				break;
			}
			case "sysmsg": {
				ImMsg m = newMsg("SYSTEM", "0", f[1], f[2]);
				m.time = f[3];
				m.unread.add(f[1]);
				break;
			}
			default:
				throw new IllegalArgumentException("unknown seed line: " + line);
			}
		}
	}
}
