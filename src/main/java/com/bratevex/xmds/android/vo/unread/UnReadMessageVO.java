/*
 * Plain mutable bean for one conversation list entry: identity and owner (id, user_id, org_id),
 * display name and picture, the last message with its sender's name and time, and read, upload,
 * group type and level values. All are Strings, set and read through accessors with no logic.
 */
package com.bratevex.xmds.android.vo.unread;

/**
 * 会话列表中的一项，对应 wq_unreadmessage 表。group_type：1 群，3 个人，4 圈子，7 链接，9 私信。
 */
public class UnReadMessageVO {
	private String id;
	private String name;
	private String pic;
	private String lastmsg;
	/**
	 * Named addtime here but stored in the add_time column, which is the column UnReadDao sorts
	 * its lists on.
	 */
	private String addtime;
	private String send_user_realname;
	private String org_id;
	private String user_id;
	private String isread;
	/**
	 * Stored in the column isloadserver, not in a column that matches this field's name.
	 */
	private String isUploadServer;
	/**
	 * Held as a String, so it must be compared with the string codes, such as "9", not with
	 * numbers.
	 */
	private String group_type;
	private String level;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPic() {
		return pic;
	}

	public void setPic(String pic) {
		this.pic = pic;
	}

	public String getLastmsg() {
		return lastmsg;
	}

	public void setLastmsg(String lastmsg) {
		this.lastmsg = lastmsg;
	}

	public String getAddtime() {
		return addtime;
	}

	public void setAddtime(String addtime) {
		this.addtime = addtime;
	}

	public String getSend_user_realname() {
		return send_user_realname;
	}

	public void setSend_user_realname(String send_user_realname) {
		this.send_user_realname = send_user_realname;
	}

	public String getOrg_id() {
		return org_id;
	}

	public void setOrg_id(String org_id) {
		this.org_id = org_id;
	}

	public String getUser_id() {
		return user_id;
	}

	public void setUser_id(String user_id) {
		this.user_id = user_id;
	}

	public String getIsread() {
		return isread;
	}

	public void setIsread(String isread) {
		this.isread = isread;
	}

	public String getIsUploadServer() {
		return isUploadServer;
	}

	public void setIsUploadServer(String isUploadServer) {
		this.isUploadServer = isUploadServer;
	}

	public String getGroup_type() {
		return group_type;
	}

	public void setGroup_type(String group_type) {
		this.group_type = group_type;
	}

	public String getLevel() {
		return level;
	}

	public void setLevel(String level) {
		this.level = level;
	}
}
