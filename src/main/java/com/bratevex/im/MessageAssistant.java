/*
 * Rebuilds framed messages from received chunks and passes each complete message to
 * MessageSrv.process. Each run checks whether the chunk starts with the "\BOM" marker and ends
 * with the "\EOM" marker. Chunks of a split message are appended to the static tmpPacket, which
 * every instance shares, so chunks must be run one at a time in arrival order. Once a packet has
 * both markers, the body between them is gunzipped and decoded as GBK when the encoding is GZIP.
 * Otherwise the body is decoded with the platform charset.
 */
package com.bratevex.im;

import com.bratevex.im.message.MessageReceiveHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.zip.GZIPInputStream;

public class MessageAssistant implements Runnable {
	/**
	 * Both marker lengths are 4, because the Java literal "\\BOM" is a backslash followed by three
	 * letters.
	 */
	private static final int START_LENGTH = "\\BOM".length();
	private static final int END_LENGTH = "\\EOM".length();
	/**
	 * Holds the bytes received so far of a message that has started but not yet ended; null when
	 * no message is pending.
	 */
	private static byte[] tmpPacket = null;

	private byte[] data = null;
	private int len;
	private String ip;
	private int port;
	private String session;
	private String agent;
	private String acceptEncoding;
	private MessageReceiveHandler handler = null;
	private UDPClient udp = null;

	public MessageAssistant(byte[] data, int len, String ip, int port
			, String session, String agent, String acceptEncoding
			, UDPClient udp, MessageReceiveHandler handler) {
		this.data = data;
		this.len = len;
		this.ip = ip;
		this.port = port;
		this.session = session;
		this.agent = agent;
		this.udp = udp;
		this.handler = handler;
		this.acceptEncoding = acceptEncoding;
	}

	@Override
	public void run() {
		byte[] packet = null;
		// Precondition: len must be at least 4, or these substring constructors throw
		// IndexOutOfBoundsException.
		boolean given = "\\BOM".equals(new String(data, 0, START_LENGTH));
		boolean gain = "\\EOM".equals(new String(data, len-END_LENGTH, END_LENGTH));
		// exrLen is 7 for "GZIP" (4+3) and 2 for an empty encoding. With len 1000, a 10-character
		// session, agent "WAP" and GZIP, the total is 1020, which is below 1024, so the first
		// branch handles the chunk.
		int exrLen = acceptEncoding.length();
		if(exrLen > 0)
			exrLen += 3;
		else
			exrLen = 2;
		// 1个完整的数据包
		if((len + session.length() + agent.length() + exrLen) < 1024) {
			// A start marker in this branch always clears tmpPacket, so any pending partial
			// message is dropped.
			if(given) {
				if(!gain) {
					System.err.println("违反协议的数据包(001)：未包含结束符");
				} else {
					packet = new byte[len];
					System.arraycopy(data, 0, packet, 0, len);
				}
				tmpPacket = null;
			} else {						
				// A chunk with only an end marker can complete a message only when an earlier
				// prefix is pending.
				if(gain){
					if(tmpPacket == null) {
						System.err.println("违反协议的数据包(002)：无法进行包拼接");
					} else {
						packet = new byte[tmpPacket.length+len];
						System.arraycopy(tmpPacket, 0, packet, 0, tmpPacket.length);
						System.arraycopy(data, 0, packet, tmpPacket.length, len);
					}
				} else {
					// The joined result is used only if it ends with "\EOM". It is never stored
					// back into tmpPacket.
					if(tmpPacket == null) {
						System.err.println("违反协议的数据包(003)：无法进行包拼接");
					} else {
						byte[] slice = new byte[tmpPacket.length+len];
						System.arraycopy(tmpPacket, 0, slice, 0, tmpPacket.length);
						System.arraycopy(data, 0, slice, tmpPacket.length, len);
						if(!"\\EOM".equals(new String(slice, slice.length-END_LENGTH, END_LENGTH))) {
							System.err.println("违反协议的数据包(004)：未包含结束符");
						} else {
							packet = slice;
						}
					}
				}
			}
		} else {
			// 包含部分的数据包
			if(given) {
				// A large chunk that starts but does not end replaces any pending prefix and waits
				// for later chunks.
				if(gain){
					packet = new byte[len];
					System.arraycopy(data, 0, packet, 0, len);
				}else{
					byte[] temp = new byte[len];
					System.arraycopy(data, 0, temp, 0, len);
					tmpPacket = temp;
				}
			} else {
				if(gain){
					if(tmpPacket == null) {
						System.err.println("违反协议的数据包(005)：无法进行包拼接");
					} else {
						byte[] temp = new byte[tmpPacket.length+len];
						System.arraycopy(tmpPacket, 0, temp, 0, tmpPacket.length);
						System.arraycopy(data, 0, temp, tmpPacket.length, len);
						packet = temp;
					}
				} else {
					// A middle chunk with neither marker grows the pending prefix.
					if(tmpPacket == null) {
						System.err.println("违反协议的数据包(006)：无法进行包拼接");
					} else {
						byte[] temp = new byte[tmpPacket.length+len];
						System.arraycopy(tmpPacket, 0, temp, 0, tmpPacket.length);
						System.arraycopy(data, 0, temp, tmpPacket.length, len);
						tmpPacket = temp;
					}
				}
			}
		}
		// The assembled packet is checked again, because joined pieces may still lack a marker.
		if(packet != null) {
			// 验证是否以起始符/结束符为开头/结尾的数据包
			given = "\\BOM".equals(new String(packet, 0, "\\BOM".length()));
			gain = "\\EOM".equals(new String(packet, packet.length-"\\EOM".length(), "\\EOM".length()));
			if(given && gain) {
				String msgStr = null;
				if("GZIP".equalsIgnoreCase(acceptEncoding)) {
					// The body excludes both markers: a 108-byte packet gives 100 compressed
					// bytes.
					byte[] zdata = new byte[packet.length - "\\BOM".length() - "\\EOM".length()];
					System.arraycopy(packet, "\\BOM".length(), zdata, 0, zdata.length);
					ByteArrayOutputStream baos = null;
					ByteArrayInputStream bais = null;
					GZIPInputStream gzis = null;
					try {
						baos = new ByteArrayOutputStream();
						bais = new ByteArrayInputStream(zdata);
						gzis = new GZIPInputStream(bais);
						byte[] buf = new byte[1024];
						int num = -1;
						// read returns -1 at end of stream, which ends the loop.
						while ((num = gzis.read(buf)) > 0) {
							baos.write(buf, 0, num);
						}
					} catch (Exception e) {
						// 解压失败时丢弃该数据包
						e.printStackTrace();
						// Returning here skips MessageSrv.process; the finally block still closes
						// the streams.
						return;
					} finally {
						if(baos != null) {
							try {
								baos.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						if(bais != null) {
							try {
								bais.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						if(gzis != null) {
							try {
								gzis.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
					// Closing a ByteArrayOutputStream has no effect, so its bytes are still
					// readable here.
					byte[] uzipData = baos.toByteArray();
					try {
						msgStr = new String(uzipData, "GBK");
					} catch (UnsupportedEncodingException e) {
						msgStr = new String(uzipData);
						e.printStackTrace();
					}
				} else {
					// Without GZIP, the bytes between the markers are decoded with the platform
					// charset, not GBK.
					msgStr = new String(packet, "\\BOM".length(), packet.length-"\\BOM".length()-"\\EOM".length());
				}
				// The sender's ip and port, the session, the agent and the UDP client go along
				// with the decoded text.
				MessageSrv.process(msgStr, ip, port, session, agent, udp, handler);
			} else {
				System.err.println("违反协议的数据包(007)：未包含开始或结束符号");
			}
		}
	}
}
