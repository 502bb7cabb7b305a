/*
 * Adds photo to code and message; updateResult reads it from a top-level photo element, or null
 * when absent.
 */
package com.bratevex.xmds.android.service.result.group;

import com.bratevex.xmds.android.service.result.WSResult;

/**
 * 上传群头像返回结果，photo 为新头像地址。
 */
public class GroupUpdateResult extends WSResult {
	private String photo;

	public String getPhoto() {
		return photo;
	}

	public void setPhoto(String photo) {
		this.photo = photo;
	}
}
