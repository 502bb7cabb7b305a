// Stand-in for the app's main HTTP server: what each path does (the APPUrl paths, the upload servlets, the
// /uploads pages and the web site's /cms/wapindex and /topic/list pages), working on StubState. Replies are
// shaped for the app's own readers: UParam (RegFromXml, LoadAppService, UserInfoActivity), the pull parsers
// (UserService, GetAllOrgFromXML, GroupListService, GroupService, AppService, ...), and plain "code,value" text.
package stubs;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import stubs.MainServer.Html;
import stubs.MainServer.Reply;
import stubs.MainServer.Req;
import stubs.MainServer.Xml;
import stubs.StubState.App;
import stubs.StubState.Calendar;
import stubs.StubState.Contact;
import stubs.StubState.Feed;
import stubs.StubState.Group;
import stubs.StubState.ImMsg;
import stubs.StubState.Letter;
import stubs.StubState.Link;
import stubs.StubState.Notice;
import stubs.StubState.Org;
import stubs.StubState.Rel;
import stubs.StubState.User;

class Routes {

	interface Route {
		Reply run(Req r) throws Exception;
	}

	/** Group types that are groups; "4" is a circle. */
	static final String GROUP_TYPES = "1,2,3,5,6";

	private final StubState s;
	private final Map<String, Route> table = new HashMap<String, Route>();

	Routes(StubState s) {
		this.s = s;
		// account
		table.put("/login/loginCheck", this::login);
		table.put("/login/getRegisterCode", this::registerCode);
		table.put("/login/saveRegisterInfo", this::register);
		table.put("/login/getCode", this::getCode);
		table.put("/login/findPassword", this::findPassword);
		table.put("/login/updPassword", this::updPassword);
		table.put("/login/save_defaultOrg", this::defaultOrg);
		table.put("/login/getCredit", r -> user(r.get("user_id")) == null ? Reply.text("0001,用户不存在")
				: Reply.text("0000," + s.issueCredit(r.get("user_id"))));
		table.put("/user/upd_userInfo", this::updUserInfo);
		table.put("/servlet/FileUploadServlet", this::userPhoto);
		table.put("/user/qryUser", this::qryUser);
		table.put("/user/qryNsr", this::qryNsr);
		table.put("/user/getRealNameAndPhoto", this::realNameAndPhoto);
		table.put("/user/getSessionInfo", this::sessionInfo);
		// system
		table.put("/sysconfig/getNewBbh", this::checkVersion);
		table.put("/sysconfig/qrySysconfig", this::sysconfig);
		table.put("/sysconfig/saveMobileStat", r -> {
			s.mobileStats.add(new HashMap<String, String>(r.p));
			return ok("已记录");
		});
		table.put("/sysconfig/test", r -> ok("服务正常"));
		table.put("/servlet/SaveLog", r -> {
			s.logs.add(StubState.now() + " " + r.p);
			return ok("已记录");
		});
		// organisations
		table.put("/organization/qryOrg", this::qryOrg);
		table.put("/organization/qryOryList", this::newOrgs);
		table.put("/orgtj/qryOrgTj", this::tjOrgs);
		table.put("/userorgdeprole/qryUserInOrg", this::userOrgs);
		table.put("/userorgdeprole/joinOrg", this::joinOrg);
		// groups and circles
		table.put("/group/myGroupList", this::myGroups);
		table.put("/group/searchGroup", this::searchGroup);
		table.put("/group/groupListTj", this::tjGroups);
		table.put("/group/saveGroup", this::saveGroup);
		table.put("/group/getGroupById", this::groupDetail);
		table.put("/group/jsGroup", this::dissolveGroup);
		table.put("/group/exitGroup", this::exitGroup);
		table.put("/group/joinGroup", this::joinGroup);
		table.put("/group/qryGroupUser", this::groupUsers);
		table.put("/groupuser/qryGroupUser", this::groupUsersFull);
		table.put("/groupuser/updGroupUser", this::updGroupUser);
		table.put("/grouplabel/saveGroupLabel", this::saveLabels);
		table.put("/group/sGroup", this::updGroup);
		table.put("/servlet/updateGroupPic", this::groupPhoto);
		table.put("/group/adressListNotInGroup", this::usersNotInGroup);
		table.put("/group/manyUserJoinGroup", this::addGroupUsers);
		// address books
		table.put("/contacts/getContactList", this::contactList);
		table.put("/contacts/addContacts", this::addContact);
		table.put("/contacts/updContacts", this::updContact);
		// feeds
		table.put("/message/orgMessage", this::feeds);
		table.put("/message/save_message", this::saveFeed);
		table.put("/message/delMessage", this::deleteFeed);
		table.put("/message/save_praise", this::like);
		table.put("/message/ifPraiseMessage", this::liked);
		table.put("/message/save_zhuanfa_message", this::forward);
		table.put("/message/save_comment_message", this::comment);
		table.put("/message/qryMessageZf", r -> feedReplies(r, true));
		table.put("/message/qryMessageComment", r -> feedReplies(r, false));
		table.put("/servlet/uploadImage", this::uploadImage);
		// letters, calendar, notices
		table.put("/latter/save_latter", this::saveLetter);
		table.put("/latter/getWeiduLatter", this::unreadLetters);
		table.put("/calendar/sCalendar", this::calendar);
		table.put("/notice/getNotice", this::notices);
		// apps and service links
		table.put("/orgapp/getApps", this::apps);
		table.put("/orgapp/getUserAppRelations", this::appRelations);
		table.put("/orgapp/registerToken", this::registerToken);
		table.put("/link/getOrgLink", this::links);
		table.put("/link/findlinkuser", this::linkUsers);
		table.put("/link/startLink", this::startLink);
		table.put("/metting/startMeeting", this::startMeeting);
		// IM over HTTP
		table.put("/immessage/getGroupIMMsgWeidu", this::unreadInConversation);
		table.put("/immessage/receive_msg_2", r -> unreadPaged(r, false));
		table.put("/immessage/receive_msg_person", r -> unreadPaged(r, true));
		table.put("/immessage/delIMMsgWeidu", this::markRead);
		table.put("/immessage/SaveP2PMsg", this::saveP2P);
		table.put("/servlet/SendMessageService", this::sendMessage);
		table.put("/immessage/OnlineMgr", this::online);
	}

	Reply handle(Req r) throws Exception {
		Route route = table.get(r.path);
		if (route != null) {
			return route.run(r);
		}
		if (r.path.startsWith("/uploads/")) {
			return uploads(r);
		}
		if (r.path.startsWith("/app/")) {
			return appPage(r);
		}
		return Reply.notFound(r.path);
	}

	// ---- common ----

	static Reply ok(String message) {
		return new Xml().code("0000", message).done();
	}

	static Reply err(String code, String message) {
		return new Xml().code(code, message).done();
	}

	User user(String id) {
		return id == null || id.isEmpty() ? null : s.users.get(id);
	}

	static boolean in(String csv, String value) {
		for (String v : csv.split(",")) {
			if (v.trim().equals(value)) {
				return true;
			}
		}
		return false;
	}

	static int num(String v, int def) {
		try {
			return Integer.parseInt(v.trim());
		} catch (Exception e) {
			return def;
		}
	}

	static long idOf(String id) {
		try {
			return Long.parseLong(id);
		} catch (Exception e) {
			return 0;
		}
	}

	static <T> List<T> page(List<T> all, int pageNo, int pageSize) {
		int from = Math.max(0, (pageNo - 1) * pageSize);
		return from >= all.size() ? new ArrayList<T>() : all.subList(from, Math.min(all.size(), from + pageSize));
	}

	String store(Req r) {
		String ext = r.fileName != null && r.fileName.lastIndexOf('.') >= 0 ? r.fileName.substring(r.fileName.lastIndexOf('.')) : "";
		String name = s.nextId() + ext.replaceAll("[^A-Za-z0-9.]", "");
		s.files.put(name, r.file);
		return r.base + "/uploads/files/" + name;
	}

	// ---- account ----

	Reply login(Req r) {
		User u = s.findUser(r.get("username"));
		if (u == null || !u.pwd.equalsIgnoreCase(r.get("password"))) {
			return err("0001", "用户名或密码错误");
		}
		if (r.has("device_id")) {
			u.deviceId = r.get("device_id");
		}
		Org o = s.orgs.get(u.defOrg);
		Org pt = s.orgs.get("1");
		String type = s.userType(u.id, u.defOrg);
		Xml x = new Xml().code("0000", "登录成功").leaf("user_id", u.id).leaf("nick", u.nick).leaf("realname", u.realname)
				.leaf("mail", u.mail).leaf("mobile", u.mobile).leaf("sex", u.sex).leaf("kouhao", u.kouhao).leaf("state", "1")
				.leaf("photo", u.photo).leaf("password", u.pwd).leaf("user_code", u.code).leaf("org_id", u.defOrg)
				.leaf("org_name", o == null ? "" : o.name).leaf("org_jc", o == null ? "" : o.jc).leaf("org_pic_url", o == null ? "" : r.abs(o.pic))
				.leaf("org_pt_id", pt.id).leaf("org_pt_name", pt.name).leaf("org_pt_pic_url", r.abs(pt.pic))
				.leaf("user_type", type == null ? "2" : type).leaf("org_site_url", o == null ? "" : o.site)
				.leaf("credit", s.issueCredit(u.id)).open("items");
		for (String[] v : new String[][] { { "group_user", "group_user:" + u.id }, { "user_txl", "user_txl:" + u.id },
				{ "org_txl", "org_txl:" + u.defOrg } }) {
			x.open("UserVersion").leaf("key", v[0]).leaf("value", s.version(v[1])).close("UserVersion");
		}
		x.close("items").open("Organizations");
		for (Org org : s.orgs.values()) {
			if (s.userType(u.id, org.id) != null) {
				x.open("Organization").leaf("id", org.id).leaf("org_code", org.code).leaf("jc", org.jc).leaf("name", org.name)
						.leaf("flag", org.flag).leaf("open_scope", org.openScope).leaf("pic_url", r.abs(org.pic)).close("Organization");
			}
		}
		return x.close("Organizations").done();
	}

	Reply registerCode(Req r) {
		String name = r.get("username");
		if (name.isEmpty()) {
			return err("0001", "请输入手机号或邮箱");
		}
		if (s.findUser(name) != null) {
			return err("0002", "该账号已注册");
		}
		String code = s.issueCode(name, "您的注册验证码为：");
		return new Xml().code("0000", "验证码已发送").leaf("yzm", code).done();
	}

	Reply register(Req r) {
		String name = r.get("username");
		if (name.isEmpty() || r.get("password").isEmpty()) {
			return err("0001", "账号和密码不能为空");
		}
		if (s.findUser(name) != null) {
			return err("0002", "该账号已注册");
		}
		Org o = s.orgs.get(r.has("org_id") ? r.get("org_id") : "1");
		if (o == null) {
			return err("0003", "所选机构不存在");
		}
		User u = new User();
		u.id = s.nextId();
		u.code = name;
		u.pwd = StubState.md5(r.get("password"));
		u.realname = r.get("realname");
		u.nick = u.realname;
		u.mobile = name.contains("@") ? "" : name;
		u.mail = name.contains("@") ? name : "";
		u.sex = "";
		u.kouhao = "";
		u.photo = "";
		u.defOrg = o.id;
		u.nsrsbh = r.get("nsrsbh");
		u.deviceId = r.get("device_id");
		s.users.put(u.id, u);
		s.orgMembers.get(o.id).put(u.id, "2");
		s.bump("org_txl:" + o.id);
		s.codes.remove(name);
		return ok("注册成功");
	}

	Reply getCode(Req r) {
		String name = r.get("username");
		if (s.findUser(name) == null) {
			return err("0001", "该用户不存在");
		}
		s.issueCode(name, "您的找回密码验证码为：");
		return ok("验证码已发送");
	}

	Reply findPassword(Req r) {
		String name = r.get("username");
		User u = s.findUser(name);
		if (u == null) {
			return err("0001", "该用户不存在");
		}
		String code = s.codes.get(name);
		if (code == null || !code.equals(r.get("yzm"))) {
			return err("0002", "验证码错误");
		}
		s.codes.remove(name);
		String pwd = s.newCode();
		u.pwd = StubState.md5(pwd);
		s.send(name, "您的新密码为：" + pwd);
		return ok("密码已发送");
	}

	Reply updPassword(Req r) {
		User u = user(r.get("user_id"));
		if (u == null) {
			return err("0001", "用户不存在");
		}
		if (!u.pwd.equalsIgnoreCase(r.get("oldpassword"))) {
			return err("0002", "原密码错误");
		}
		if (r.get("newpassword").isEmpty()) {
			return err("0003", "新密码不能为空");
		}
		u.pwd = r.get("newpassword").toLowerCase();
		return ok("密码修改成功");
	}

	Reply defaultOrg(Req r) {
		User u = user(r.get("user_id"));
		if (u == null || s.userType(u.id, r.get("org_id")) == null) {
			return err("0001", "您不是该机构的成员");
		}
		u.defOrg = r.get("org_id");
		return ok("设置成功");
	}

	/** The reply PersonSettingService reads: code, message and, for an upload, the photo. */
	static Reply personReply(String code, String message, String photo) {
		return Reply.xml("<ROOT><code>" + code + "</code><message>" + Xml.esc(message) + "</message>"
				+ (photo == null ? "" : "<photo>" + Xml.esc(photo) + "</photo>") + "</ROOT>");
	}

	Reply updUserInfo(Req r) {
		User u = user(r.get("user_id"));
		if (u == null) {
			return personReply("0001", "用户不存在", null);
		}
		if (r.p.containsKey("sex")) {
			if (!"男".equals(r.get("sex")) && !"女".equals(r.get("sex"))) {
				return personReply("0002", "性别只能为男或女", null);
			}
			u.sex = r.get("sex");
		}
		if (r.p.containsKey("kouhao")) {
			u.kouhao = "cut".equals(r.get("kouhao")) ? "" : r.get("kouhao");
		}
		return personReply("0000", "修改成功", null);
	}

	Reply userPhoto(Req r) {
		User u = user(r.get("user_id"));
		if (u == null) {
			return personReply("0001", "用户不存在", null);
		}
		if (r.file == null || r.file.length == 0) {
			return personReply("0002", "没有收到图片", null);
		}
		u.photo = store(r);
		return personReply("0000", "上传成功", u.photo);
	}

	Reply qryUser(Req r) {
		List<User> list = new ArrayList<User>();
		if (r.has("user_id")) {
			if (user(r.get("user_id")) != null) {
				list.add(user(r.get("user_id")));
			}
		} else {
			String org = r.get("org_id");
			for (User u : s.users.values()) {
				boolean inOrg = org.isEmpty() || "1".equals(org) || s.userType(u.id, org) != null;
				if (inOrg && u.realname.contains(r.get("realname"))) {
					list.add(u);
				}
			}
		}
		Xml x = new Xml().code("0000", "查询成功").open("items");
		for (User u : list) {
			x.open("User").leaf("user_id", u.id).leaf("photo", u.photo).leaf("realname", u.realname).leaf("kouhao", u.kouhao)
					.leaf("mail", u.mail).leaf("mobile", u.mobile).close("User");
		}
		return x.close("items").done();
	}

	Reply qryNsr(Req r) {
		User u = user(r.get("user_id"));
		if (u == null) {
			return Reply.xml("<ROOT><RETURN_CODE type=\"int\">1</RETURN_CODE><RETURN_MSG>用户不存在</RETURN_MSG></ROOT>");
		}
		Xml x = new Xml().raw("<RETURN_CODE type=\"int\">0</RETURN_CODE>").leaf("RETURN_MSG", "查询成功").open("DATA_LIST");
		for (String sbh : u.nsrsbh == null ? new String[0] : u.nsrsbh.split(",")) {
			String[] n = s.nsr.get(sbh.trim());
			if (n != null) {
				x.open("DATA").leaf("NSRMC", n[0]).leaf("NSRLX", n[1]).leaf("USR_ID", u.id).leaf("IS_YBNSR", n[2])
						.leaf("ZGSWJG", n[3]).leaf("ZGSWJG_NAME", n[4]).close("DATA");
			}
		}
		return x.close("DATA_LIST").done();
	}

	Reply realNameAndPhoto(Req r) {
		User u = user(r.get("user_id"));
		if (u == null) {
			return err("0001", "用户不存在");
		}
		return new Xml().code("0000", "查询成功").leaf("realname", u.realname).leaf("photo", u.photo).done();
	}

	/** What a conversation id names: a group or circle, a service link, an organisation or a person. */
	Reply sessionInfo(Req r) {
		String id = r.has("id") ? r.get("id") : r.has("session_id") ? r.get("session_id") : r.get("group_id");
		Xml x = new Xml().code("0000", "查询成功").leaf("id", id);
		if (s.groups.containsKey(id)) {
			Group g = s.groups.get(id);
			x.leaf("name", g.name).leaf("type", "4".equals(g.type) ? "4" : "1").leaf("photo", g.photo);
		} else if (s.links.containsKey(id)) {
			x.leaf("name", s.links.get(id).name).leaf("type", "7");
		} else if (s.orgs.containsKey(id)) {
			x.leaf("name", s.orgs.get(id).name).leaf("type", "2").leaf("photo", r.abs(s.orgs.get(id).pic));
		} else if (user(id) != null) {
			x.leaf("name", user(id).realname).leaf("type", "3").leaf("photo", user(id).photo);
		} else {
			return err("0001", "会话不存在");
		}
		return x.done();
	}

	// ---- system ----

	/** "0000,key=value|key=value": the keys asked for; 9999 when the apk signature sent is not the configured one. */
	Reply checkVersion(Req r) {
		if (r.p.containsKey("apksign") && !s.cfg("apksign").equalsIgnoreCase(r.get("apksign"))) {
			return Reply.text("9999,非法的客户端");
		}
		StringBuilder b = new StringBuilder("0000,");
		for (String key : (r.has("key") ? r.get("key") : "bbh,apkupd").split(",")) {
			if (!key.trim().isEmpty() && !"apksign".equals(key.trim()) && !"apk".equals(key.trim())) {
				String v = s.cfg(key.trim()).replace(",", "，").replace("|", "｜").replace("=", "＝");
				b.append(b.length() > 5 ? "|" : "").append(key.trim()).append('=').append(v);
			}
		}
		return Reply.text(b.toString());
	}

	Reply sysconfig(Req r) {
		if (!s.config.containsKey(r.get("key"))) {
			return err("0001", "参数不存在");
		}
		return new Xml().code("0000", "查询成功").leaf("value", s.cfg(r.get("key"))).done();
	}

	// ---- organisations ----

	Xml orgXml(Xml x, Org o, String userType, Req r) {
		return x.open("Organization").leaf("id", o.id).leaf("name", o.name).leaf("jc", o.jc).leaf("org_code", o.code)
				.leaf("flag", o.flag).leaf("pic_url", r.abs(o.pic)).leaf("intro", o.intro).leaf("open_scope", o.openScope)
				.leaf("site_url", o.site).leaf("user_type", userType).close("Organization");
	}

	Reply orgList(List<Org> list, Req r, String userId) {
		Xml x = new Xml().code("0000", "查询成功").open("items");
		for (Org o : list) {
			orgXml(x, o, userId == null ? null : s.userType(userId, o.id), r);
		}
		return x.close("items").done();
	}

	Reply qryOrg(Req r) {
		List<Org> list = new ArrayList<Org>();
		for (Org o : s.orgs.values()) {
			if (r.has("wq_organization_id") && !o.id.equals(r.get("wq_organization_id"))) {
				continue;
			}
			if (r.has("wq_organization_name") && !o.name.contains(r.get("wq_organization_name"))
					&& !o.jc.contains(r.get("wq_organization_name"))) {
				continue;
			}
			list.add(o);
		}
		return orgList(list, r, null);
	}

	Reply newOrgs(Req r) {
		List<Org> list = new ArrayList<Org>(s.orgs.values());
		list.removeIf(o -> "1".equals(o.id));
		list.sort(Comparator.comparingLong((Org o) -> idOf(o.id)).reversed());
		return orgList(list, r, null);
	}

	/** Recommended: the other organisations one can join, open ones first. */
	Reply tjOrgs(Req r) {
		List<Org> list = new ArrayList<Org>(s.orgs.values());
		list.removeIf(o -> "1".equals(o.id) || o.id.equals(r.get("org_id")));
		list.sort(Comparator.comparing((Org o) -> o.openScope).reversed());
		return orgList(list, r, null);
	}

	Reply userOrgs(Req r) {
		List<Org> list = new ArrayList<Org>();
		for (Org o : s.orgs.values()) {
			if (s.userType(r.get("user_id"), o.id) != null) {
				list.add(o);
			}
		}
		return orgList(list, r, r.get("user_id"));
	}

	Reply joinOrg(Req r) {
		Org o = s.orgs.get(r.get("org_id"));
		User u = user(r.get("user_id"));
		if (o == null || u == null) {
			return err("0001", "机构或用户不存在");
		}
		if (s.userType(u.id, o.id) != null) {
			return err("0002", "您已是该机构成员");
		}
		if ("1".equals(o.openScope)) {
			return err("0003", "该机构暂不接受加入");
		}
		if ("2".equals(o.openScope)) {
			if (!s.orgApplicants.computeIfAbsent(o.id, k -> new LinkedHashSet<String>()).add(u.id)) {
				return err("0004", "您已提交过申请，请等待审核");
			}
			for (Map.Entry<String, String> m : s.orgMembers.get(o.id).entrySet()) {
				if ("1".equals(m.getValue())) {
					s.systemMessage(m.getKey(), u.realname + "申请加入" + o.name);
				}
			}
			return ok("申请已提交");
		}
		s.orgMembers.get(o.id).put(u.id, "2");
		s.bump("org_txl:" + o.id);
		return ok("加入成功");
	}

	// ---- groups and circles ----

	static Xml groupXml(Xml x, Group g) {
		return x.open("Group").leaf("id", g.id).leaf("name", g.name).leaf("type", g.type).leaf("photo", g.photo).close("Group");
	}

	static boolean isMember(Group g, String userId) {
		String[] m = g.members.get(userId);
		return m != null && "2".equals(m[0]);
	}

	/** How many groups (or circles) of that organisation the user is in. */
	int groupCount(String userId, String org, boolean circle) {
		int n = 0;
		for (Group g : s.groups.values()) {
			if (g.org.equals(org) && "4".equals(g.type) == circle && isMember(g, userId)) {
				n++;
			}
		}
		return n;
	}

	boolean overLimit(String userId, String org, boolean circle) {
		return groupCount(userId, org, circle) >= num(s.cfg(circle ? "yhcjqzsl" : "yhcjqsl"), Integer.MAX_VALUE);
	}

	Reply myGroups(Req r) {
		String types = r.has("type") ? r.get("type") : GROUP_TYPES + ",4";
		Xml x = new Xml().code("0000", "查询成功").open("items");
		for (Group g : s.groups.values()) {
			if ((!r.has("org_id") || g.org.equals(r.get("org_id"))) && in(types, g.type) && isMember(g, r.get("user_id"))) {
				groupXml(x, g);
			}
		}
		return x.close("items").done();
	}

	Reply searchGroup(Req r) {
		List<Group> found = new ArrayList<Group>();
		String types = r.has("group_type") ? r.get("group_type") : GROUP_TYPES;
		for (Group g : s.groups.values()) {
			if (g.org.equals(r.get("org_id")) && in(types, g.type) && g.name.contains(r.get("group_name"))) {
				found.add(g);
			}
		}
		int size = Math.max(1, num(r.get("pageSize"), 20));
		int pageNo = Math.max(1, num(r.get("pageNo"), 1));
		int total = (found.size() + size - 1) / size;
		Xml x = new Xml().code("0000", "查询成功").leaf("pageNo", pageNo).leaf("totalPage", total).open("items");
		for (Group g : page(found, pageNo, size)) {
			groupXml(x, g);
		}
		return x.close("items").done();
	}

	/** Recommended groups of an organisation: those with the most members. */
	Reply tjGroups(Req r) {
		List<Group> list = new ArrayList<Group>();
		for (Group g : s.groups.values()) {
			if (g.org.equals(r.get("org_id")) && in(GROUP_TYPES, g.type)) {
				list.add(g);
			}
		}
		list.sort(Comparator.comparingInt((Group g) -> g.members.size()).reversed());
		Xml x = new Xml().code("0000", "查询成功").open("items");
		for (Group g : page(list, 1, 10)) {
			groupXml(x, g);
		}
		return x.close("items").done();
	}

	Reply saveGroup(Req r) {
		User u = user(r.get("user_id"));
		String org = r.get("org_id");
		String type = r.has("group_type") ? r.get("group_type") : "5";
		boolean circle = "4".equals(type) || "2".equals(r.get("group_state"));
		if (u == null || !s.orgs.containsKey(org)) {
			return err("0001", "用户或机构不存在");
		}
		if (r.get("group_name").isEmpty()) {
			return err("0002", circle ? "圈子名称不能为空" : "群名称不能为空");
		}
		for (Group g : s.groups.values()) {
			if (g.org.equals(org) && g.name.equals(r.get("group_name"))) {
				return err("0003", "该名称已存在");
			}
		}
		if (overLimit(u.id, org, circle)) {
			return err("0004", circle ? "您的圈子数量已达上限" : "您的群数量已达上限");
		}
		Group g = new Group();
		g.id = s.nextId();
		g.org = org;
		g.type = circle ? "4" : type;
		g.name = r.get("group_name");
		g.intro = r.get("intro");
		g.slogan = "";
		g.photo = "";
		g.creator = u.id;
		g.created = StubState.now();
		for (String l : r.get("labels").split(",")) {
			if (!l.trim().isEmpty()) {
				g.labels.add(l.trim());
			}
		}
		g.members.put(u.id, new String[] { "2", "3" });
		s.groups.put(g.id, g);
		s.bumpGroup(g);
		return new Xml().code("0000", "创建成功").leaf("group_id", g.id).done();
	}

	Reply groupDetail(Req r) {
		Group g = s.groups.get(r.get("id"));
		if (g == null) {
			return err("0001", "该群不存在");
		}
		Xml x = new Xml().code("0000", "查询成功").open("Group").leaf("id", g.id).leaf("name", g.name).leaf("photo", g.photo)
				.leaf("type", g.type).leaf("intro", g.intro).leaf("slogan", g.slogan).leaf("user_id", g.creator).close("Group");
		String[] m = g.members.get(r.get("user_id"));
		if (m != null) {
			x.open("GroupUser").leaf("state", m[0]).leaf("role", m[1]).close("GroupUser");
		}
		x.open("items");
		for (String l : g.labels) {
			x.open("GroupLabel").leaf("wq_label_name", l).close("GroupLabel");
		}
		return x.close("items").done();
	}

	Reply dissolveGroup(Req r) {
		Group g = s.groups.get(r.get("group_id"));
		if (g == null) {
			return err("0001", "该群不存在");
		}
		if (!g.creator.equals(r.get("user_id"))) {
			return err("0002", "只有创建者可以解散");
		}
		s.groups.remove(g.id);
		s.bumpGroup(g);
		for (String u : g.members.keySet()) {
			if (!u.equals(g.creator)) {
				s.systemMessage(u, g.name + "已被解散");
			}
		}
		return ok("解散成功");
	}

	Reply exitGroup(Req r) {
		Group g = s.groups.get(r.get("group_id"));
		if (g == null) {
			return err("0001", "该群不存在");
		}
		if (g.creator.equals(r.get("user_id"))) {
			return err("0002", "创建者不能退出，可以解散");
		}
		if (!isMember(g, r.get("user_id"))) {
			return err("0003", "您不是该群成员");
		}
		s.bumpGroup(g);
		g.members.remove(r.get("user_id"));
		return ok("已退出");
	}

	Reply joinGroup(Req r) {
		Group g = s.groups.get(r.get("group_id"));
		User u = user(r.get("user_id"));
		if (g == null || u == null) {
			return err("0001", "群或用户不存在");
		}
		if (isMember(g, u.id)) {
			return err("0002", "您已是成员");
		}
		if (overLimit(u.id, g.org, "4".equals(g.type))) {
			return err("0003", "4".equals(g.type) ? "您的圈子数量已达上限" : "您的群数量已达上限");
		}
		g.members.put(u.id, new String[] { "2", "1" });
		s.bumpGroup(g);
		s.systemMessage(g.creator, u.realname + "加入了" + g.name);
		return ok("加入成功");
	}

	Reply groupUsers(Req r) {
		Group g = s.groups.get(r.get("group_id"));
		if (g == null) {
			return err("0001", "该群不存在");
		}
		String state = r.has("state") ? r.get("state") : "2";
		Xml x = new Xml().code("0000", "查询成功").open("items");
		for (Map.Entry<String, String[]> m : g.members.entrySet()) {
			User u = user(m.getKey());
			if (u != null && state.equals(m.getValue()[0])) {
				x.open("GroupUser").leaf("user_id", u.id).leaf("realname", u.realname).leaf("photo", u.photo).close("GroupUser");
			}
		}
		return x.close("items").done();
	}

	/** The members with what the app keeps of them (UParam: items last). */
	Reply groupUsersFull(Req r) {
		Group g = s.groups.get(r.get("group_id"));
		if (g == null) {
			return err("0001", "该群不存在");
		}
		Xml x = new Xml().code("0000", "查询成功").open("items");
		for (Map.Entry<String, String[]> m : g.members.entrySet()) {
			User u = user(m.getKey());
			if (u != null && "2".equals(m.getValue()[0])) {
				x.open("GroupUser").leaf("user_id", u.id).leaf("realname", u.realname).leaf("nick", u.nick).leaf("photo", u.photo)
						.leaf("u_mrorg", u.defOrg).leaf("u_type", s.userType(u.id, g.org)).leaf("mail", u.mail)
						.leaf("mobile", u.mobile).close("GroupUser");
			}
		}
		return x.close("items").done();
	}

	Reply updGroupUser(Req r) {
		Group g = s.groups.get(r.get("group_id"));
		if (g == null || !g.members.containsKey(r.get("user_id"))) {
			return err("0001", "该成员不存在");
		}
		if (g.creator.equals(r.get("user_id"))) {
			return err("0002", "不能修改创建者");
		}
		s.bumpGroup(g);
		if ("5".equals(r.get("state"))) {
			g.members.remove(r.get("user_id"));
			s.systemMessage(r.get("user_id"), "您已被移出" + g.name);
		} else if (r.has("state")) {
			g.members.get(r.get("user_id"))[0] = r.get("state");
		}
		if (r.has("role")) {
			g.members.get(r.get("user_id"))[1] = r.get("role");
		}
		return ok("操作成功");
	}

	Reply saveLabels(Req r) {
		Group g = s.groups.get(r.get("group_id"));
		if (g == null) {
			return err("0001", "该群不存在");
		}
		if (!isMember(g, r.get("user_id"))) {
			return err("0002", "您不是该群成员");
		}
		g.labels.clear();
		for (String l : r.get("label_names").split(",")) {
			if (!l.trim().isEmpty() && !g.labels.contains(l.trim())) {
				g.labels.add(l.trim());
			}
		}
		return ok("保存成功");
	}

	Reply updGroup(Req r) {
		Group g = s.groups.get(r.get("group_id"));
		if (g == null) {
			return err("0001", "该群不存在");
		}
		if (!"upd".equals(r.get("opt_flag"))) {
			return err("0002", "不支持的操作");
		}
		if (r.p.containsKey("intro")) {
			g.intro = r.get("intro");
		}
		if (r.p.containsKey("slogan")) {
			g.slogan = r.get("slogan");
		}
		return ok("修改成功");
	}

	Reply groupPhoto(Req r) {
		Group g = s.groups.get(r.get("group_id"));
		if (g == null) {
			return err("0001", "该群不存在");
		}
		if (r.file == null || r.file.length == 0) {
			return err("0002", "没有收到图片");
		}
		g.photo = store(r);
		return new Xml().code("0000", "上传成功").leaf("photo", g.photo).done();
	}

	/** People one could add: the group's organisation and the user's address book, less the members. */
	Reply usersNotInGroup(Req r) {
		Group g = s.groups.get(r.get("group_id"));
		if (g == null) {
			return err("0001", "该群不存在");
		}
		Set<String> ids = new LinkedHashSet<String>(s.orgMembers.get(g.org).keySet());
		for (Contact c : s.contacts.values()) {
			if (c.owner.equals(r.get("user_id")) && c.userId != null) {
				ids.add(c.userId);
			}
		}
		Xml x = new Xml().code("0000", "查询成功").open("items");
		for (String id : ids) {
			User u = user(id);
			if (u != null && !isMember(g, id)) {
				x.open("User").leaf("user_id", u.id).leaf("realname", u.realname).leaf("photo", u.photo).close("User");
			}
		}
		return x.close("items").done();
	}

	Reply addGroupUsers(Req r) {
		Group g = s.groups.get(r.get("group_id"));
		if (g == null) {
			return err("0001", "该群不存在");
		}
		if (!isMember(g, r.get("user_id"))) {
			return err("0002", "您不是该群成员");
		}
		int added = 0;
		for (String id : r.get("user_ids").split(",")) {
			if (user(id.trim()) != null && !isMember(g, id.trim())) {
				g.members.put(id.trim(), new String[] { "2", r.has("user_role") ? r.get("user_role") : "1" });
				s.systemMessage(id.trim(), "您已被加入" + g.name);
				added++;
			}
		}
		if (added == 0) {
			return err("0003", "没有可添加的成员");
		}
		s.bumpGroup(g);
		return ok("添加成功");
	}

	// ---- address books ----

	Xml contactXml(Xml x, String id, User u, String name, String mobile, String mail, String orgId, String orgName, String orgType) {
		return x.open("Contacts").leaf("id", id).leaf("user_id", u == null ? "" : u.id).leaf("username", name)
				.leaf("user_photo", u == null ? "" : u.photo).leaf("mobile", mobile).leaf("mail", mail).leaf("org_id", orgId)
				.leaf("org_name", orgName).leaf("org_type", orgType).close("Contacts");
	}

	/** org_type 1: an organisation's members, 2: a group's members, 3: a user's own contacts; or one contact by id. */
	Reply contactList(Req r) {
		Xml x = new Xml().code("0000", "查询成功").open("items");
		String type = r.get("org_type");
		if (!r.has("org_type") && r.has("id")) {
			String id = r.get("id");
			Contact c = s.contacts.get(id);
			String[] derived = id.split("_");
			if (c != null) {
				contactXml(x, c.id, user(c.userId), c.username, c.mobile, c.mail, c.owner, "个人通讯录", "3");
			} else if (derived.length == 3 && user(derived[2]) != null) {
				User u = user(derived[2]);
				contactXml(x, id, u, u.realname, u.mobile, u.mail, derived[1], "", derived[0]);
			} else {
				return err("0001", "联系人不存在");
			}
		} else if ("1".equals(type) || "2".equals(type)) {
			String org = r.get("org_id");
			Iterable<String> ids;
			String orgName;
			if ("1".equals(type)) {
				if (!s.orgs.containsKey(org)) {
					return err("0001", "机构不存在");
				}
				ids = s.orgMembers.get(org).keySet();
				orgName = s.orgs.get(org).name;
			} else {
				Group g = s.groups.get(org);
				if (g == null) {
					return err("0001", "该群不存在");
				}
				ids = members(g);
				orgName = g.name;
			}
			for (String id : ids) {
				User u = user(id);
				if (u != null) {
					contactXml(x, type + "_" + org + "_" + u.id, u, u.realname, u.mobile, u.mail, org, orgName, type);
				}
			}
		} else {
			for (Contact c : s.contacts.values()) {
				if (c.owner.equals(r.get("org_id"))) {
					contactXml(x, c.id, user(c.userId), c.username, c.mobile, c.mail, c.owner, "个人通讯录", "3");
				}
			}
		}
		return x.close("items").done();
	}

	static List<String> members(Group g) {
		List<String> l = new ArrayList<String>();
		for (Map.Entry<String, String[]> m : g.members.entrySet()) {
			if ("2".equals(m.getValue()[0])) {
				l.add(m.getKey());
			}
		}
		return l;
	}

	Reply addContact(Req r) {
		User owner = user(r.get("user_id"));
		User u = user(r.get("beuser_id"));
		if (owner == null || u == null) {
			return err("0001", "用户不存在");
		}
		if (owner == u) {
			return err("0002", "不能添加自己");
		}
		for (Contact c : s.contacts.values()) {
			if (c.owner.equals(owner.id) && u.id.equals(c.userId)) {
				return err("400", "该联系人已在通讯录中");
			}
		}
		Contact c = new Contact();
		c.id = s.nextId();
		c.owner = owner.id;
		c.userId = u.id;
		c.username = u.realname;
		c.mobile = u.mobile;
		c.mail = u.mail;
		s.contacts.put(c.id, c);
		s.bump("user_txl:" + owner.id);
		return ok("添加成功");
	}

	Reply updContact(Req r) {
		Contact c = s.contacts.get(r.get("id"));
		if (c == null || !c.owner.equals(r.get("m_user_id"))) {
			return err("0001", "联系人不存在");
		}
		if (r.get("username").isEmpty()) {
			return err("0002", "姓名不能为空");
		}
		c.username = r.get("username");
		c.mobile = r.get("mobile");
		c.mail = r.get("mail");
		s.bump("user_txl:" + c.owner);
		return ok("修改成功");
	}

	// ---- feeds ----

	Xml feedXml(Xml x, Feed d) {
		User u = user(d.user);
		Feed t = d.transmitId == null ? null : s.feeds.get(d.transmitId);
		User tu = t == null ? null : user(t.user);
		return x.open("Message").leaf("id", d.id).leaf("content", d.content).leaf("addtime", d.addtime).leaf("org_id", d.org)
				.leaf("pic_url", d.pic).leaf("user_id", d.user).leaf("realname", u == null ? "" : u.realname)
				.leaf("photo", u == null ? "" : u.photo).leaf("author_message_id", d.transmitId).leaf("transmit_msg_id", d.transmitId)
				.leaf("praise_num", d.likes.size()).leaf("tran_num", d.forwards.size()).leaf("comment_num", d.comments.size())
				.leaf("transmit_msg_realname", d.transmitId == null ? "" : tu == null ? "原动态已删除" : tu.realname)
				.leaf("transmit_msg_content", t == null ? "" : t.content).leaf("transmit_msg_pic_url", t == null ? "" : t.pic)
				.close("Message");
	}

	/** An organisation's feeds, newest first, older than message_id when given. */
	Reply feeds(Req r) {
		List<Feed> list = new ArrayList<Feed>();
		for (Feed d : s.feeds.values()) {
			if (d.org.equals(r.get("org_id")) && (!r.has("message_id") || idOf(d.id) < idOf(r.get("message_id")))) {
				list.add(d);
			}
		}
		list.sort(Comparator.comparingLong((Feed d) -> idOf(d.id)).reversed());
		Xml x = new Xml().code("0000", "查询成功").open("items");
		for (Feed d : page(list, 1, Math.max(1, num(r.get("pageSize"), 10)))) {
			feedXml(x, d);
		}
		return x.close("items").done();
	}

	Feed newFeed(String org, String userId, String content, String pic) {
		Feed d = new Feed();
		d.id = s.nextId();
		d.org = org;
		d.user = userId;
		d.content = content;
		d.pic = pic;
		d.addtime = StubState.now();
		s.feeds.put(d.id, d);
		return d;
	}

	Reply saveFeed(Req r) {
		if (user(r.get("user_id")) == null || !s.orgs.containsKey(r.get("org_id"))) {
			return Reply.text("0001,用户或机构不存在");
		}
		if (r.get("content").isEmpty() && r.get("pic_url").isEmpty()) {
			return Reply.text("0002,内容不能为空");
		}
		return Reply.text("0000," + newFeed(r.get("org_id"), r.get("user_id"), r.get("content"), r.get("pic_url")).id);
	}

	Reply deleteFeed(Req r) {
		Feed d = s.feeds.remove(r.get("message_id"));
		if (d == null) {
			return err("0001", "动态不存在");
		}
		for (Feed o : s.feeds.values()) {
			o.forwards.remove(d.id);
		}
		return ok("删除成功");
	}

	Reply like(Req r) {
		Feed d = s.feeds.get(r.get("message_id"));
		if (d == null || user(r.get("user_id")) == null) {
			return err("0001", "动态不存在");
		}
		if (!d.likes.add(r.get("user_id"))) {
			return err("0002", "您已经赞过了");
		}
		return ok("点赞成功");
	}

	Reply liked(Req r) {
		Feed d = s.feeds.get(r.get("message_id"));
		return Reply.text(d != null && d.likes.contains(r.get("user_id")) ? "0000,已赞" : "0001,未赞");
	}

	Reply forward(Req r) {
		Feed d = s.feeds.get(r.get("turn_message_id"));
		if (d == null || user(r.get("user_id")) == null) {
			return err("0001", "动态不存在");
		}
		String root = d.transmitId != null && s.feeds.containsKey(d.transmitId) ? d.transmitId : d.id;
		Feed f = newFeed(r.has("org_id") ? r.get("org_id") : d.org, r.get("user_id"), r.get("content"), "");
		f.transmitId = root;
		d.forwards.add(f.id);
		if (!root.equals(d.id)) {
			s.feeds.get(root).forwards.add(f.id);
		}
		return ok("转发成功");
	}

	Reply comment(Req r) {
		Feed d = s.feeds.get(r.get("message_id"));
		if (d == null || user(r.get("user_id")) == null) {
			return err("0001", "动态不存在");
		}
		if (r.get("content").isEmpty()) {
			return err("0002", "评论内容不能为空");
		}
		d.comments.add(new String[] { r.get("user_id"), r.get("content"), StubState.now() });
		return ok("评论成功");
	}

	/** Forwards or comments of a feed, newest first, paged. */
	Reply feedReplies(Req r, boolean forwards) {
		Feed d = s.feeds.get(r.get("message_id"));
		if (d == null) {
			return err("0001", "动态不存在");
		}
		List<String[]> rows = new ArrayList<String[]>();
		if (forwards) {
			for (String id : d.forwards) {
				Feed f = s.feeds.get(id);
				if (f != null) {
					rows.add(new String[] { f.user, f.content });
				}
			}
		} else {
			rows.addAll(d.comments);
		}
		java.util.Collections.reverse(rows);
		Xml x = new Xml().code("0000", "查询成功").open("items");
		for (String[] c : page(rows, Math.max(1, num(r.get("pageNo"), 1)), Math.max(1, num(r.get("pageSize"), 10)))) {
			User u = user(c[0]);
			x.open("Comment").leaf("realname", u == null ? "" : u.realname).leaf("content", c[1]).leaf("photo", u == null ? "" : u.photo)
					.close("Comment");
		}
		return x.close("items").done();
	}

	Reply uploadImage(Req r) {
		if (r.file == null || r.file.length == 0) {
			return err("0001", "没有收到图片");
		}
		return new Xml().code("0000", "上传成功").leaf("photo", store(r)).done();
	}

	// ---- letters, calendar, notices ----

	Reply saveLetter(Req r) {
		if (user(r.get("send_id")) == null || user(r.get("receive_id")) == null) {
			return err("0001", "收信人不存在");
		}
		if (r.get("content").isEmpty()) {
			return err("0002", "私信内容不能为空");
		}
		Letter l = new Letter();
		l.id = s.nextId();
		l.session = r.has("session_id") && !"null".equals(r.get("session_id")) ? r.get("session_id") : s.nextId();
		l.sender = r.get("send_id");
		l.receiver = r.get("receive_id");
		l.content = r.get("content");
		l.time = StubState.now();
		s.letters.add(l);
		return new Xml().code("0000", "发送成功").leaf("id", l.id).leaf("session_id", l.session).done();
	}

	Reply unreadLetters(Req r) {
		Xml x = new Xml().code("0000", "查询成功").open("items");
		for (Letter l : s.letters) {
			if (!l.read && l.receiver.equals(r.get("user_id"))) {
				User u = user(l.sender);
				x.open("Latter").leaf("id", l.id).leaf("content", l.content).leaf("send_id", l.sender).leaf("receive_id", l.receiver)
						.leaf("send_time", l.time.replace('-', '/')).leaf("session_id", l.session).leaf("sned_realname", u.realname)
						.leaf("send_nick", u.nick).leaf("send_photo", u.photo).close("Latter");
				l.read = true;
			}
		}
		return x.close("items").done();
	}

	/** To-do items of a user (opt_flag qry_un); opt_flag upd sets an item's state. */
	Reply calendar(Req r) {
		if ("upd".equals(r.get("opt_flag"))) {
			for (Calendar c : s.calendars) {
				if (c.id.equals(r.get("id"))) {
					c.state = r.get("state");
					return ok("修改成功");
				}
			}
			return err("0001", "待办不存在");
		}
		Xml x = new Xml().code("0000", "查询成功").open("items");
		for (Calendar c : s.calendars) {
			if (c.user.equals(r.get("user_id")) && (!r.has("org_id") || c.org.equals(r.get("org_id")))
					&& (!r.has("state") || c.state.equals(r.get("state")))) {
				App a = s.apps.get(c.applyId);
				x.open("Calendar").leaf("id", c.id).leaf("addtime", cut(c.addtime)).leaf("apply_id", c.applyId)
						.leaf("apply_detail_id", c.applyDetailId).leaf("apply_operate", c.applyOperate).leaf("happen_time", cut(c.happenTime))
						.leaf("user_id", c.user).leaf("state", c.state).leaf("group_id", c.group).leaf("org_id", c.org)
						.leaf("apply_name", c.applyName).leaf("group_url", a == null ? "" : r.abs(a.groupUrl))
						.leaf("personal_url", a == null ? "" : r.abs(a.personalUrl)).leaf("forward_url", r.abs(c.forwardUrl))
						.close("Calendar");
			}
		}
		return x.close("items").done();
	}

	static String cut(String time) {
		return time != null && time.length() > 19 ? time.substring(0, 19) : time;
	}

	Reply notices(Req r) {
		Xml x = new Xml().code("0000", "查询成功").open("items");
		for (Notice n : s.notices) {
			if ((!r.has("id_type") || n.org.equals(r.get("id_type"))) && (!r.has("type") || n.type.equals(r.get("type")))
					&& (!r.has("state") || n.state.equals(r.get("state")))) {
				x.open("Notice").leaf("id", n.id).leaf("content", n.content).leaf("addtime", n.addtime).leaf("user_id", n.user)
						.leaf("title", n.title).leaf("type", n.type).leaf("state", n.state).leaf("id_type", n.org).close("Notice");
			}
		}
		return x.close("items").done();
	}

	// ---- apps and service links ----

	Reply apps(Req r) {
		Xml x = new Xml().code("0000", "查询成功").open("items");
		for (App a : s.apps.values()) {
			x.open("Application").leaf("id", a.id).leaf("name", a.name).leaf("remark", a.remark).leaf("photo", r.abs(a.photo))
					.leaf("group_url", r.abs(a.groupUrl)).leaf("personal_url", r.abs(a.personalUrl))
					.leaf("forward_url", r.abs(a.forwardUrl)).leaf("type", a.type).leaf("type_id", a.typeId).close("Application");
		}
		return x.close("items").done();
	}

	/** The relations that reach the user: those of its organisations, its groups and the links of its organisations. */
	Reply appRelations(Req r) {
		String uid = r.get("user_id");
		if (user(uid) == null) {
			return err("0001", "用户不存在");
		}
		Xml x = new Xml().code("0000", "查询成功").open("items");
		for (Rel rel : s.rels) {
			Group g = s.groups.get(rel.targetId);
			Link l = s.links.get(rel.targetId);
			boolean reaches = "1".equals(rel.targetType) ? s.userType(uid, rel.targetId) != null
					: "2".equals(rel.targetType) ? g != null && isMember(g, uid)
					: "3".equals(rel.targetType) && l != null && s.userType(uid, l.org) != null;
			if (reaches) {
				x.open("Data").leaf("id", rel.id).leaf("app_id", rel.appId).leaf("istj", rel.istj).leaf("org_type", rel.orgType)
						.leaf("target_type", rel.targetType).leaf("target_id", rel.targetId).leaf("xuhao", rel.xuhao).close("Data");
			}
		}
		return x.close("items").done();
	}

	/** "0000,<credit>" for a user whose code and password hold; the credit opens the app's pages. */
	Reply registerToken(Req r) {
		User u = s.findUser(r.get("user_code"));
		if (u == null || !u.pwd.equalsIgnoreCase(r.get("password"))) {
			return Reply.text("0001,用户名或密码错误");
		}
		if (r.has("apply_id") && !s.apps.containsKey(r.get("apply_id"))) {
			return Reply.text("0002,应用不存在");
		}
		return Reply.text("0000," + s.issueCredit(u.id));
	}

	Reply links(Req r) {
		Xml x = new Xml().code("0000", "查询成功").open("items");
		for (Link l : s.links.values()) {
			if (l.org.equals(r.get("org_id")) && (!r.has("scope") || l.scope.equals(r.get("scope")))) {
				x.open("Link").leaf("id", l.id).leaf("name", l.name).leaf("intro", l.intro).leaf("add_time", l.addTime)
						.leaf("add_user_id", l.manager).leaf("manager_user_id", l.manager).leaf("link_count", l.sessions.size())
						.leaf("type", l.type).leaf("scope", l.scope).close("Link");
			}
		}
		return x.close("items").done();
	}

	Reply linkUsers(Req r) {
		Link l = s.links.get(r.get("id"));
		if (l == null) {
			return Reply.xml("<ROOT><RETURN_CODE>1</RETURN_CODE><RETURN_MSG>服务不存在</RETURN_MSG></ROOT>");
		}
		Xml x = new Xml().leaf("RETURN_CODE", "0").leaf("RETURN_MSG", "查询成功").open("DATA_LIST");
		for (String id : l.staff) {
			User u = user(id);
			if (u != null) {
				x.open("DATA").leaf("USER_ID", u.id).leaf("REAL_NAME", u.realname).leaf("PHOTO", u.photo).leaf("MOBILE", u.mobile)
						.leaf("NICK_NAME", u.nick).leaf("SEX", u.sex).close("DATA");
			}
		}
		return x.close("DATA_LIST").done();
	}

	/** Opens (or reopens) the user's session on a link: who answers it and the automatic reply. */
	Reply startLink(Req r) {
		Link l = s.links.get(r.get("id"));
		if (l == null || user(r.get("user_id")) == null) {
			return Reply.xml("<ROOT><RETURN_CODE>1</RETURN_CODE><RETURN_MSG>服务不存在</RETURN_MSG></ROOT>");
		}
		if (!l.staff.contains(r.get("user_id"))) {
			l.sessions.add(r.get("user_id"));
		}
		return new Xml().leaf("RETURN_CODE", "0").leaf("RETURN_MSG", "会话已建立").leaf("JJCD", "1")
				.leaf("USER_IDS", String.join(",", l.staff)).leaf("AUTO_REPLY", l.autoReply).done();
	}

	/** A meeting on a group, circle, organisation or link: its members take part. */
	Reply startMeeting(Req r) {
		Set<String> members = s.members(r.get("id"));
		if (members.isEmpty() || !members.contains(r.get("user_id"))) {
			return Reply.xml("<ROOT><RETURN_CODE>1</RETURN_CODE><RETURN_MSG>会议不存在</RETURN_MSG></ROOT>");
		}
		return new Xml().leaf("RETURN_CODE", "0").leaf("RETURN_MSG", "已加入会议").leaf("JJCD", "1")
				.leaf("USER_IDS", String.join(",", members)).done();
	}

	// ---- IM over HTTP ----

	Xml imXml(Xml x, ImMsg m, boolean withSender) {
		User u = user(m.sender);
		x.open("IMMessage").leaf("id", m.id).leaf("content", m.content).leaf("url", m.url).leaf("add_time", m.time)
				.leaf("send_user_id", m.sender).leaf("receive_code", m.receiveCode).leaf("receive_type", m.receiveType)
				.leaf("org_id", m.org).leaf("mtype", m.mtype).leaf("appId", m.appId).leaf("appDetail", m.appDetail);
		if (withSender) {
			x.leaf("realname", u == null ? m.sender : u.realname).leaf("pic", u == null ? "" : u.photo);
		}
		return x.close("IMMessage");
	}

	/** The user's unread messages of one conversation (group_id; the user's own id for personal and system ones), then read. */
	Reply unreadInConversation(Req r) {
		String uid = r.get("user_id");
		Xml x = new Xml().code("0000", "查询成功").open("items");
		for (ImMsg m : s.imMsgs) {
			if (m.unread.contains(uid) && m.receiveCode.equals(r.get("group_id"))
					&& (!r.has("sender_id") || m.sender.equals(r.get("sender_id")))) {
				imXml(x, m, false);
				m.unread.remove(uid);
			}
		}
		return x.close("items").done();
	}

	/** The user's unread messages (person-to-person ones only, or all), paged, then read. */
	Reply unreadPaged(Req r, boolean personOnly) {
		String uid = r.get("user_id");
		List<ImMsg> list = new ArrayList<ImMsg>();
		for (ImMsg m : s.imMsgs) {
			if (m.unread.contains(uid) && (!personOnly || "3".equals(m.receiveType))
					&& (!r.has("group_id") || m.receiveCode.equals(r.get("group_id")))) {
				list.add(m);
			}
		}
		int size = Math.max(1, num(r.get("pageSize"), 20));
		int pageNo = Math.max(1, num(r.get("pageNo"), 1));
		Xml x = new Xml().code("0000", "查询成功").leaf("totalPage", (list.size() + size - 1) / size).leaf("totalCount", list.size())
				.leaf("pageSize", size).leaf("pageNo", pageNo).open("items");
		for (ImMsg m : page(list, pageNo, size)) {
			imXml(x, m, true);
			m.unread.remove(uid);
		}
		return x.close("items").done();
	}

	Reply markRead(Req r) {
		int n = 0;
		for (ImMsg m : s.imMsgs) {
			boolean match = r.has("id") ? m.id.equals(r.get("id")) : !r.has("group_id") || m.receiveCode.equals(r.get("group_id"));
			if (match && m.unread.remove(r.get("user_id"))) {
				n++;
			}
		}
		return ok("已读" + n + "条");
	}

	static String first(Req r, String... keys) {
		for (String k : keys) {
			if (r.has(k)) {
				return r.get(k);
			}
		}
		return "";
	}

	ImMsg message(Req r, String sender, String type, String target) {
		ImMsg m = s.newMsg(sender, type, target, r.get("content"));
		m.url = r.get("url");
		m.org = r.get("org_id");
		if (r.has("mtype")) {
			m.mtype = r.get("mtype");
		}
		m.appId = first(r, "appId", "appid");
		m.appDetail = r.get("appDetail");
		return m;
	}

	/** Keeps a person-to-person message for its receiver until fetched. */
	Reply saveP2P(Req r) {
		String sender = first(r, "send_user_id", "sender_id", "user_id");
		String to = first(r, "receive_code", "receiver_id", "receive_id");
		if (user(sender) == null || user(to) == null) {
			return err("0001", "用户不存在");
		}
		ImMsg m = message(r, sender, "3", to);
		m.unread.add(to);
		return new Xml().code("0000", "保存成功").leaf("id", m.id).done();
	}

	/** Sends a message to a group (1), organisation (2), person (3), circle (4) or link (7): every member but the sender gets it unread. */
	Reply sendMessage(Req r) {
		String sender = first(r, "send_user_id", "sender_id", "user_id");
		String to = first(r, "receive_code", "receiver_id", "group_id");
		Set<String> members = s.members(to);
		if (members.isEmpty()) {
			return err("0001", "接收方不存在");
		}
		String type = r.has("receive_type") ? r.get("receive_type") : s.groups.containsKey(to) ? ("4".equals(s.groups.get(to).type) ? "4" : "1")
				: s.links.containsKey(to) ? "7" : s.orgs.containsKey(to) ? "2" : "3";
		ImMsg m = message(r, sender.isEmpty() ? "SYSTEM" : sender, type, to);
		m.unread.addAll(members);
		m.unread.remove(sender);
		return new Xml().code("0000", "发送成功").leaf("id", m.id).done();
	}

	/** Who may be online in a range: this server does not see the IM sessions, so it names the members. */
	Reply online(Req r) {
		String target = first(r, "subRange", "range", "orgId", "userId");
		Set<String> members = s.members(target);
		return new Xml().code("0000", "共" + members.size() + "人").leaf("user_ids", String.join(",", members)).done();
	}

	// ---- pages ----

	Reply uploads(Req r) throws Exception {
		String name = r.path.substring("/uploads/".length());
		switch (name) {
		case "about.jsp":
			return Reply.html("关于网群", "<p>" + Html.esc(s.cfg("about")) + "</p><p>版本 " + Html.esc(s.cfg("bbh")) + "</p>");
		case "help.jsp":
			return Reply.html("帮助", "<p>" + Html.esc(s.cfg("help")) + "</p>");
		case "aboutversion.jsp":
			return Reply.html("关于版本", "<p>最新版本 " + Html.esc(s.cfg("bbh")) + "</p><p>" + Html.esc(s.cfg("apkupd")) + "</p>");
		case "xieyi.jsp":
			return Reply.html("用户注册协议", "<p>" + Html.esc(s.cfg("xieyi")) + "</p>");
		case "WEIQUNAndroid.apk":
			File apk = new File(s.cfg("apk"));
			return s.cfg("apk").isEmpty() || !apk.isFile() ? Reply.notFound(r.path)
					: new Reply(200, "application/vnd.android.package-archive", Files.readAllBytes(apk.toPath()));
		default:
			byte[] data = name.startsWith("files/") ? s.files.get(name.substring("files/".length())) : null;
			if (data == null && name.startsWith("files/") && name.contains("_big.")) {
				// the picture viewer asks for "<name>_big.<ext>": one size is kept, so that is the stored file
				data = s.files.get(name.substring("files/".length()).replace("_big.", "."));
			}
			return data == null ? Reply.notFound(r.path) : new Reply(200, "application/octet-stream", data);
		}
	}

	/** The page an app's forward_url opens, given the credit registerToken issued. */
	Reply appPage(Req r) {
		App app = null;
		for (App a : s.apps.values()) {
			if (r.path.equals(a.forwardUrl) || r.path.equals(a.groupUrl) || r.path.equals(a.personalUrl)) {
				app = a;
			}
		}
		if (app == null) {
			return Reply.notFound(r.path);
		}
		User u = user(s.credits.get(r.get("wq_credit")));
		if (u == null) {
			return Reply.html(app.name, "<p>口令无效，请从客户端重新进入</p>");
		}
		return Reply.html(app.name, "<p>" + Html.esc(u.realname) + "，欢迎使用" + Html.esc(app.name) + "</p><p>" + Html.esc(app.remark) + "</p>");
	}

	/** The web site: an organisation's portal (/cms/wapindex) and its topics (/topic/list). */
	Reply site(Req r) {
		if ("/cms/wapindex".equals(r.path)) {
			Org o = s.orgs.get(r.get("siteroot"));
			if (o == null) {
				return Reply.notFound(r.path);
			}
			StringBuilder b = new StringBuilder("<p>" + Html.esc(o.intro) + "</p><h4>通知公告</h4><ul>");
			for (Notice n : s.notices) {
				if (n.org.equals(o.id) && "1".equals(n.state)) {
					b.append("<li><b>").append(Html.esc(n.title)).append("</b> ").append(Html.esc(n.content)).append("</li>");
				}
			}
			b.append("</ul><p>站点类型 ").append(Html.esc(r.get("sitetype"))).append("</p>");
			return Reply.html(o.name, b.toString());
		}
		if ("/topic/list".equals(r.path)) {
			Org o = s.orgs.get(r.get("org_id"));
			if (o == null) {
				return Reply.notFound(r.path);
			}
			List<Feed> list = new ArrayList<Feed>();
			for (Feed d : s.feeds.values()) {
				if (d.org.equals(o.id)) {
					list.add(d);
				}
			}
			list.sort(Comparator.comparingLong((Feed d) -> idOf(d.id)).reversed());
			StringBuilder b = new StringBuilder("<ul>");
			for (Feed d : list) {
				User u = user(d.user);
				b.append("<li>").append(Html.esc(u == null ? "" : u.realname)).append("：").append(Html.esc(d.content)).append(" (")
						.append(d.comments.size()).append("评论，").append(d.likes.size()).append("赞)</li>");
			}
			return Reply.html(o.name + " 话题", b.append("</ul>").toString());
		}
		return Reply.notFound(r.path);
	}
}
