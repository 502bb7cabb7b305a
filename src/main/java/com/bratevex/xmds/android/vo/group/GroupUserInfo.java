/*
 * One group member list entry; getGroupUserList sets user_id, realname and photo from each item's
 * same-named elements, or null when one is missing or blank.
 */
package com.bratevex.xmds.android.vo.group;

/**
 * 群成员列表（qryGroupUser）中的一项。
 */
public class GroupUserInfo {
	private String user_id;
	private String realname;
	private String photo;

	public String getUser_id() {
		return user_id;
	}

	public void setUser_id(String user_id) {
		this.user_id = user_id;
	}

	public String getRealname() {
		return realname;
	}

	public void setRealname(String realname) {
		this.realname = realname;
	}

	public String getPhoto() {
		return photo;
	}

	public void setPhoto(String photo) {
		this.photo = photo;
	}
}
