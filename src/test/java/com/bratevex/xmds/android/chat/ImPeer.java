/*
 * A UDP client on the loopback address that logs in as another user and speaks the IM protocol.
 * The constructor logs in with RLG01 and waits for RLG02, so a peer that exists is already online.
 * The send methods build MSG01 and MSG02 texts for groups, circles, files and people. receive()
 * rebuilds messages that span several datagrams and returns the first one that matches. close()
 * logs out with RLO01 before releasing the socket, which is why each test keeps peers in
 * try-with-resources.
 */
package com.bratevex.xmds.android.chat;

import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.function.Predicate;

import stubs.ImServer;

/** A second IM client in a test: logs in to the IM stand-in as another user and speaks the protocol in plain UTF-8. */
class ImPeer implements AutoCloseable {

	final String userId;
	private final DatagramSocket sock;
	private final InetAddress host;
	private final int port;

	ImPeer(ImServer im, String userId, String groupIds) throws IOException {
		this.userId = userId;
		this.host = InetAddress.getByName("127.0.0.1");
		this.port = im.msgPort();
		// Port 0 binds an ephemeral local port, so several peers can run at once.
		this.sock = new DatagramSocket(0, host);
		// Body "1\n" followed by the group ids and a newline; the tests pass an empty list.
		send("RLG01", "2", "1\n" + groupIds + "\n");
		receive("RLG02", 5000);
	}

	void send(String code, String params, String body) throws IOException {
		// The header is the user id with ",WAP" and a tab, then a literal backslash-BOM, the code,
		// its parameters, a newline and the body, ending with a literal backslash-EOM.
		byte[] b = (userId + ",WAP\t\\BOM" + code + params + "\n" + body + "\\EOM").getBytes(StandardCharsets.UTF_8);
		sock.send(new DatagramPacket(b, b.length, host, port));
	}

	/** A text to a group (targetType 1) or circle (4, with SubRange), as the protocol's MSG01. */
	void sendGroup(String targetType, String groupId, String messageId, String text) throws IOException {
		// Length is text.length(), the count of UTF-16 chars, not the UTF-8 byte count of the
		// body.
		String tag = "4".equals(targetType) ? "SubRange" : "Range";
		send("MSG01", targetType + ",,SIMPLE,NORMAL," + messageId, "<MessageID>" + messageId + "</MessageID><Sender>" + userId
				+ "</Sender><" + tag + ">" + groupId + "</" + tag + "><Type>SIMPLE</Type><Level>NORMAL</Level><Message><Length>"
				+ text.length() + "</Length><Title></Title><Body><![CDATA[" + text + "]]></Body><Date>2024/01/01 10:00:00</Date></Message>");
	}

	/** A file or picture already in the file store at path, to a group (MSG01 MULTIPART, the path as title). */
	void sendFile(String groupId, String messageId, String path) throws IOException {
		send("MSG01", "1,,MULTIPART,NORMAL," + messageId, "<MessageID>" + messageId + "</MessageID><Sender>" + userId
				+ "</Sender><Range>" + groupId + "</Range><Type>MULTIPART</Type><Level>NORMAL</Level><Message><Length>0</Length><Title>"
				+ path + "</Title><Body><![CDATA[]]></Body><Date>2024/01/01 10:00:00</Date></Message>");
	}

	/** A text to a person, as the protocol's MSG02 with its 15 lines. */
	void sendPerson(String to, String messageId, String text) throws IOException {
		send("MSG02", to + ",SIMPLE", userId + "@WAP\n2\n" + to + "\n\n\n\n" + messageId + "\n\n\nSIMPLE\nNORMAL\n\n\n2024/01/01 10:00:00\n" + text);
	}

	/** The next packet (its text after the header's tab, \BOM/\EOM stripped) that starts with the code and matches. */
	String receive(String code, long millis, Predicate<String> match) throws IOException {
		long end = System.currentTimeMillis() + millis;
		byte[] buf = new byte[65535];
		StringBuilder joined = new StringBuilder();
		while (System.currentTimeMillis() < end) {
			// The timeout is at least 1 ms, because a timeout of 0 would make receive block
			// forever once the deadline is nearly reached.
			sock.setSoTimeout((int) Math.max(1, end - System.currentTimeMillis()));
			DatagramPacket p = new DatagramPacket(buf, buf.length);
			try {
				sock.receive(p);
			} catch (SocketTimeoutException e) {
				break;
			}
			String s = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
			// Each datagram brings its own header, so only the text after its first tab is joined.
			// A packet with no tab is kept whole, since indexOf gives -1 and the substring starts
			// at 0.
			joined.append(s.substring(s.indexOf('\t') + 1));
			if (!joined.toString().endsWith("\\EOM")) {
				continue;
			}
			// The 4 chars cut from each end are the backslash-BOM and backslash-EOM markers. The
			// buffer is cleared so that the next message starts fresh.
			String text = joined.substring(4, joined.length() - 4);
			joined.setLength(0);
			// Complete messages with another code, or that fail the match, are dropped and not
			// kept for later calls.
			if (text.startsWith(code) && match.test(text)) {
				return text;
			}
		}
		// fail throws, so the return null after it is never reached.
		fail(userId + " received no " + code);
		return null;
	}

	String receive(String code, long millis) throws IOException {
		return receive(code, millis, t -> true);
	}

	@Override
	public void close() throws IOException {
		// Logout must be sent while the socket is still open, since send uses it.
		send("RLO01", "", "");
		sock.close();
	}
}
