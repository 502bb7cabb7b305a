// Stand-in for the IM server that com.bratevex.im talks to (IMConstant): the UDP message server (login
// RLG01/RLG02, messages MSG01/MSG02/CMD01 relayed to every online recipient, acks ANS01/ANS02,
// heartbeat RHT01, logout RLO01, GET01 notices for long broadcasts), the UDP file server (UPL01-UPL04,
// DNL01-DNL04) and one HTTP listener for the GET01 fetch (/MSG_Receiver/servlet/OnlineMsgServlet) and
// the file store (/UploadModule/uploads/), which serves what was uploaded. All on 127.0.0.1.
// Members of a group, circle, organisation or link come from the function given to start (the main
// HTTP stand-in's state) and from the group lists each client logged in with.
package stubs;

import com.bratevex.im.IMConstant;
import com.bratevex.im.MessageSrv;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.GZIPOutputStream;

public class ImServer {

	static final String FETCH_PATH = "/MSG_Receiver/servlet/OnlineMsgServlet";
	static final String FILE_PATH = "/UploadModule/uploads/";
	/** The client finds the header's tab only at bytes 31..50 (MessageThread). */
	static final int HEADER_MIN = 31, HEADER_MAX = 50;
	/** Datagram size of the client's receive buffer and of every fragment but the last. */
	static final int FRAGMENT = 1024;
	/** A broadcast needing more fragments goes out as a GET01 notice and is fetched over HTTP. */
	static final int MAX_FRAGMENTS = 8;
	/** A session with no packet for three heartbeat periods is offline. */
	static final long SESSION_TIMEOUT = 3L * IMConstant.HEARTBEAT_TIMEOUT;
	static final int MAX_FILE = 20 * 1024 * 1024;
	static final Charset GBK = Charset.forName("GBK");

	static class Session {
		String userId, agent;
		boolean gzip;
		SocketAddress addr;
		Set<String> targets = new HashSet<String>();
		volatile long lastSeen;
	}

	/** A broadcast waiting to be fetched through GET01. */
	static class Stored {
		String params, xml;
		Set<String> recipients = ConcurrentHashMap.newKeySet();
	}

	static class Upload {
		int size, received;
		String folder, path;
		ByteArrayOutputStream data = new ByteArrayOutputStream();
	}

	private final Function<String, Set<String>> members;
	private final Map<String, Session> sessions = new ConcurrentHashMap<String, Session>();
	private final Map<String, Stored> stored = new ConcurrentHashMap<String, Stored>();
	private final Map<String, Upload> uploads = new ConcurrentHashMap<String, Upload>();
	private final Set<String> acks = ConcurrentHashMap.newKeySet();
	private DatagramSocket msgSocket, fileSocket;
	private HttpServer http;
	private ExecutorService sender, httpPool;
	private Path uploadDir;
	private volatile boolean running = true;

	private ImServer(Function<String, Set<String>> members) {
		this.members = members;
	}

	/** Starts the message and file UDP sockets and the HTTP listener on free ports of 127.0.0.1. */
	public static ImServer start(Function<String, Set<String>> members) throws IOException {
		return start(members, 0, 0, 0);
	}

	static ImServer start(Function<String, Set<String>> members, int msgPort, int filePort, int httpPort) throws IOException {
		ImServer s = new ImServer(members);
		InetAddress local = InetAddress.getByName("127.0.0.1");
		s.uploadDir = Files.createTempDirectory("im-uploads");
		s.msgSocket = new DatagramSocket(new InetSocketAddress(local, msgPort));
		s.fileSocket = new DatagramSocket(new InetSocketAddress(local, filePort));
		s.http = HttpServer.create(new InetSocketAddress(local, httpPort), 0);
		s.http.createContext(FETCH_PATH, s::handleFetch);
		s.http.createContext(FILE_PATH, s::handleFile);
		s.httpPool = Executors.newCachedThreadPool();
		s.http.setExecutor(s.httpPool);
		s.http.start();
		// One thread sends every message datagram, so fragments of a message are never interleaved.
		s.sender = Executors.newSingleThreadExecutor();
		Thread m = new Thread(s::messageLoop, "im-msg");
		m.setDaemon(true);
		m.start();
		Thread f = new Thread(s::fileLoop, "im-file");
		f.setDaemon(true);
		f.start();
		return s;
	}

	public int msgPort() {
		return msgSocket.getLocalPort();
	}

	public int filePort() {
		return fileSocket.getLocalPort();
	}

	public int httpPort() {
		return http.getAddress().getPort();
	}

	/** Directory of the file store (/UploadModule/uploads/ serves files below it). */
	public File uploadDir() {
		return uploadDir.toFile();
	}

	/** Points the app's IM address fields at this server. */
	public void point() {
		IMConstant.IM_MSG_SOCKET_IP = "127.0.0.1";
		IMConstant.IM_MSG_SOCKET_PORT = msgPort();
		IMConstant.IM_FILE_SOCKET_IP = "127.0.0.1";
		IMConstant.IM_FILE_SOCKET_PORT = filePort();
		IMConstant.IM_FILE_HTTP_PATH_PREFIX = "http://127.0.0.1:" + httpPort() + FILE_PATH;
		IMConstant.IM_MSG_HTTP_URL = "http://127.0.0.1:" + httpPort() + FETCH_PATH;
		try {
			// MessageSrv copies IM_MSG_HTTP_URL when its class is initialised.
			MessageSrv.URL = new URL(IMConstant.IM_MSG_HTTP_URL);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Whether the user has a live session. */
	public boolean isOnline(String userId) {
		return online().stream().anyMatch(x -> x.userId.equals(userId));
	}

	/** When the user's session last sent a packet (0 when off line). */
	public long lastSeen(String userId) {
		Session s = sessions.get(userId);
		return s == null ? 0 : s.lastSeen;
	}

	/** Whether the user acknowledged the message (ANS01/ANS02). */
	public boolean acked(String userId, String messageId) {
		return acks.contains(userId + ":" + messageId);
	}

	public void stop() {
		running = false;
		msgSocket.close();
		fileSocket.close();
		http.stop(0);
		httpPool.shutdownNow();
		sender.shutdownNow();
		try (Stream<Path> files = Files.walk(uploadDir)) {
			files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		} catch (IOException e) {
			// temporary files only
		}
	}

	// ---------------------------------------------------------------- message channel

	private void messageLoop() {
		byte[] buf = new byte[65535];
		while (running) {
			DatagramPacket p = new DatagramPacket(buf, buf.length);
			try {
				msgSocket.receive(p);
			} catch (IOException e) {
				continue;
			}
			try {
				onMessage(Arrays.copyOf(p.getData(), p.getLength()), p.getSocketAddress());
			} catch (RuntimeException e) {
				System.err.println("ImServer: bad packet: " + e);
			}
		}
	}

	/** Client packets: id,agent[,encoding] TAB \BOM CODE params \n body \EOM, UTF-8. */
	private void onMessage(byte[] data, SocketAddress from) {
		int tab = indexOf(data, (byte) '\t', 0);
		if (tab < 0) {
			return;
		}
		String[] head = new String(data, 0, tab, StandardCharsets.UTF_8).split(",");
		String text = new String(data, tab + 1, data.length - tab - 1, StandardCharsets.UTF_8);
		if (!text.startsWith("\\BOM") || !text.endsWith("\\EOM") || text.length() < 13) {
			return;
		}
		text = text.substring(4, text.length() - 4);
		int nl = text.indexOf('\n');
		if (nl < 5) {
			return;
		}
		String userId = head[0].trim();
		String code = text.substring(0, 5);
		String params = text.substring(5, nl);
		String body = text.substring(nl + 1);
		if ("RLG01".equals(code)) {
			login(userId, head, params, body, from);
			return;
		}
		Session s = sessionAt(from);
		if ("RHT01".equals(code) || "ANS01".equals(code) || "ANS02".equals(code)) {
			// Heartbeats and the recipients' acks keep the session alive; acks are noted.
			if (s != null) {
				s.lastSeen = System.currentTimeMillis();
				if (!"RHT01".equals(code)) {
					acks.add(s.userId + ":" + params.split(",")[0]);
				}
			}
			return;
		}
		if (s == null || !s.userId.equals(userId)) {
			return;
		}
		s.lastSeen = System.currentTimeMillis();
		if ("RLO01".equals(code)) {
			sessions.remove(s.userId, s);
		} else if ("MSG01".equals(code)) {
			broadcast(s, params, body);
		} else if ("MSG02".equals(code)) {
			p2p(s, params, body);
		} else if ("CMD01".equals(code)) {
			command(s, params, body);
		}
	}

	private void login(String userId, String[] head, String orgId, String body, SocketAddress from) {
		if (userId.isEmpty()) {
			return;
		}
		Session s = new Session();
		s.userId = userId;
		s.agent = head.length > 1 ? head[1].trim() : IMConstant.AGENT;
		s.gzip = head.length > 2 && "GZIP".equalsIgnoreCase(head[2].trim());
		s.addr = from;
		s.lastSeen = System.currentTimeMillis();
		addAll(s.targets, orgId);
		for (String line : body.split("\n")) {
			addAll(s.targets, line);
		}
		if (s.gzip && userId.length() + 1 + s.agent.length() + 5 > HEADER_MAX) {
			s.gzip = false;
		}
		if (userId.length() + 1 + s.agent.length() > HEADER_MAX) {
			System.err.println("ImServer: user id too long for the session header: " + userId);
			return;
		}
		for (Session old : sessions.values()) {
			if (old.addr.equals(from)) {
				sessions.remove(old.userId, old);
			}
		}
		sessions.put(userId, s);
		String credit = UUID.randomUUID().toString().replace("-", "");
		send(s, "RLG02" + "1," + credit + ",0," + online().size() + "\n");
	}

	/** MSG01 params: targetType,receivers(:),TYPE,level,messageId; body: the message XML. */
	private void broadcast(Session from, String params, String xml) {
		String[] p = params.split(",", -1);
		if (p.length < 5) {
			return;
		}
		String targetId = target(p[0], xml);
		if (targetId.isEmpty()) {
			send(from, "ERROR消息目标不存在\n");
			return;
		}
		Set<String> to = recipients(from, p[0], targetId, p[1]);
		send(from, "ANS01" + p[4] + "," + p[0] + "," + targetId + "\n");
		for (String userId : to) {
			Session s = sessions.get(userId);
			byte[] payload = payload(s, "MSG01" + params + "\n" + xml);
			if (fragments(s, payload) > MAX_FRAGMENTS) {
				Stored st = stored.computeIfAbsent(p[4], k -> new Stored());
				st.params = params;
				st.xml = xml;
				st.recipients.add(userId);
				send(s, "GET01" + p[4] + "\n");
			} else {
				send(s, payload);
			}
		}
	}

	/** MSG02 params: targetId,TYPE[,receivers(:)]; body: the 15 lines MessageSrv reads (line 6 = id). */
	private void p2p(Session from, String params, String body) {
		String[] p = params.split(",", -1);
		String[] lines = body.split("\n", -1);
		if (p.length < 2 || lines.length < 15) {
			return;
		}
		if (p[0].isEmpty()) {
			send(from, "ERROR消息目标不存在\n");
			return;
		}
		Set<String> to = recipients(from, IMConstant.SEND_TYPE_REN, p[0], p.length > 2 ? p[2] : "");
		send(from, "ANS02" + lines[6] + "\n");
		for (String userId : to) {
			send(sessions.get(userId), "MSG02" + params + "\n" + body);
		}
	}

	/** CMD01 params: targetType,targetId,messageId; body: XML. */
	private void command(Session from, String params, String xml) {
		String[] p = params.split(",", -1);
		if (p.length < 3) {
			return;
		}
		if (p[1].isEmpty()) {
			send(from, "ERROR消息目标不存在\n");
			return;
		}
		Set<String> to = recipients(from, p[0], p[1], "");
		send(from, "ANS01" + p[2] + "," + p[0] + "," + p[1] + "\n");
		for (String userId : to) {
			send(sessions.get(userId), "CMD01" + params + "\n" + xml);
		}
	}

	/**
	 * Online recipients other than the sender: the receivers named in the packet, else the target's
	 * members (as the HTTP stand-in knows them, plus whoever logged in with the target in a list);
	 * a person target with no members is that person.
	 */
	private Set<String> recipients(Session from, String targetType, String targetId, String receivers) {
		Set<String> ids = new LinkedHashSet<String>();
		for (String r : receivers.split("[:,]")) {
			if (!r.isEmpty()) {
				ids.add(r);
			}
		}
		if (ids.isEmpty() && !targetId.isEmpty()) {
			Set<String> m = members.apply(targetId);
			if (m != null) {
				ids.addAll(m);
			}
			if (IMConstant.SEND_TYPE_REN.equals(targetType)) {
				if (ids.isEmpty()) {
					ids.add(targetId);
				}
			} else {
				for (Session s : online()) {
					if (s.targets.contains(targetId)) {
						ids.add(s.userId);
					}
				}
			}
		}
		ids.remove(from.userId);
		ids.retainAll(online().stream().map(s -> s.userId).collect(Collectors.toSet()));
		return ids;
	}

	/** The target id: the XML tag that the target type stands for (as the client writes it). */
	private static String target(String targetType, String xml) {
		String tag = IMConstant.SEND_TYPE_QUAN.equals(targetType) ? "SubRange"
				: IMConstant.SEND_TYPE_WEI.equals(targetType) ? "Root"
				: IMConstant.SEND_TYPE_REN.equals(targetType) ? "Receiver" : "Range";
		int st = xml.indexOf("<" + tag + ">");
		int en = xml.indexOf("</" + tag + ">");
		return st >= 0 && en > st ? xml.substring(st + tag.length() + 2, en) : "";
	}

	private Set<Session> online() {
		long now = System.currentTimeMillis();
		Set<Session> set = new HashSet<Session>();
		for (Session s : sessions.values()) {
			if (now - s.lastSeen > SESSION_TIMEOUT) {
				sessions.remove(s.userId, s);
			} else {
				set.add(s);
			}
		}
		return set;
	}

	private Session sessionAt(SocketAddress addr) {
		for (Session s : sessions.values()) {
			if (s.addr.equals(addr)) {
				return s;
			}
		}
		return null;
	}

	private void send(Session s, String text) {
		send(s, payload(s, text));
	}

	/** \BOM + body + \EOM; the body gzipped GBK text for a client that asked for GZIP, else UTF-8. */
	private static byte[] payload(Session s, String text) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			out.write("\\BOM".getBytes(StandardCharsets.US_ASCII));
			if (s.gzip) {
				GZIPOutputStream gz = new GZIPOutputStream(out);
				gz.write(text.getBytes(GBK));
				gz.finish();
			} else {
				out.write(text.getBytes(StandardCharsets.UTF_8));
			}
			out.write("\\EOM".getBytes(StandardCharsets.US_ASCII));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return out.toByteArray();
	}

	/**
	 * The session header: userId,agent[,GZIP], the agent padded with spaces so that the tab falls
	 * at byte 31 or later, and further when the last fragment would be too short to hold \EOM.
	 */
	private static String header(Session s, byte[] payload) {
		String enc = s.gzip ? ",GZIP" : "";
		StringBuilder agent = new StringBuilder(s.agent);
		while (s.userId.length() + 1 + agent.length() + enc.length() < HEADER_MIN) {
			agent.append(' ');
		}
		while (true) {
			String head = s.userId + "," + agent + enc;
			int room = FRAGMENT - head.length() - 1;
			int rest = payload.length % room;
			if (head.length() + 1 + payload.length <= FRAGMENT || rest == 0 || rest >= 4 || head.length() >= HEADER_MAX) {
				return head;
			}
			agent.append(' ');
		}
	}

	private static int fragments(Session s, byte[] payload) {
		int room = FRAGMENT - header(s, payload).length() - 1;
		return (payload.length + room - 1) / room;
	}

	/** Whole datagrams below 1024 bytes; longer ones as 1024-byte fragments, each with the header. */
	private void send(Session s, byte[] payload) {
		if (s == null) {
			return;
		}
		sender.execute(() -> {
			byte[] head = (header(s, payload) + "\t").getBytes(StandardCharsets.US_ASCII);
			int room = FRAGMENT - head.length;
			boolean split = payload.length > room;
			try {
				for (int off = 0; off < payload.length; off += room) {
					int n = Math.min(room, payload.length - off);
					byte[] d = new byte[head.length + n];
					System.arraycopy(head, 0, d, 0, head.length);
					System.arraycopy(payload, off, d, head.length, n);
					msgSocket.send(new DatagramPacket(d, d.length, s.addr));
					// The client joins fragments in one shared buffer on a thread pool, and its
					// pool takes at most 20 packets at once: give each packet time to be handled.
					Thread.sleep(split ? 15 : 2);
				}
			} catch (IOException e) {
				System.err.println("ImServer: send failed: " + e);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
	}

	/** GET01 fetch: headers UserId and MessageId; the reply is MSG01 params \n XML in GBK. */
	private void handleFetch(HttpExchange ex) throws IOException {
		String userId = ex.getRequestHeaders().getFirst("UserId");
		String messageId = ex.getRequestHeaders().getFirst("MessageId");
		Stored st = messageId == null ? null : stored.get(messageId);
		if (st == null || userId == null || !st.recipients.remove(userId)) {
			reply(ex, 404, new byte[0], "text/plain");
			return;
		}
		if (st.recipients.isEmpty()) {
			stored.remove(messageId, st);
		}
		reply(ex, 200, ("MSG01" + st.params + "\n" + st.xml).getBytes(GBK), "text/plain; charset=GBK");
	}

	// ---------------------------------------------------------------- files

	/** GET /UploadModule/uploads/<path>: a file uploaded through UPL or placed in uploadDir(). */
	private void handleFile(HttpExchange ex) throws IOException {
		String rel = ex.getRequestURI().getPath().substring(FILE_PATH.length());
		File f = resolve(rel);
		if (!"GET".equals(ex.getRequestMethod()) || f == null || !f.isFile()) {
			reply(ex, 404, new byte[0], "text/plain");
			return;
		}
		String type = URLConnection.guessContentTypeFromName(f.getName());
		reply(ex, 200, Files.readAllBytes(f.toPath()), type == null ? "application/octet-stream" : type);
	}

	private static void reply(HttpExchange ex, int status, byte[] body, String type) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}

	private File resolve(String rel) {
		if (rel == null || rel.isEmpty()) {
			return null;
		}
		Path p = uploadDir.resolve(rel).normalize();
		return p.startsWith(uploadDir) ? p.toFile() : null;
	}

	private void fileLoop() {
		byte[] buf = new byte[4096];
		while (running) {
			DatagramPacket p = new DatagramPacket(buf, buf.length);
			try {
				fileSocket.receive(p);
				byte[] reply = onFile(Arrays.copyOf(p.getData(), p.getLength()));
				if (reply != null) {
					fileSocket.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
				}
			} catch (IOException e) {
				continue;
			} catch (RuntimeException e) {
				System.err.println("ImServer: bad file packet: " + e);
			}
		}
	}

	/** File packets: CODE params \n [data]. Returns the reply, or null for none. */
	private byte[] onFile(byte[] data) throws IOException {
		String text = fileText(data);
		return text == null ? fileData(data) : text.getBytes(StandardCharsets.UTF_8);
	}

	private String fileText(byte[] data) throws IOException {
		int nl = indexOf(data, (byte) '\n', 0);
		if (nl < 5) {
			return null;
		}
		String head = new String(data, 0, nl, StandardCharsets.UTF_8);
		String code = head.substring(0, 5);
		String[] p = head.substring(5).split(",", -1);
		if ("UPL01".equals(code)) {
			int size = parse(p[0]);
			if (size <= 0 || size > MAX_FILE) {
				return "UPL02,文件大小不符合要求\n";
			}
			Upload u = new Upload();
			u.size = size;
			u.folder = p.length > 1 ? folder(p[1]) : "im";
			String fileId = UUID.randomUUID().toString().replace("-", "");
			uploads.put(fileId, u);
			return "UPL02" + fileId + "\n";
		} else if ("UPL03".equals(code)) {
			Upload u = uploads.get(p[0]);
			if (u == null || p.length < 5) {
				return "UPL04-1,文件标识不存在\n";
			}
			synchronized (u) {
				if (u.path == null && parse(p[4]) == u.received) {
					int n = Math.min(data.length - nl - 1, u.size - u.received);
					u.data.write(data, nl + 1, n);
					u.received += n;
					if (u.received >= u.size) {
						String ext = p[1].matches("[A-Za-z0-9]{1,10}") ? p[1] : "dat";
						String path = u.folder + "/" + p[0] + "." + ext;
						File f = resolve(path);
						f.getParentFile().mkdirs();
						Files.write(f.toPath(), u.data.toByteArray());
						u.path = path;
						u.data = null;
					}
				}
				if (u.path != null) {
					return "UPL04" + u.size + "," + u.path + "\n";
				}
				// Nothing stored yet: an UPL04 of 0 would read as an error, so let the client resend.
				return u.received > 0 ? "UPL04" + u.received + "\n" : null;
			}
		} else if ("DNL01".equals(code)) {
			File f = resolve(p[0]);
			if (f == null || !f.isFile()) {
				return "DNL02文件不存在,0\n";
			}
			String name = f.getName();
			return "DNL02" + name.substring(name.lastIndexOf('.') + 1) + "," + f.length() + "\n";
		} else if ("DNL03".equals(code)) {
			File f = resolve(p[0]);
			int offset = p.length > 1 ? parse(p[1]) : -1;
			if (f == null || !f.isFile() || offset < 0 || offset > f.length()) {
				return "DNL04文件不存在,-1\n";
			}
		}
		return null;
	}

	/** DNL03 reply: DNL04path,offset \n and the file's bytes from offset, 1024 bytes at most in all. */
	private byte[] fileData(byte[] data) throws IOException {
		int nl = indexOf(data, (byte) '\n', 0);
		String head = new String(data, 0, nl, StandardCharsets.UTF_8);
		if (!head.startsWith("DNL03")) {
			return null;
		}
		String[] p = head.substring(5).split(",", -1);
		File f = resolve(p[0]);
		int offset = parse(p[1]);
		byte[] hb = ("DNL04" + p[0] + "," + offset + "\n").getBytes(StandardCharsets.UTF_8);
		byte[] d = new byte[hb.length + (int) Math.min(FRAGMENT - hb.length, f.length() - offset)];
		System.arraycopy(hb, 0, d, 0, hb.length);
		try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
			raf.seek(offset);
			raf.readFully(d, hb.length, d.length - hb.length);
		}
		return d;
	}

	private static String folder(String s) {
		String f = s.replaceAll("[^A-Za-z0-9_/-]", "").replaceAll("/+", "/").replaceAll("^/|/$", "");
		return f.isEmpty() ? "im" : f;
	}

	private static int parse(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	private static void addAll(Set<String> set, String list) {
		for (String id : list.split(",")) {
			if (!id.trim().isEmpty()) {
				set.add(id.trim());
			}
		}
	}

	private static int indexOf(byte[] data, byte b, int from) {
		for (int i = from; i < data.length; i++) {
			if (data[i] == b) {
				return i;
			}
		}
		return -1;
	}

	/** Runs alone: java stubs.ImServer [msgPort filePort httpPort] (free ports by default). */
	public static void main(String[] args) throws Exception {
		int m = args.length > 0 ? Integer.parseInt(args[0]) : 0;
		int f = args.length > 1 ? Integer.parseInt(args[1]) : 0;
		int h = args.length > 2 ? Integer.parseInt(args[2]) : 0;
		ImServer s = start(id -> Collections.<String>emptySet(), m, f, h);
		System.out.println("IM stand-in on 127.0.0.1: message UDP " + s.msgPort() + ", file UDP " + s.filePort()
				+ ", HTTP " + s.httpPort() + " (" + FETCH_PATH + ", " + FILE_PATH + ")");
		Thread.currentThread().join();
	}
}
