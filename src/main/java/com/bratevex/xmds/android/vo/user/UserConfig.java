/*
 * Holds one user's four reminder switches as Strings alongside the user_id, with a full
 * constructor and accessors and no logic.
 */
package com.bratevex.xmds.android.vo.user;

/**
 * 消息提醒设置，对应 wq_user_config 表：xxtx 接收提醒，xxtx_tzl 通知栏，xxtx_sy 声音，xxtx_zd 震动，"1" 为开。
 */
public class UserConfig {
	private String user_id;
	private String is_xxtx;
	private String is_xxtx_tzl;
	private String is_xxtx_sy;
	private String is_xxtx_zd;

	/**
	 * Leaves every switch null, and null is not "1", so readers that test for "1" treat each
	 * switch as off.
	 */
	public UserConfig() {
	}

	/**
	 * All five arguments are Strings, so the compiler cannot catch swapped positions. The order is
	 * user_id, then the switches for receiving, notification bar, sound and vibration.
	 */
	public UserConfig(String user_id, String is_xxtx, String is_xxtx_tzl, String is_xxtx_sy, String is_xxtx_zd) {
		this.user_id = user_id;
		this.is_xxtx = is_xxtx;
		this.is_xxtx_tzl = is_xxtx_tzl;
		this.is_xxtx_sy = is_xxtx_sy;
		this.is_xxtx_zd = is_xxtx_zd;
	}

	public String getUser_id() {
		return user_id;
	}

	public void setUser_id(String user_id) {
		this.user_id = user_id;
	}

	public String getIs_xxtx() {
		return is_xxtx;
	}

	public void setIs_xxtx(String is_xxtx) {
		this.is_xxtx = is_xxtx;
	}

	public String getIs_xxtx_tzl() {
		return is_xxtx_tzl;
	}

	public void setIs_xxtx_tzl(String is_xxtx_tzl) {
		this.is_xxtx_tzl = is_xxtx_tzl;
	}

	public String getIs_xxtx_sy() {
		return is_xxtx_sy;
	}

	public void setIs_xxtx_sy(String is_xxtx_sy) {
		this.is_xxtx_sy = is_xxtx_sy;
	}

	public String getIs_xxtx_zd() {
		return is_xxtx_zd;
	}

	public void setIs_xxtx_zd(String is_xxtx_zd) {
		this.is_xxtx_zd = is_xxtx_zd;
	}
}
