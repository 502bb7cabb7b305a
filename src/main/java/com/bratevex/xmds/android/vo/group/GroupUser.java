/*
 * Holds one group member as plain strings: user and group ids, names, photo, contact details and
 * the two u_ values. All are null until set, and none are converted or checked here.
 */
package com.bratevex.xmds.android.vo.group;

/**
 * 群成员，对应 wq_group_user 与 user 表的一行。
 */
public class GroupUser {
	private String user_id;
	/**
	 * group_id sits beside user_id, so the same user in two groups needs two objects.
	 */
	private String group_id;
	private String realname;
	/**
	 * nick is kept apart from realname; neither falls back to the other here.
	 */
	private String nick;
	private String photo;
	/**
	 * mail and mobile are stored as given, with no format check.
	 */
	private String mail;
	private String mobile;
	private String u_mrorg;
	private String u_type;

	public String getUser_id() {
		return user_id;
	}

	public void setUser_id(String user_id) {
		this.user_id = user_id;
	}

	public String getGroup_id() {
		return group_id;
	}

	public void setGroup_id(String group_id) {
		this.group_id = group_id;
	}

	public String getRealname() {
		return realname;
	}

	public void setRealname(String realname) {
		this.realname = realname;
	}

	public String getNick() {
		return nick;
	}

	public void setNick(String nick) {
		this.nick = nick;
	}

	public String getPhoto() {
		return photo;
	}

	public void setPhoto(String photo) {
		this.photo = photo;
	}

	public String getMail() {
		return mail;
	}

	public void setMail(String mail) {
		this.mail = mail;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getU_mrorg() {
		return u_mrorg;
	}

	public void setU_mrorg(String u_mrorg) {
		this.u_mrorg = u_mrorg;
	}

	public String getU_type() {
		return u_type;
	}

	public void setU_type(String u_type) {
		this.u_type = u_type;
	}
}
