// Stand-in for the app's main HTTP server (APPConstants SERVER_IP:SERVER_PORT + SERVER_NAME + APPUrl paths)
// and for its web site (SERVER_IP:TOPIC_PORT + TOPIC_SERVER_NAME: the CMS pages and topics), both on
// 127.0.0.1. This file is the HTTP plumbing: parameters from the query string, a url-encoded body or a
// multipart body (boundary *****, part file1), replies gzipped when the request's Accept-Encoding names
// gzip, one-line XML with root <ROOT>. What each path does is in Routes; the data is in StubState.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

public class MainServer {

	/** The context names the app's APPConstants.SERVER_NAME and TOPIC_SERVER_NAME hold. */
	static final String NAME = "/weiqun", TOPIC_NAME = "/weiqunweb";

	private final StubState state;
	private final Routes routes;
	private HttpServer main, topic;
	private ExecutorService pool;
	/** The address of each request, query string included, as a server's access log keeps it. */
	public final List<String> accessLog = new CopyOnWriteArrayList<String>();

	private MainServer(StubState state) {
		this.state = state;
		this.routes = new Routes(state);
	}

	/** Starts on that port of 127.0.0.1 (0 = a free one), the web site on a free port. */
	public static MainServer start(int port) throws IOException {
		return start(port, 0);
	}

	public static MainServer start(int port, int topicPort) throws IOException {
		MainServer s = new MainServer(StubState.seeded());
		InetAddress lo = InetAddress.getByName("127.0.0.1");
		s.pool = Executors.newCachedThreadPool();
		s.main = HttpServer.create(new InetSocketAddress(lo, port), 0);
		s.main.createContext(NAME + "/", ex -> s.handle(ex, false));
		s.main.setExecutor(s.pool);
		s.topic = HttpServer.create(new InetSocketAddress(lo, topicPort), 0);
		s.topic.createContext(TOPIC_NAME + "/", ex -> s.handle(ex, true));
		s.topic.setExecutor(s.pool);
		s.main.start();
		s.topic.start();
		return s;
	}

	public int port() {
		return main.getAddress().getPort();
	}

	public int topicPort() {
		return topic.getAddress().getPort();
	}

	public StubState state() {
		return state;
	}

	public void stop() {
		main.stop(0);
		topic.stop(0);
		pool.shutdownNow();
	}

	/** Runs alone: java stubs.MainServer [port [topicPort]] (8080 and 8081 by default, the app's own ports). */
	public static void main(String[] a) throws Exception {
		MainServer s = start(a.length > 0 ? Integer.parseInt(a[0]) : 8080, a.length > 1 ? Integer.parseInt(a[1]) : 8081);
		System.out.println("main server on http://127.0.0.1:" + s.port() + NAME + ", web pages on http://127.0.0.1:"
				+ s.topicPort() + TOPIC_NAME);
		Thread.currentThread().join();
	}

	// ---- request and reply ----

	/** One request: its parameters (query string, then body), an uploaded file1 part, and the address it came to. */
	static final class Req {
		final Map<String, String> p = new HashMap<String, String>();
		String path, fileName, base;
		byte[] file;

		String get(String k) {
			String v = p.get(k);
			return v == null ? "" : v.trim();
		}

		boolean has(String k) {
			return !get(k).isEmpty();
		}

		/** A path in the seed or state that starts with "/" becomes an address on this server. */
		String abs(String url) {
			return url != null && url.startsWith("/") ? base + url : url;
		}
	}

	static final class Reply {
		final String type;
		final byte[] data;
		final int status;

		Reply(int status, String type, byte[] data) {
			this.status = status;
			this.type = type;
			this.data = data;
		}

		static Reply xml(String s) {
			return new Reply(200, "text/xml;charset=UTF-8", s.getBytes(StandardCharsets.UTF_8));
		}

		static Reply text(String s) {
			return new Reply(200, "text/plain;charset=UTF-8", s.getBytes(StandardCharsets.UTF_8));
		}

		static Reply html(String title, String body) {
			String page = "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><meta name=\"viewport\" content=\"width=device-width\">"
					+ "<title>" + Html.esc(title) + "</title></head><body><h3>" + Html.esc(title) + "</h3>" + body + "</body></html>";
			return new Reply(200, "text/html;charset=UTF-8", page.getBytes(StandardCharsets.UTF_8));
		}

		static Reply notFound(String path) {
			return new Reply(404, "text/plain;charset=UTF-8", ("not found: " + path).getBytes(StandardCharsets.UTF_8));
		}
	}

	/** One-line XML under <ROOT>, no whitespace between tags; empty values are left out. */
	static final class Xml {
		private final StringBuilder b = new StringBuilder("<ROOT>");

		Xml code(String code, String message) {
			return leaf("code", code).leaf("message", message);
		}

		Xml open(String tag) {
			b.append('<').append(tag).append('>');
			return this;
		}

		Xml close(String tag) {
			b.append("</").append(tag).append('>');
			return this;
		}

		/** Text as is (markup the builder has no call for). */
		Xml raw(String s) {
			b.append(s);
			return this;
		}

		Xml leaf(String tag, Object value) {
			String v = value == null ? "" : value.toString();
			if (!v.isEmpty()) {
				b.append('<').append(tag).append('>').append(esc(v)).append("</").append(tag).append('>');
			}
			return this;
		}

		Reply done() {
			return Reply.xml(b.append("</ROOT>").toString());
		}

		/** Text with markup characters goes in CDATA, which every reader of the app keeps whole. */
		static String esc(String s) {
			if (s.indexOf('<') < 0 && s.indexOf('>') < 0 && s.indexOf('&') < 0) {
				return s;
			}
			return "<![CDATA[" + s.replace("]]>", "]]]]><![CDATA[>") + "]]>";
		}
	}

	static final class Html {
		static String esc(String s) {
			return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
		}
	}

	private void handle(HttpExchange ex, boolean site) throws IOException {
		Reply reply;
		accessLog.add(ex.getRequestURI().toString());
		try {
			Req r = read(ex);
			String context = site ? TOPIC_NAME : NAME;
			r.path = ex.getRequestURI().getPath().substring(context.length());
			String host = ex.getRequestHeaders().getFirst("Host");
			host = host == null || host.isEmpty() ? "127.0.0.1" : host.replaceAll(":\\d+$", "");
			r.base = "http://" + host + ":" + port() + NAME;
			synchronized (state) {
				reply = site ? routes.site(r) : routes.handle(r);
			}
		} catch (Exception e) {
			e.printStackTrace();
			reply = new Reply(500, "text/plain;charset=UTF-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
		byte[] data = reply.data;
		String accept = ex.getRequestHeaders().getFirst("Accept-Encoding");
		if (accept != null && accept.toLowerCase().contains("gzip")) {
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			try (GZIPOutputStream gz = new GZIPOutputStream(bo)) {
				gz.write(data);
			}
			data = bo.toByteArray();
			ex.getResponseHeaders().set("Content-Encoding", "gzip");
		}
		ex.getResponseHeaders().set("Content-Type", reply.type);
		ex.sendResponseHeaders(reply.status, data.length == 0 ? -1 : data.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(data);
		}
	}

	private static Req read(HttpExchange ex) throws IOException {
		Req r = new Req();
		form(ex.getRequestURI().getRawQuery(), r.p);
		byte[] body = ex.getRequestBody().readAllBytes();
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.toLowerCase().startsWith("multipart/form-data")) {
			int i = type.indexOf("boundary=");
			multipart(body, i < 0 ? "*****" : type.substring(i + 9).trim(), r);
		} else if (body.length > 0 && (type == null || type.toLowerCase().contains("x-www-form-urlencoded"))) {
			form(new String(body, StandardCharsets.ISO_8859_1), r.p);
		}
		return r;
	}

	/** Url-encoded pairs; the bytes are UTF-8 (raw or %-escaped). The first value of a name wins. */
	static void form(String raw, Map<String, String> into) {
		if (raw == null || raw.isEmpty()) {
			return;
		}
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			String k = decode(eq < 0 ? pair : pair.substring(0, eq));
			String v = eq < 0 ? "" : decode(pair.substring(eq + 1));
			if (!k.isEmpty()) {
				into.putIfAbsent(k, v);
			}
		}
	}

	private static String decode(String s) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte[] in = s.getBytes(StandardCharsets.ISO_8859_1);
		for (int i = 0; i < in.length; i++) {
			if (in[i] == '+') {
				b.write(' ');
			} else if (in[i] == '%' && i + 2 < in.length && Character.digit(in[i + 1], 16) >= 0 && Character.digit(in[i + 2], 16) >= 0) {
				b.write(Character.digit(in[i + 1], 16) * 16 + Character.digit(in[i + 2], 16));
				i += 2;
			} else {
				b.write(in[i]);
			}
		}
		return new String(b.toByteArray(), StandardCharsets.UTF_8);
	}

	/** Parts of a multipart body: the file part's name and bytes, other parts as parameters. */
	private static void multipart(byte[] body, String boundary, Req r) {
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
				break;
			}
			int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			int next = indexOf(body, delim, start);
			if (headEnd < 0 || next < 0) {
				break;
			}
			String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
			int dataEnd = next - 2 >= headEnd + 4 ? next - 2 : next;
			byte[] data = java.util.Arrays.copyOfRange(body, headEnd + 4, dataEnd);
			String name = attr(head, "name");
			String fileName = attr(head, "filename");
			if (fileName != null) {
				r.fileName = fileName;
				r.file = data;
			} else if (name != null) {
				r.p.putIfAbsent(name, new String(data, StandardCharsets.UTF_8));
			}
			pos = next;
		}
	}

	private static String attr(String head, String key) {
		for (String piece : head.split(";|\r\n")) {
			String t = piece.trim();
			if (t.startsWith(key + "=")) {
				String v = t.substring(key.length() + 1);
				return v.startsWith("\"") && v.endsWith("\"") && v.length() >= 2 ? v.substring(1, v.length() - 1) : v;
			}
		}
		return null;
	}

	private static int indexOf(byte[] data, byte[] pat, int from) {
		outer: for (int i = Math.max(from, 0); i <= data.length - pat.length; i++) {
			for (int j = 0; j < pat.length; j++) {
				if (data[i + j] != pat[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}
}
