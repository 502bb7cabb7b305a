/*
 * Adds a single photo string to the code and message result; it stays null until setPhoto is
 * called.
 */
package com.bratevex.xmds.android.service.result.personset;

import com.bratevex.xmds.android.service.result.WSResult;

/**
 * 个人设置返回结果，上传头像时 photo 为新头像地址。
 */
public class PersonSettingResult extends WSResult {
	private String photo;

	public String getPhoto() {
		return photo;
	}

	public void setPhoto(String photo) {
		this.photo = photo;
	}
}
