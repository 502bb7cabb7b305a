/*
 * Turns XML replies from the group and circle endpoints into result objects. Each public method
 * calls parse, which reads the document once into path-keyed leaf values and item maps, and copies
 * code and message into the result. The method then picks out the keys it needs. A failure is
 * printed and swallowed, so whatever wasn't read comes back null instead of throwing.
 */
package com.bratevex.xmds.android.service.group;

import android.util.Xml;

import com.bratevex.xmds.android.service.entity.GroupLabelInfo;
import com.bratevex.xmds.android.service.entity.GroupUsre;
import com.bratevex.xmds.android.service.result.WSResult;
import com.bratevex.xmds.android.service.result.group.GroupDetailResult;
import com.bratevex.xmds.android.service.result.group.GroupResult;
import com.bratevex.xmds.android.service.result.group.GroupSetUserResult;
import com.bratevex.xmds.android.service.result.group.GroupUpdateResult;
import com.bratevex.xmds.android.service.result.group.GroupUserResult;
import com.bratevex.xmds.android.vo.group.Group;
import com.bratevex.xmds.android.vo.group.GroupUserInfo;
import com.bratevex.xmds.android.vo.gsu.GroupSetUserVO;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

/**
 * 群、圈子接口返回报文解析。每个方法都返回结果对象，解析失败时其中的值为空。
 */
public class GroupService {

	/**
	 * 只取 code、message
	 */
	public WSResult rootParser(String xmlString) {
		WSResult result = new WSResult();
		parse(xmlString, result);
		return result;
	}

	/**
	 * 创建群：code、message、group_id
	 */
	public GroupResult getAddGroup(String xmlString) {
		GroupResult result = new GroupResult();
		Reply reply = parse(xmlString, result);
		// group_id sits directly under the root, so its key has no prefix.
		result.setGroup_id(reply.fields.get("group_id"));
		return result;
	}

	/**
	 * 群详情：Group 为群信息，GroupUser 为当前用户在群中的状态与角色，items 中为群标签
	 */
	public GroupDetailResult getGroupDetail(String xmlString) {
		GroupDetailResult result = new GroupDetailResult();
		Reply reply = parse(xmlString, result);
		Group group = new Group();
		// These keys match only elements inside a Group element under the root; an id directly
		// under the root would be stored under the key id.
		group.setId(reply.fields.get("Group/id"));
		group.setName(reply.fields.get("Group/name"));
		group.setPhoto(reply.fields.get("Group/photo"));
		group.setType(reply.fields.get("Group/type"));
		group.setIntro(reply.fields.get("Group/intro"));
		group.setSlogan(reply.fields.get("Group/slogan"));
		group.setUser_id(reply.fields.get("Group/user_id"));
		result.setGroup(group);
		// Attached only when state has non-blank text, so the result's GroupUsre stays unset
		// otherwise, even if role is present.
		if (reply.fields.containsKey("GroupUser/state")) {
			GroupUsre groupUsre = new GroupUsre();
			groupUsre.setState(reply.fields.get("GroupUser/state"));
			groupUsre.setRole(reply.fields.get("GroupUser/role"));
			result.setGroupUsre(groupUsre);
		}
		// One label per item map, in document order; without an items element the list is empty,
		// not null.
		LinkedList<GroupLabelInfo> labels = new LinkedList<GroupLabelInfo>();
		for (Map<String, String> item : reply.items) {
			GroupLabelInfo label = new GroupLabelInfo();
			label.setWq_label_name(item.get("wq_label_name"));
			labels.add(label);
		}
		result.setList(labels);
		return result;
	}

	/**
	 * 上传群头像：code、message、photo
	 */
	public GroupUpdateResult updateResult(String xmlString) {
		GroupUpdateResult result = new GroupUpdateResult();
		Reply reply = parse(xmlString, result);
		result.setPhoto(reply.fields.get("photo"));
		return result;
	}

	/**
	 * 群成员列表：items 中每项为 user_id、realname、photo
	 */
	public GroupUserResult getGroupUserList(String xmlString) {
		GroupUserResult result = new GroupUserResult();
		Reply reply = parse(xmlString, result);
		LinkedList<GroupUserInfo> list = new LinkedList<GroupUserInfo>();
		for (Map<String, String> item : reply.items) {
			GroupUserInfo user = new GroupUserInfo();
			user.setUser_id(item.get("user_id"));
			user.setRealname(item.get("realname"));
			user.setPhoto(item.get("photo"));
			list.add(user);
		}
		result.setList(list);
		return result;
	}

	/**
	 * 不在群中的用户列表：items 中每项为 user_id、realname、photo
	 */
	public GroupSetUserResult getSetQuanziUserList(String xmlString) {
		GroupSetUserResult result = new GroupSetUserResult();
		Reply reply = parse(xmlString, result);
		// Set first, so the result holds a list even when no items were parsed.
		result.setList(new LinkedList<GroupSetUserVO>());
		for (Map<String, String> item : reply.items) {
			GroupSetUserVO user = new GroupSetUserVO();
			user.setUserId(item.get("user_id"));
			user.setRealName(item.get("realname"));
			user.setPhoto(item.get("photo"));
			result.add(user);
		}
		return result;
	}

	/**
	 * 解析后的报文。fields：items 之外的叶子元素，键为去掉根元素后的路径（如 code、Group/user_id）；
	 * items：items 下的每个子元素一项，键为其中叶子元素的名称。空白文本忽略。
	 */
	private static class Reply {
		Map<String, String> fields = new HashMap<String, String>();
		LinkedList<Map<String, String>> items = new LinkedList<Map<String, String>>();
	}

	/**
	 * 解析报文，并把 code、message 放入结果
	 */
	private Reply parse(String xmlString, WSResult result) {
		Reply reply = new Reply();
		InputStream is = null;
		try {
			is = new ByteArrayInputStream(xmlString.getBytes("UTF-8"));
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(is, "UTF-8");
			// Open element names from the root down; index 0, the root, is left out of field keys.
			LinkedList<String> path = new LinkedList<String>();
			// Path size of the open items element, or negative when none is open.
			int itemsDepth = -1;
			Map<String, String> item = null;
			String text = null;
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
					case XmlPullParser.START_TAG:
						path.add(parser.getName());
						text = null;
						// A root named items doesn't count. For root > items > Item > a, items
						// sits at path size 2, so itemsDepth becomes 2 and Item at size 3 opens a
						// map.
						if (itemsDepth < 0 && path.size() > 1 && "items".equals(parser.getName())) {
							itemsDepth = path.size();
						} else if (itemsDepth > 0 && path.size() == itemsDepth + 1) {
							// Deeper elements inside an item are flattened into its map by bare
							// name.
							item = new HashMap<String, String>();
						}
						break;
					case XmlPullParser.TEXT:
						// Whitespace-only text is skipped so indentation never becomes a value;
						// empty elements therefore add no key.
						if (!parser.isWhitespace()) {
							text = text == null ? parser.getText() : text + parser.getText();
						}
						break;
					case XmlPullParser.END_TAG:
						if (text != null) {
							if (item != null) {
								item.put(parser.getName(), text);
							} else if (itemsDepth < 0) {
								// The key is the path below the root joined by slashes, so
								// root/Group/name gives Group/name; text inside items but outside
								// an item is dropped.
								StringBuilder key = new StringBuilder();
								for (int i = 1; i < path.size(); i++) {
									key.append(i > 1 ? "/" : "").append(path.get(i));
								}
								reply.fields.put(key.toString(), text);
							}
						}
						text = null;
						// The size check makes only the item's own end tag close the map, not the
						// end tag of a nested field.
						if (item != null && path.size() == itemsDepth + 1) {
							reply.items.add(item);
							item = null;
						} else if (path.size() == itemsDepth) {
							// Any negative value counts as closed, so later fields are recorded
							// again and a further items element would add to the same list.
							itemsDepth = -2;
						}
						path.removeLast();
						break;
					default:
						break;
				}
				eventType = parser.next();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Runs after a failure too, so code and message are null if parsing never reached them.
		result.setCode(reply.fields.get("code"));
		result.setMessage(reply.fields.get("message"));
		return reply;
	}
}
