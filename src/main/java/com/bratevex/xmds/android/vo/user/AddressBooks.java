/*
 * Plain mutable bean for one address book entry. It holds the entry id, the person it points to
 * (user_id, name, photo, mobile, mail) and the list it belongs to (show_type, show_id, show_name).
 * All are Strings with accessors only, and each is null until set.
 */
package com.bratevex.xmds.android.vo.user;

/**
 * 通讯录记录，对应 wq_addressbooks 表。show_type：1 组织，2 群，3 个人。
 */
public class AddressBooks {
	/**
	 * id names the entry and user_id names the person. findParam in the DAO looks up by user_id
	 * within one list, while getAddressbook and upd match on id.
	 */
	private String id;
	private String user_id;
	private String username;
	private String user_photo;
	private String mobile;
	private String mail;
	private String show_type;
	private String show_id;
	private String show_name;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getUser_id() {
		return user_id;
	}

	public void setUser_id(String user_id) {
		this.user_id = user_id;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getUser_photo() {
		return user_photo;
	}

	public void setUser_photo(String user_photo) {
		this.user_photo = user_photo;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getMail() {
		return mail;
	}

	public void setMail(String mail) {
		this.mail = mail;
	}

	public String getShow_type() {
		return show_type;
	}

	public void setShow_type(String show_type) {
		this.show_type = show_type;
	}

	public String getShow_id() {
		return show_id;
	}

	public void setShow_id(String show_id) {
		this.show_id = show_id;
	}

	public String getShow_name() {
		return show_name;
	}

	public void setShow_name(String show_name) {
		this.show_name = show_name;
	}
}
