/*
 * Plain mutable bean for one user: id, real name, nick, sex, photo, kouhao, mail and mobile. All
 * are kept as Strings exactly as set, with no checks or defaults, and each is null until its
 * setter runs.
 */
package com.bratevex.xmds.android.vo.user;

/**
 * 用户，对应 user 表。
 */
public class User {
	private String user_id;
	private String realname;
	private String nick;
	/**
	 * sex is free text here; no allowed values are checked.
	 */
	private String sex;
	private String photo;
	private String kouhao;
	/**
	 * mail and mobile are not validated in any way.
	 */
	private String mail;
	private String mobile;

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

	public String getNick() {
		return nick;
	}

	public void setNick(String nick) {
		this.nick = nick;
	}

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public String getPhoto() {
		return photo;
	}

	public void setPhoto(String photo) {
		this.photo = photo;
	}

	public String getKouhao() {
		return kouhao;
	}

	public void setKouhao(String kouhao) {
		this.kouhao = kouhao;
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
}
