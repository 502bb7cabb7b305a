// Stand-in for the sft tax-refund server (context /TaxApplySystem) and the login and pages of its NF
// tax-service site (context /NSFW_WW) that com.bratevex.xmds.android.sft talks to: enterprise users,
// tax applications with their states, amount confirmation, personal info, password change, in JSON.
// In-memory state seeded from stubs/sft-seed.txt; both contexts share one listener on 127.0.0.1.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

/**
 * start reads the seed before binding, so users, applications and NF user names exist before the
 * first request; seed lines are split on | with empty fields kept, and seeded passwords are stored
 * as lowercase MD5 hex so that login and pwChange can compare them, ignoring case, with the hex
 * the client sends. Each request has its query and form parameters merged, with the form body
 * winning on a duplicate key. Its handler then runs while holding this instance's lock, which
 * guards the shared maps, the list and lastApplyId against the cached thread pool. Replies are
 * flat string maps written as JSON whose code is "0000" on success; an unknown path gives 404 and
 * a RuntimeException gives 500 with its text. An application reaches the approved state only from
 * the seed, returns from rejected to submitted through updateApply, and moves from approved to the
 * debited state through readyToPay; addApply allows one application per user for the previous
 * calendar month.
 */
public class SftServer {

	/** Context paths of the two sites (sft.common.APPConstants SERVER_NAME / NF_SERVER_NAME). */
	static final String SFT_NAME = "/TaxApplySystem";
	static final String NF_NAME = "/NSFW_WW";

	/** States of a tax application, as SearchResultActivity names them. */
	static final String SUBMITTED = "1", REJECTED = "3", APPROVED = "4", DEBIT_OK = "7";

	static class User {
		String id, username, password, payerType, phoneNum, frxm, registAddress;
	}

	static class Apply {
		String id, userId, state, applySubmitTime, startDate, endDate, ticketAccount;
	}

	private final Map<String, User> usersById = new LinkedHashMap<String, User>();
	private final Map<String, User> usersByName = new HashMap<String, User>();
	private final List<Apply> applies = new ArrayList<Apply>();
	private final Set<String> nfUsers = new HashSet<String>();
	private int lastApplyId;

	private HttpServer server;
	private ExecutorService pool;

	public static SftServer start(int port) throws IOException {
		SftServer s = new SftServer();
		s.seed(openSeed());
		s.server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		s.server.createContext(SFT_NAME + "/", s::handleSft);
		s.server.createContext(NF_NAME + "/", s::handleNf);
		s.pool = Executors.newCachedThreadPool();
		s.server.setExecutor(s.pool);
		s.server.start();
		return s;
	}

	public int port() {
		return server.getAddress().getPort();
	}

	/** Points the sft sub-app at this server (address fields only; context names stay). */
	public void point() {
		com.bratevex.xmds.android.sft.common.APPConstants.SERVER_IP = "127.0.0.1";
		com.bratevex.xmds.android.sft.common.APPConstants.NF_SERVER_IP = "127.0.0.1";
		com.bratevex.xmds.android.sft.common.APPConstants.SERVER_PORT = String.valueOf(port());
	}

	public void stop() {
		server.stop(0);
		pool.shutdownNow();
	}

	public static void main(String[] args) throws IOException {
		SftServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 7001);
		System.out.println("sft server on http://127.0.0.1:" + s.port() + SFT_NAME + " and " + NF_NAME);
	}

	// ---- seed ----

	private static InputStream openSeed() throws IOException {
		InputStream in = SftServer.class.getResourceAsStream("sft-seed.txt");
		if (in != null) {
			return in;
		}
		File f = new File(System.getProperty("sft.seed", "stubs/sft-seed.txt"));
		return new FileInputStream(f);
	}

	private void seed(InputStream in) throws IOException {
		String text;
		try {
			text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} finally {
			in.close();
		}
		for (String line : text.split("\r?\n")) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			String[] f = line.split("\\|", -1);
			if ("user".equals(f[0])) {
				User u = new User();
				u.id = f[1];
				u.username = f[2];
				u.password = md5(f[3]);
				u.payerType = f[4];
				u.phoneNum = f[5];
				u.frxm = f[6];
				u.registAddress = f[7];
				usersById.put(u.id, u);
				usersByName.put(u.username, u);
			} else if ("apply".equals(f[0])) {
				Apply a = new Apply();
				a.id = f[1];
				a.userId = f[2];
				a.state = f[3];
				a.applySubmitTime = f[4];
				a.startDate = f[5];
				a.endDate = f[6];
				a.ticketAccount = f[7];
				applies.add(a);
				lastApplyId = Math.max(lastApplyId, Integer.parseInt(a.id));
			} else if ("nf".equals(f[0])) {
				nfUsers.add(f[1]);
			}
		}
	}

	// ---- sft site ----

	private void handleSft(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath().substring(SFT_NAME.length());
			String body = readBody(ex);
			Map<String, String> p = params(ex, body);
			Map<String, String> r;
			synchronized (this) {
				switch (path) {
				case "/mobilelogin1":
					r = login(p);
					break;
				case "/taxApply/currentState1":
					r = currentState(p);
					break;
				case "/taxApply/addTaxApply2":
					r = addApply(p);
					break;
				case "/taxApply/updateTaxApply2":
					r = updateApply(p);
					break;
				case "/taxApply/readyToPay":
					r = readyToPay(p, parseJson(body));
					break;
				case "/enterprise/show1":
					r = show(p);
					break;
				case "/enterprise/pwChange1":
					r = pwChange(p);
					break;
				default:
					send(ex, 404, "text/plain;charset=UTF-8", "not found");
					return;
				}
			}
			send(ex, 200, "application/json;charset=UTF-8", toJson(r));
		} catch (RuntimeException e) {
			send(ex, 500, "text/plain;charset=UTF-8", String.valueOf(e));
		}
	}

	/** POST username, password (MD5 hex): code/id/payerType/username. */
	private Map<String, String> login(Map<String, String> p) {
		User u = usersByName.get(p.get("username"));
		if (u == null) {
			return fail("0001", "您还不是纳税用户，无法使用此应用");
		}
		if (!u.password.equalsIgnoreCase(String.valueOf(p.get("password")))) {
			return fail("0002", "密码错误");
		}
		Map<String, String> r = ok("登录成功");
		r.put("id", u.id);
		r.put("payerType", u.payerType);
		r.put("username", u.username);
		return r;
	}

	/** ?id=userId: the user's latest application, "0001" when there is none. */
	private Map<String, String> currentState(Map<String, String> p) {
		String userId = p.get("id");
		if (!usersById.containsKey(userId)) {
			return fail("0002", "用户不存在");
		}
		Apply a = latest(userId);
		if (a == null) {
			Map<String, String> r = new LinkedHashMap<String, String>();
			r.put("code", "0001");
			r.put("message", "您还没有申报");
			return r;
		}
		Map<String, String> r = ok("");
		r.put("id", a.id);
		r.put("state", a.state);
		r.put("applySubmitTime", a.applySubmitTime);
		r.put("startDate", a.startDate);
		r.put("endDate", a.endDate);
		r.put("ticketAccount", a.ticketAccount);
		return r;
	}

	/** ?userId&totalAccount&userType (userName, taxAccount, encludetax unused): a new application for last month. */
	private Map<String, String> addApply(Map<String, String> p) {
		User u = usersById.get(p.get("userId"));
		if (u == null) {
			return fail("0002", "用户不存在");
		}
		if (!u.payerType.equals(p.get("userType"))) {
			return fail("0006", "您的用户类型不符合当前申报要求");
		}
		String total = amount(p.get("totalAccount"));
		if (total == null) {
			return fail("0003", "发票总额填写不正确");
		}
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
		Calendar c = Calendar.getInstance();
		c.add(Calendar.MONTH, -1);
		c.set(Calendar.DATE, 1);
		String start = day.format(c.getTime());
		c.set(Calendar.DATE, c.getActualMaximum(Calendar.DAY_OF_MONTH));
		String end = day.format(c.getTime());
		for (Apply old : applies) {
			if (old.userId.equals(u.id) && old.startDate.equals(start)) {
				return fail("0004", "本期已申报，请勿重复申报");
			}
		}
		Apply a = new Apply();
		a.id = String.valueOf(++lastApplyId);
		a.userId = u.id;
		a.state = SUBMITTED;
		a.applySubmitTime = now();
		a.startDate = start;
		a.endDate = end;
		a.ticketAccount = total;
		applies.add(a);
		Map<String, String> r = ok("申报成功");
		r.put("id", a.id);
		return r;
	}

	/** ?id=applyId&totalAccount (taxAccount, encludetax unused): a rejected application is corrected and resubmitted. */
	private Map<String, String> updateApply(Map<String, String> p) {
		Apply a = find(p.get("id"));
		if (a == null) {
			return fail("0002", "申报记录不存在");
		}
		if (!REJECTED.equals(a.state)) {
			return fail("0005", "当前申报状态不能修改");
		}
		String total = amount(p.get("totalAccount"));
		if (total == null) {
			return fail("0003", "发票总额填写不正确");
		}
		a.ticketAccount = total;
		a.state = SUBMITTED;
		a.applySubmitTime = now();
		return ok("修改成功");
	}

	/**
	 * ?id=applyId, body {"id":userId}: the owner confirms the amount of an approved application; the
	 * stand-in has no bank, so the debit is done at once and succeeds.
	 */
	private Map<String, String> readyToPay(Map<String, String> p, Map<String, String> body) {
		Apply a = find(p.get("id"));
		if (a == null || !a.userId.equals(body.get("id"))) {
			return fail("0002", "申报记录不存在");
		}
		if (!APPROVED.equals(a.state)) {
			return fail("0005", "当前申报状态不能确认金额");
		}
		a.state = DEBIT_OK;
		return ok("确认成功");
	}

	/** ?userId: the enterprise's details. */
	private Map<String, String> show(Map<String, String> p) {
		User u = usersById.get(p.get("userId"));
		if (u == null) {
			return fail("0002", "用户不存在");
		}
		Map<String, String> r = ok("");
		r.put("id", u.id);
		r.put("username", u.username);
		r.put("phoneNum", u.phoneNum);
		r.put("frxm", u.frxm);
		r.put("registAddress", u.registAddress);
		return r;
	}

	/** ?pw1&pw2&password&username (passwords as MD5 hex). */
	private Map<String, String> pwChange(Map<String, String> p) {
		User u = usersByName.get(p.get("username"));
		if (u == null) {
			return fail("0002", "用户不存在");
		}
		if (!u.password.equalsIgnoreCase(String.valueOf(p.get("password")))) {
			return fail("0003", "原密码不正确");
		}
		String pw1 = p.get("pw1");
		if (pw1 == null || pw1.isEmpty() || !pw1.equals(p.get("pw2"))) {
			return fail("0004", "两次密码不一致");
		}
		u.password = pw1.toLowerCase();
		Map<String, String> r = ok("修改成功");
		r.put("id", u.id);
		return r;
	}

	private Apply latest(String userId) {
		Apply last = null;
		for (Apply a : applies) {
			if (a.userId.equals(userId)) {
				last = a;
			}
		}
		return last;
	}

	private Apply find(String id) {
		for (Apply a : applies) {
			if (a.id.equals(id)) {
				return a;
			}
		}
		return null;
	}

	/** A non-negative amount with two decimals, or null. */
	private static String amount(String s) {
		try {
			BigDecimal d = new BigDecimal(s.trim());
			return d.signum() < 0 ? null : d.setScale(2, RoundingMode.HALF_UP).toPlainString();
		} catch (RuntimeException e) {
			return null;
		}
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	private static Map<String, String> ok(String message) {
		Map<String, String> r = new LinkedHashMap<String, String>();
		r.put("code", "0000");
		r.put("message", message);
		return r;
	}

	/** Failure replies carry an empty id, so screens that need "id" present still show the message. */
	private static Map<String, String> fail(String code, String message) {
		Map<String, String> r = new LinkedHashMap<String, String>();
		r.put("code", code);
		r.put("id", "");
		r.put("message", message);
		return r;
	}

	// ---- NF site ----

	private static final String[][] NF_PAGES = {
			{ "/taxManage/taxReport/TaxRePortMain-findByReporttypeTab.action", "维权投诉" },
			{ "/taxManage/taxAdvisory/TaxadvisoryMain-listTab.action", "纳税咨询" },
			{ "/taxManage/taxSuggestion/TaxsuggestionMain-findListTab.action", "纳税建议" },
			{ "/message/Message-findByMessageType.action", "通知公告" } };

	private void handleNf(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath().substring(NF_NAME.length());
			Map<String, String> p = params(ex, readBody(ex));
			if ("/wwLogin.action".equals(path)) {
				Map<String, String> r = new LinkedHashMap<String, String>();
				synchronized (this) {
					if (nfUsers.contains(p.get("userName"))) {
						r.put("code", "0000");
						r.put("message", "登录成功");
					} else {
						r.put("code", "0001");
						r.put("message", "用户未在纳税服务平台注册");
					}
				}
				send(ex, 200, "application/json;charset=UTF-8", toJson(r));
				return;
			}
			for (String[] page : NF_PAGES) {
				if (page[0].equals(path)) {
					send(ex, 200, "text/html;charset=UTF-8", "<html><head><meta charset=\"UTF-8\"><title>" + page[1]
							+ "</title></head><body><h3>" + page[1] + "</h3></body></html>");
					return;
				}
			}
			send(ex, 404, "text/plain;charset=UTF-8", "not found");
		} catch (RuntimeException e) {
			send(ex, 500, "text/plain;charset=UTF-8", String.valueOf(e));
		}
	}

	// ---- HTTP and JSON ----

	private static String readBody(HttpExchange ex) throws IOException {
		InputStream in = ex.getRequestBody();
		String s = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		in.close();
		return s;
	}

	/** Query string parameters, plus the body when it is a form. */
	private static Map<String, String> params(HttpExchange ex, String body) {
		Map<String, String> p = new HashMap<String, String>();
		decodeForm(ex.getRequestURI().getRawQuery(), p);
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
			decodeForm(body, p);
		}
		return p;
	}

	private static void decodeForm(String s, Map<String, String> p) {
		if (s == null || s.isEmpty()) {
			return;
		}
		for (String pair : s.split("&")) {
			int i = pair.indexOf('=');
			String k = i < 0 ? pair : pair.substring(0, i);
			String v = i < 0 ? "" : pair.substring(i + 1);
			p.put(decode(k), decode(v));
		}
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	/** Gzip only when the request asks for it (SetPersonPwdActivity does and gunzips; the sft screens don't). */
	private static void send(HttpExchange ex, int status, String type, String text) throws IOException {
		byte[] data = text.getBytes(StandardCharsets.UTF_8);
		String accept = ex.getRequestHeaders().getFirst("Accept-Encoding");
		if (accept != null && accept.contains("gzip")) {
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			GZIPOutputStream gz = new GZIPOutputStream(bo);
			gz.write(data);
			gz.close();
			data = bo.toByteArray();
			ex.getResponseHeaders().set("Content-Encoding", "gzip");
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, data.length);
		OutputStream out = ex.getResponseBody();
		out.write(data);
		out.close();
	}

	private static String toJson(Map<String, String> m) {
		StringBuilder sb = new StringBuilder("{");
		for (Map.Entry<String, String> e : m.entrySet()) {
			if (sb.length() > 1) {
				sb.append(',');
			}
			quote(sb, e.getKey());
			sb.append(':');
			if (e.getValue() == null) {
				sb.append("null");
			} else {
				quote(sb, e.getValue());
			}
		}
		return sb.append('}').toString();
	}

	private static void quote(StringBuilder sb, String s) {
		sb.append('"');
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\') {
				sb.append('\\').append(c);
			} else if (c < 0x20) {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		sb.append('"');
	}

	/** Reads a flat JSON object of string/number/literal values; anything else gives an empty map. */
	static Map<String, String> parseJson(String s) {
		Map<String, String> m = new HashMap<String, String>();
		int[] pos = { skip(s, 0) };
		if (pos[0] >= s.length() || s.charAt(pos[0]) != '{') {
			return m;
		}
		pos[0] = skip(s, pos[0] + 1);
		try {
			while (pos[0] < s.length() && s.charAt(pos[0]) != '}') {
				String key = readString(s, pos);
				pos[0] = skip(s, pos[0]);
				if (s.charAt(pos[0]) != ':') {
					return new HashMap<String, String>();
				}
				pos[0] = skip(s, pos[0] + 1);
				String value;
				if (s.charAt(pos[0]) == '"') {
					value = readString(s, pos);
				} else {
					int start = pos[0];
					while (pos[0] < s.length() && ",} \t\r\n".indexOf(s.charAt(pos[0])) < 0) {
						pos[0]++;
					}
					value = s.substring(start, pos[0]);
					if ("null".equals(value)) {
						value = null;
					}
				}
				m.put(key, value);
				pos[0] = skip(s, pos[0]);
				if (s.charAt(pos[0]) == ',') {
					pos[0] = skip(s, pos[0] + 1);
				}
			}
		} catch (RuntimeException e) {
			return new HashMap<String, String>();
		}
		return m;
	}

	private static int skip(String s, int i) {
		while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
			i++;
		}
		return i;
	}

	private static String readString(String s, int[] pos) {
		if (s.charAt(pos[0]) != '"') {
			throw new IllegalArgumentException("string expected");
		}
		StringBuilder sb = new StringBuilder();
		int i = pos[0] + 1;
		while (s.charAt(i) != '"') {
			char c = s.charAt(i++);
			if (c == '\\') {
				char e = s.charAt(i++);
				switch (e) {
				case 'n': sb.append('\n'); break;
				case 't': sb.append('\t'); break;
				case 'r': sb.append('\r'); break;
				case 'b': sb.append('\b'); break;
				case 'f': sb.append('\f'); break;
				case 'u': sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
				default: sb.append(e);
				}
			} else {
				sb.append(c);
			}
		}
		pos[0] = i + 1;
		return sb.toString();
	}

	static String md5(String s) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
