/*
 * Holds one stored login as five String fields with accessors and no logic; every value is null
 * until set.
 */
package com.bratevex.xmds.android.vo.login;

/**
 * 本地保存的登录用户，对应 loginuser 表。
 */
public class LoginUserVO {
	private String username;
	/**
	 * The password is kept exactly as given; this class does no encoding or masking of its own.
	 */
	private String password;
	private String user_txl;
	private String org_txl;
	private String group_user;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getUser_txl() {
		return user_txl;
	}

	public void setUser_txl(String user_txl) {
		this.user_txl = user_txl;
	}

	public String getOrg_txl() {
		return org_txl;
	}

	public void setOrg_txl(String org_txl) {
		this.org_txl = org_txl;
	}

	public String getGroup_user() {
		return group_user;
	}

	public void setGroup_user(String group_user) {
		this.group_user = group_user;
	}
}
