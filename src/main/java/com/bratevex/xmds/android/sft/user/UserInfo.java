/*
 * Holds the signed-in user's flags and identifiers in one shared instance reached through
 * getInstances; every setter changes what all callers see.
 */
package com.bratevex.xmds.android.sft.user;

/**
 * 办税通当前登录用户，全局唯一实例。login 表示已登录，login_nf 表示已登录 NF 网站。
 */
public class UserInfo {
	/**
	 * Both flags start false and change only through their setters.
	 */
	private boolean login;
	private boolean login_nf;
	private String userId;
	private String enterpriseType;
	private String username;

	private static UserInfo instance;

	public static synchronized UserInfo getInstances() {
		// Creation happens once under the class lock; the fields themselves are read and written
		// without locking.
		if (instance == null) {
			instance = new UserInfo();
		}
		return instance;
	}

	public boolean isLogin() {
		return login;
	}

	public void setLogin(boolean login) {
		this.login = login;
	}

	public boolean isLogin_nf() {
		return login_nf;
	}

	public void setLogin_nf(boolean login_nf) {
		this.login_nf = login_nf;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getEnterpriseType() {
		return enterpriseType;
	}

	public void setEnterpriseType(String enterpriseType) {
		this.enterpriseType = enterpriseType;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}
}
