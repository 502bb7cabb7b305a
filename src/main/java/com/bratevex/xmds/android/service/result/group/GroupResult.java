/*
 * Adds group_id to code and message; getAddGroup fills it from a top-level group_id element, or
 * null if absent.
 */
package com.bratevex.xmds.android.service.result.group;

import com.bratevex.xmds.android.service.result.WSResult;

/**
 * 创建群返回结果，group_id 为新群的id。
 */
public class GroupResult extends WSResult {
	private String group_id;

	public String getGroup_id() {
		return group_id;
	}

	public void setGroup_id(String group_id) {
		this.group_id = group_id;
	}
}
