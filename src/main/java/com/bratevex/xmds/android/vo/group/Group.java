/*
 * Holds a group or circle as plain strings, every field null until set. getGroupDetail fills id,
 * name, photo, type, intro, slogan and user_id from the Group element, and leaves tx, yxj, org_id
 * and current_user_id unset.
 */
package com.bratevex.xmds.android.vo.group;

/**
 * 群或圈子。列表XML只给 id/name/type/photo；详情另给 intro、slogan 和创建人 user_id。
 */
public class Group {
	private String id;
	private String name;
	private String photo;
	/**
	 * type is a string; nothing here restricts its values.
	 */
	private String type;
	private String tx;
	private String yxj;
	private String org_id;
	private String current_user_id;
	private String intro;
	private String slogan;
	/**
	 * Filled from Group/user_id in the detail reply and kept apart from current_user_id; nothing
	 * here relates the two.
	 */
	private String user_id;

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

	public String getPhoto() {
		return photo;
	}

	public void setPhoto(String photo) {
		this.photo = photo;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getTx() {
		return tx;
	}

	public void setTx(String tx) {
		this.tx = tx;
	}

	public String getYxj() {
		return yxj;
	}

	public void setYxj(String yxj) {
		this.yxj = yxj;
	}

	public String getOrg_id() {
		return org_id;
	}

	public void setOrg_id(String org_id) {
		this.org_id = org_id;
	}

	public String getCurrent_user_id() {
		return current_user_id;
	}

	public void setCurrent_user_id(String current_user_id) {
		this.current_user_id = current_user_id;
	}

	public String getIntro() {
		return intro;
	}

	public void setIntro(String intro) {
		this.intro = intro;
	}

	public String getSlogan() {
		return slogan;
	}

	public void setSlogan(String slogan) {
		this.slogan = slogan;
	}

	public String getUser_id() {
		return user_id;
	}

	public void setUser_id(String user_id) {
		this.user_id = user_id;
	}
}
