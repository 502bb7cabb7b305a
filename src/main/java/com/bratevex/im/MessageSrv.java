/*
 * Parses one text datagram from the IM server and passes its contents to a MessageReceiveHandler.
 * The first header line starts with a five-character protocol key, followed by comma-separated
 * parameters; everything after that line is the body. process branches on the key, turns the
 * parameters and body into callback arguments, and for some keys sends a UDP reply through the
 * given UDPClient to the packet's source ip and port. Each reply is framed as prefix,agent, tab,
 * \BOM, key, params, newline, \EOM. Broadcasts, whether received directly or fetched over HTTP for
 * GET01, go through check, which uses the shared static RECEIVED set to drop repeats.
 */
package com.bratevex.im;

import com.bratevex.im.message.MessageOperator;
import com.bratevex.im.message.MessageReceiveHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import lombok.SneakyThrows;

/**
 * 消息处理工具类
 */
public class MessageSrv {

	// 根路径用户ID
	public static final String ROOT_ID = "1";
	// 系统用户ID
	public static final String SYSTEM_ID = "SYSTEM";
	// 消息HTTP接口URL
	public static URL URL = null;

	static {
		try {
			// Built once when the class loads; a malformed constant is only printed and leaves URL
			// null, and GET01 checks for null before opening a connection.
			URL = new URL(IMConstant.IM_MSG_HTTP_URL);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}

	// 最近接收消息（接收到的数据包，MessageID在此集合中存在，则不处理此数据包）
	public static Set<String> RECEIVED = new HashSet<String>(100);

	/**
	 * 处理消息
	 * 
	 * @param data
	 *            消息原文
	 * @param ip
	 *            消息发送端IP
	 * @param port
	 *            消息发送端PORT
	 * @param session
	 *            登录用户唯一标示
	 * @param agent
	 *            应用代理标示
	 * @param udp
	 *            UDP通讯类(用于消息返回)
	 * @param handler
	 *            消息处理类
	 */
	@SneakyThrows
	public static void process(String data, String ip, int port, String session,
			 String agent, UDPClient udp, MessageReceiveHandler handler) {
		// st and en are reused as start and end cursors by every substring step below, including
		// the body parsing of later branches.
		int st = 0;
		// 判断数据包
		int en = data.indexOf("\n");
		// en <= 0 rejects both a packet with no newline (-1) and one whose header line is empty
		// (newline at index 0).
		if (en <= 0) {
			System.err.println("违反协议的数据包(008)：数据包头信息缺失");
			return;
		}
		String head = data.substring(st, en);
		String pKey = null;
		String pParam = null;
		// 包头前5个字符为协议项，其后为协议参数
		if (head.length() >= 5) {
			// For example, header "MSG01G,a:b,RICH,x,id7" gives pKey "MSG01" and pParam
			// "G,a:b,RICH,x,id7"; a header of exactly five characters leaves pParam null, which
			// most branches treat as nothing to do.
			pKey = head.substring(0, 5);
			if (head.length() > 5) {
				pParam = head.substring(5);
			}
		}
		if (pKey == null) {
			System.err.println("违反协议的数据包(009)：数据包头信息中未包含协议项");
			return;
		}
		String pBody;
		// A packet that ends right at the first newline gets an empty body rather than a substring
		// error.
		if (data.length() > en + 1) {
			pBody = data.substring(en + 1);
		} else {
			pBody = "";
		}

		// Keys are compared exactly and case-sensitively; a key matching none of the branches
		// below is ignored.
		if ("RLG02".equals(pKey)) {
			// 登录响应
			if (pParam != null) {
				// split drops trailing empty strings, so a parameter made only of commas yields an
				// empty array and the failure callback; otherwise result is true only when the
				// first field is exactly "1".
				String[] infos = pParam.split(",");
				if (infos.length < 1) {
					// 数据包异常
					handler.onLogin(false, "未知的错误", null, 0);
				} else {
					// 数据认证结果
					boolean result = infos[0].equals("1");
					String credit = null;
					if (infos.length > 1) {
						credit = infos[1];
					}
					String reg = null;
					if (infos.length > 2) {
						reg = infos[2];
					}
					int online = 0;
					if (infos.length > 3) {
						// A non-numeric fourth field throws NumberFormatException out of process.
						online = Integer.parseInt(infos[3]);
					}
					handler.onLogin(result, credit, reg, online);
				}
			}
		} else if ("MSG01".equals(pKey)) {
			// 广播消息
			if (pParam != null) {
				String[] infos = pParam.split(",");
				if (infos.length < 3) {
					// 数据包异常
					return;
				}
				// Copying into five slots lets infos[3] and infos[4] be read without an index
				// error; with only three or four fields the message ID is null. The receiver list
				// uses ':' on the wire and is handed on with commas, e.g. "a:b" becomes "a,b".
				String[] others = new String[5];
				System.arraycopy(infos, 0, others, 0, Math.min(infos.length, others.length));
				infos = others;
				// 目标类型
				String pType = infos[0];
				// 目标ID
				String pReceiver = infos[1].replaceAll(":", ",");
				// 消息类型
				IMConstant.TYPE type;
				// Any type word other than MULTIPART or RICH falls back to SIMPLE.
				if ("MULTIPART".equals(infos[2])) {
					type = IMConstant.TYPE.MULTIPART;
				} else if ("RICH".equals(infos[2])) {
					type = IMConstant.TYPE.RICH;
				} else {
					type = IMConstant.TYPE.SIMPLE;
				}
				// 消息ID
				String messageID = infos[4];
				String senderID = null;
				// 获取发送者ID
				st = pBody.indexOf("<Sender>");
				// The sender is the text between the first <Sender> and the first </Sender>; if
				// either is missing or out of order, senderID stays null.
				en = pBody.indexOf("</Sender>");
				if (st >= 0 && en > st) {
					senderID = pBody.substring(st + "<Sender>".length(), en);
				}

				// check both records the ID and reports whether it was new, so a repeated
				// broadcast is neither delivered nor acknowledged a second time.
				if (check(messageID)) {
					// 处理消息
					handler.onBroadCast(pType, pReceiver, senderID, type, messageID, pBody);

					// 消息接收返回
					StringBuilder sb = new StringBuilder(session);
					// The ANS01 acknowledgement carries the session prefix, then the message ID,
					// target type and receivers, where the receivers now contain commas from the
					// ':' replacement.
					sb.append(",").append(agent).append("\t");
					sb.append("\\BOM");
					sb.append("ANS01");
					sb.append(messageID);
					sb.append(",");
					sb.append(pType);
					sb.append(",");
					sb.append(pReceiver);
					sb.append("\n");
					sb.append("\\EOM");

					// getBytes uses the platform default charset.
					byte[] b = sb.toString().getBytes();
					try {
						// An unresolvable host only prints the exception; the handler has already
						// been called by this point.
						DatagramPacket dp = new DatagramPacket(b, b.length, InetAddress.getByName(ip), port);
						udp.send(dp);
					} catch (UnknownHostException e) {
						e.printStackTrace();
					}
				}
			}
		} else if ("ANS01".equals(pKey)) {
			// 广播消息返回响应
			if (pParam != null) {
				String[] infos = pParam.split(",");
				if (infos.length >= 3) {
					// 消息ID
					String messageID = infos[0];
					// 返回者类型
					String ansType = infos[1];
					// 返回者ID
					String ansID = infos[2];

					handler.onBroadAnswer(ansType, ansID, messageID);
				}
			}
		} else if ("MSG02".equals(pKey)) {
			// 个人消息
			if (pParam != null) {
				String[] infos = pParam.split(",");
				// A second parameter field is required because infos[1] selects the message type
				// further down.
				if (infos.length < 2) {
					// 数据包异常
					return;
				}
				// The body needs at least 15 pieces, meaning 14 newlines: 14 fixed lines read one
				// by one, then the text. With limit -1, trailing empty pieces count, so every
				// indexOf below is guaranteed to find a newline.
				if (pBody.split("\n", -1).length < 15) {
					// 数据包异常
					return;
				}
				st = 0;
				en = pBody.indexOf("\n");
				// The first line must split into exactly two parts on '@', e.g. "u42@h" gives
				// sender "u42"; "u42@" splits to one part and the packet is dropped.
				String[] sendInfo = pBody.substring(st, en).split("@");
				if (sendInfo.length != 2) {
					// 数据包异常
					return;
				}
				// 发送者ID
				String senderID = sendInfo[0];
				// 获取机构ID
				st = en + 1;
				// Each step moves st just past the previous newline and reads up to the next one,
				// so the order of these reads must match the line order on the wire.
				en = pBody.indexOf("\n", st);
				String orgID = pBody.substring(st, en);
				// 获取接收者ID
				st = en + 1;
				en = pBody.indexOf("\n", st);
				String receiverID = pBody.substring(st, en);
				// 获取根路径层级
				st = en + 1;
				en = pBody.indexOf("\n", st);
				String rootID = pBody.substring(st, en);
				// 获取单位层级信息
				st = en + 1;
				en = pBody.indexOf("\n", st);
				String rangeID = pBody.substring(st, en);
				// 获取部门层级信息
				st = en + 1;
				en = pBody.indexOf("\n", st);
				String subrangeID = pBody.substring(st, en);
				// 获取消息ID
				st = en + 1;
				en = pBody.indexOf("\n", st);
				String messageID = pBody.substring(st, en);
				// 获取业务APPID
				st = en + 1;
				en = pBody.indexOf("\n", st);
				String appid = pBody.substring(st, en);
				// 获取业务APPDetailID
				st = en + 1;
				en = pBody.indexOf("\n", st);
				String appdetailid = pBody.substring(st, en);
				// 获取业务类型
				st = en + 1;
				en = pBody.indexOf("\n", st);
				String businessType = pBody.substring(st, en);
				// 获取消息级别
				st = en + 1;
				en = pBody.indexOf("\n", st);
				String messageLevel = pBody.substring(st, en);
				// 获取消息标题
				st = en + 1;
				en = pBody.indexOf("\n", st);
				String messageTitle = pBody.substring(st, en);
				// 获取消息副标题
				st = en + 1;
				en = pBody.indexOf("\n", st);
				String messageSubTitle = pBody.substring(st, en);
				// 获取消息时间
				st = en + 1;
				en = pBody.indexOf("\n", st);
				String messageTime = pBody.substring(st, en);
				// 获取消息正文
				st = en + 1;
				// Everything after the fourteenth newline, including any further newlines, is
				// taken as the message text.
				String srcMessage = pBody.substring(st);

				// An empty ID line is replaced by a random UUID with its dashes removed, so both
				// the rebuilt message and the ANS02 reply always carry an ID.
				if (messageID.length() < 1) {
					messageID = UUID.randomUUID().toString().replaceAll("-", "");
				}
				// Rebuilds the fields as tags, omitting empty optional ones; MessageID, Length,
				// Title, Body in CDATA and Date are always written. Length is the text's char
				// count, e.g. "hello" gives <Length>5</Length>.
				StringBuilder sb = new StringBuilder();
				if (senderID != null && !"".equals(senderID)) {
					sb.append("<Sender>" + senderID + "</Sender>");
				}
				if (receiverID != null && !"".equals(receiverID)) {
					sb.append("<Receiver>" + receiverID + "</Receiver>");
				}
				if (rootID != null && !"".equals(rootID)) {
					sb.append("<Root>" + rootID + "</Root>");
				}
				if (rangeID != null && !"".equals(rangeID)) {
					sb.append("<Range>" + rangeID + "</Range>");
				}
				if (subrangeID != null && !"".equals(subrangeID)) {
					sb.append("<SubRange>" + subrangeID + "</SubRange>");
				}
				sb.append("<MessageID>" + messageID + "</MessageID>");
				if (appid != null && !"".equals(appid)) {
					sb.append("<appid>" + appid + "</appid>");
				}
				if (appdetailid != null && !"".equals(appdetailid)) {
					sb.append("<appDetailid>" + appdetailid + "</appDetailid>");
				}
				if (businessType != null && !"".equals(businessType)) {
					sb.append("<Type>" + businessType + "</Type>");
				}
				if (messageLevel != null && !"".equals(messageLevel)) {
					sb.append("<Level>" + messageLevel + "</Level>");
				}
				sb.append("<Message>");
				sb.append("<Length>" + srcMessage.length() + "</Length>");
				sb.append("<Title>" + messageTitle + "</Title>");
				sb.append("<Body><![CDATA[" + srcMessage + "]]></Body>");
				sb.append("<Date>" + messageTime + "</Date>");
				sb.append("</Message>");

				String messageInfo = sb.toString();
				// 消息类型
				IMConstant.TYPE type;
				// Here the message type comes from the second parameter, whereas MSG01 takes it
				// from the third.
				if ("MULTIPART".equals(infos[1])) {
					type = IMConstant.TYPE.MULTIPART;
				} else if ("RICH".equals(infos[1])) {
					type = IMConstant.TYPE.RICH;
				} else {
					type = IMConstant.TYPE.SIMPLE;
				}
				// 处理消息
				handler.onP2P(orgID, senderID, receiverID, type, null, messageInfo, data);

				// 消息接收返回
				sb = new StringBuilder(senderID);
				sb.append(",").append(agent).append("\t");
				sb.append("\\BOM");
				sb.append("ANS02");
				sb.append(messageID);
				sb.append("\n");
				sb.append("\\EOM");

				byte[] b = sb.toString().getBytes();
				try {
					DatagramPacket dp = new DatagramPacket(b, b.length, InetAddress.getByName(ip), port);
					udp.send(dp);
				} catch (UnknownHostException e) {
					e.printStackTrace();
				}
			}
		} else if ("ANS02".equals(pKey)) {
			// 个人消息返回响应
			if (pParam != null) {
				String[] infos = pParam.split(",");
				if (infos.length >= 1) {
					// 消息ID
					String messageID = infos[0];
					handler.onP2PAnswer(messageID);
				}
			}
		} else if ("RIP02".equals(pKey)) {
			// 请求用户的IP和Port(响应)
			String userID = null;
			String userIP = null;
			int userPort = 0;

			if (pParam != null) {
				String[] infos = pParam.split(",");
				// With fewer than three fields, userID and userIP stay null and the port stays 0,
				// but the handler is still called.
				if (infos.length > 2) {
					userID = infos[0];
					userIP = infos[1];
					userPort = Integer.parseInt(infos[2]);
				}
			}
			handler.onUserAddr(userID, userIP, userPort);
		} else if ("P2P02".equals(pKey)) {
			// P2P请求(链接)
			if (pParam != null) {
				String[] infos = pParam.split(",");
				if (infos.length < 3) {
					// 数据包异常
					return;
				}
				// A single zero byte goes straight to the peer address in the second and third
				// fields; then P2P03 echoes all three fields to the packet's source. For example,
				// "P2P02u7,h,4000" sends the byte to h:4000 and returns
				// "u7,agent\t\BOMP2P03u7,h,4000\n\EOM".
				byte[] stby = new byte[1];
				stby[0] = 0x00;
				try {
					DatagramPacket dp = new DatagramPacket(stby, stby.length, InetAddress.getByName(infos[1]), Integer.parseInt(infos[2]));
					udp.send(dp);
				} catch (UnknownHostException e) {
					e.printStackTrace();
				}
				StringBuilder sb = new StringBuilder(infos[0]);
				sb.append(",").append(agent).append("\t");
				sb.append("\\BOM");
				sb.append("P2P03");
				sb.append(infos[0]);
				sb.append(",");
				sb.append(infos[1]);
				sb.append(",");
				sb.append(infos[2]);
				sb.append("\n");
				sb.append("\\EOM");

				byte[] b = sb.toString().getBytes();
				try {
					DatagramPacket dp = new DatagramPacket(b, b.length, InetAddress.getByName(ip), port);
					udp.send(dp);
				} catch (UnknownHostException e) {
					e.printStackTrace();
				}
			}
		} else if ("P2P03".equals(pKey)) {
			// P2P响应
			if (pParam != null) {
				String[] infos = pParam.split(",");
				if (infos.length >= 2) {
					// IP
					String userIP = infos[0];
					// PORT
					int userPort = Integer.parseInt(infos[1]);
					handler.onHoleResponse(userIP, userPort);
				}
			}
		} else if ("TST01".equals(pKey)) {
			// P2P测试请求
			MessageOperator mo = null;
			// Only a handler that is also a MessageOperator can answer, because the TST02 reply
			// reports its own ip and port; other handlers ignore TST01.
			if (handler instanceof MessageOperator) {
				mo = (MessageOperator) handler;
			}
			if (mo != null && pParam != null) {
				String[] infos = pParam.split(",");
				if (infos.length >= 1) {
					StringBuilder sb = new StringBuilder(infos[0]);
					sb.append(",").append(agent).append("\t");
					sb.append("\\BOM");
					sb.append("TST02");
					sb.append(session);
					sb.append(",");
					sb.append(mo.getIp());
					sb.append(",");
					sb.append(mo.getPort());
					sb.append("\n");
					sb.append("\\EOM");

					byte[] b = sb.toString().getBytes();
					try {
						DatagramPacket dp = new DatagramPacket(b, b.length, InetAddress.getByName(ip), port);
						udp.send(dp);
					} catch (UnknownHostException e) {
						e.printStackTrace();
					}
				}
			}
		} else if ("TST02".equals(pKey)) {
			// P2P测试响应
			if (pParam != null) {
				String[] infos = pParam.split(",");
				if (infos.length >= 1) {
					// Reports the tester's ID together with the address the packet actually came
					// from.
					handler.onTestResponse(infos[0], ip, port);
				}
			}
		} else if ("CMD01".equals(pKey)) {
			// 通用命令
			String senderID = null;
			// 获取发送者ID
			st = pBody.indexOf("<Sender>");
			// Sender is accepted at index 0, but the Receiver, Root, Range and SubRange checks
			// below need st > 0, so those tags are found only when they are not at the very start
			// of the body.
			en = pBody.indexOf("</Sender>");
			if (st >= 0 && en > st) {
				senderID = pBody.substring(st + "<Sender>".length(), en);
			}
			String receiver = null;
			// 获取目标ID
			st = pBody.indexOf("<Receiver>");
			en = pBody.indexOf("</Receiver>");
			if (st > 0 && en > st) {
				receiver = pBody.substring(st + "<Receiver>".length(), en);
			}
			String root = "";
			// 获取层级信息
			st = pBody.indexOf("<Root>");
			en = pBody.indexOf("</Root>");
			if (st > 0 && en > st) {
				root = pBody.substring(st + "<Root>".length(), en);
			}
			String range = "";
			// 获取层级信息
			st = pBody.indexOf("<Range>");
			en = pBody.indexOf("</Range>");
			if (st > 0 && en > st) {
				range = pBody.substring(st + "<Range>".length(), en);
			}
			String subrange = "";
			// 获取层级信息
			st = pBody.indexOf("<SubRange>");
			en = pBody.indexOf("</SubRange>");
			if (st > 0 && en > st) {
				subrange = pBody.substring(st + "<SubRange>".length(), en);
			}
			String type = null;
			String receiverID = null;
			// Precedence is subrange (type "4"), then range ("1"), then root ("2"), and values of
			// one character or fewer count as absent. For example, Range "d12" with no SubRange
			// gives type "1" and receiverID "d12"; with none of these, both stay null.
			if (root.length() > 1) {
				receiverID = root;
				type = "2";
			}
			if (range.length() > 1) {
				receiverID = range;
				type = "1";
			}
			if (subrange.length() > 1) {
				receiverID = subrange;
				type = "4";
			}
			// The nested checks repeat the precedence above, so only the case with a receiver and
			// no hierarchy tag changes the result: type "3", with receiverID set to the receiver.
			if (receiver != null && receiver.length() > 1) {
				if (subrange.length() > 1) {
					type = "4";
				} else {
					if (range.length() > 1) {
						type = "1";
					} else {
						if (root.length() > 1) {
							type = "2";
						} else {
							type = "3";
							receiverID = receiver;
						}
					}
				}
			}

			handler.onCommand(type, receiverID, senderID, pBody);
		} else if ("CMDXX".equals(pKey)) {
			// 系统命令
			String[] infos = null;
			if (pParam != null) {
				infos = pParam.split(",");
			}
			// The first field is the command name and the rest become params; a lone name passes
			// params as null.
			if (infos != null) {
				String[] params = null;
				if (infos.length > 1) {
					params = new String[infos.length - 1];
					System.arraycopy(infos, 1, params, 0, params.length);
				}
				handler.onSyscmd(infos[0], params);
			}
		} else if ("ERROR".equals(pKey)) {
			// 错误信息
			if (pParam != null) {
				String[] infos = pParam.split(",");
				if (infos.length >= 1) {
					// 错误信息
					handler.onError(infos[0]);
				}
			}
		} else if ("GET01".equals(pKey)) {
			// 广播消息 WAP方式
			if (pParam != null) {
				String[] infos = pParam.split(",");
				if (infos.length >= 1) {
					String messageID = infos[0];
					if (URL != null) {
						HttpURLConnection huc = null;
						InputStream ips = null;
						ByteArrayOutputStream baos = null;
						String resultInfo = null;
						try {
							// The broadcast is requested by headers only; the session goes out as
							// UserId and the ID from the GET01 parameter as MessageId.
							huc = (HttpURLConnection) URL.openConnection();
							huc.addRequestProperty("Type", "Receive");
							huc.addRequestProperty("Agent", "WAP");
							huc.addRequestProperty("UserId", session);
							huc.addRequestProperty("MessageId", messageID);

							ips = huc.getInputStream();
							baos = new ByteArrayOutputStream();
							byte[] buf = new byte[1024];
							int len;
							// Reads the whole response into memory before decoding it.
							while ((len = ips.read(buf)) > 0) {
								baos.write(buf, 0, len);
							}
							// The response is decoded as GBK and has the MSG01 layout, a header
							// line then a body; an empty response or an empty header ends the call
							// quietly.
							resultInfo = new String(baos.toByteArray(), "GBK");
							if (resultInfo.length() < 1) {
								return;
							}
							st = 0;
							en = resultInfo.indexOf("\n");
							if (en < 1) {
								return;
							}
							head = resultInfo.substring(st, en);
							if (head.length() > 5) {
								pParam = head.substring(5);
							}
							pBody = resultInfo.substring(en + 1);

							// Type and receiver come from the fetched header, but deduplication
							// still uses the ID from the GET01 request, and this path sends no
							// ANS01 reply.
							infos = pParam.split(",");
							if (infos.length < 3) {
								// 数据包异常
								return;
							}
							// 目标类型
							String pType = infos[0];
							// 目标ID
							String pReceiver = infos[1].replaceAll(":", ",");
							// 消息类型
							IMConstant.TYPE type;
							if ("MULTIPART".equals(infos[2])) {
								type = IMConstant.TYPE.MULTIPART;
							} else if ("RICH".equals(infos[2])) {
								type = IMConstant.TYPE.RICH;
							} else {
								type = IMConstant.TYPE.SIMPLE;
							}
							String senderID = null;
							// 获取发送者ID
							st = pBody.indexOf("<Sender>");
							en = pBody.indexOf("</Sender>");
							if (st >= 0 && en > st) {
								senderID = pBody.substring(st + "<Sender>".length(), en);
							}

							if (check(messageID)) {
								// 处理消息
								handler.onBroadCast(pType, pReceiver, senderID, type, messageID, pBody);
							}
						} catch (IOException e) {
							e.printStackTrace();
						} finally {
							// The finally block also runs on the early returns above, so the
							// stream and connection are released on every exit.
							if (ips != null) {
								try {
									ips.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
							if (baos != null) {
								try {
									baos.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
							if (huc != null) {
								huc.disconnect();
							}
						}
					}
				}
			}
		} else if ("LOC02".equals(pKey)) {
			// 位置报告请求
			if (pParam != null && pParam.length() >= 1) {
				handler.onRequestLoc(pParam);
			}
		} else if ("LOC01".equals(pKey)) {
			// 位置报告返回
			if (pParam != null && pParam.length() >= 1) {
				String[] infos = pParam.split(",");
				// Status "1" always replaces the text with a fixed found message; otherwise a
				// blank text gets a fixed not-found message. Coordinates and time default to
				// empty.
				String reporter = infos[0];
				String status = "";
				if (infos.length > 1) {
					status = infos[1];
				}
				String message = "";
				if (infos.length > 2) {
					message = infos[2];
				}
				if ("1".equals(status)) {
					message = "已获取目标位置";
				} else {
					if (message.length() < 1) {
						message = "未获取到目标位置";
					}
				}
				String coor = "";
				if (infos.length > 3) {
					coor = infos[3];
				}
				String time = "";
				if (infos.length > 4) {
					time = infos[4];
				}
				handler.onReportLoc(reporter, message, coor, time);
			}
		} else if ("NEW01".equals(pKey)) {
			// 不做处理
		} else if ("VERSN".equals(pKey)) {
			// 不做处理
		}
	}

	/**
	 * 判断此消息在最近100条以内是否处理过
	 * 
	 * @param messageID
	 *            消息ID
	 * @return 此消息是否未处理过
	 */
	private static boolean check(String messageID) {
		// remove doubles as the membership test: a seen ID is taken out and reported as a repeat,
		// so a third copy of it would count as new again. Once more than 100 IDs are held, the set
		// is wiped before the new ID is added, so the window is at most 101 IDs and shrinks to one
		// after each wipe.
		if (!RECEIVED.remove(messageID)) {
			if (RECEIVED.size() > 100) {
				RECEIVED.clear();
			}
			RECEIVED.add(messageID);
			return true;
		} else {
			return false;
		}
	}
}
