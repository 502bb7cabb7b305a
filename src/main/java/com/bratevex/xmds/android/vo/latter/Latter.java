/*
 * Holds one private letter as plain String fields that are copied in and out through accessors:
 * sender details, receiver, session, owning user and read state. There is no validation and there
 * are no defaults, so each value is null until its setter runs.
 */
package com.bratevex.xmds.android.vo.latter;

/**
 * 私信，对应 wq_latter 表。
 */
public class Latter {
	private String id;
	private String content;
	private String receive_id;
	private String send_id;
	private String send_nick;
	private String send_photo;
	private String send_time;
	/**
	 * Nothing here checks that send_id or receive_id agree with this session, so grouping letters
	 * by session relies on whoever fills the object.
	 */
	private String session_id;
	/**
	 * The spelling sned_realname also fixes the accessor names getSned_realname and
	 * setSned_realname, so renaming the field changes what every caller must call.
	 */
	private String sned_realname;
	private String user_id;
	private String isRead;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getReceive_id() {
		return receive_id;
	}

	public void setReceive_id(String receive_id) {
		this.receive_id = receive_id;
	}

	public String getSend_id() {
		return send_id;
	}

	public void setSend_id(String send_id) {
		this.send_id = send_id;
	}

	public String getSend_nick() {
		return send_nick;
	}

	public void setSend_nick(String send_nick) {
		this.send_nick = send_nick;
	}

	public String getSend_photo() {
		return send_photo;
	}

	public void setSend_photo(String send_photo) {
		this.send_photo = send_photo;
	}

	public String getSend_time() {
		return send_time;
	}

	public void setSend_time(String send_time) {
		this.send_time = send_time;
	}

	public String getSession_id() {
		return session_id;
	}

	public void setSession_id(String session_id) {
		this.session_id = session_id;
	}

	public String getSned_realname() {
		return sned_realname;
	}

	public void setSned_realname(String sned_realname) {
		this.sned_realname = sned_realname;
	}

	public String getUser_id() {
		return user_id;
	}

	public void setUser_id(String user_id) {
		this.user_id = user_id;
	}

	public String getIsRead() {
		return isRead;
	}

	public void setIsRead(String isRead) {
		this.isRead = isRead;
	}
}
