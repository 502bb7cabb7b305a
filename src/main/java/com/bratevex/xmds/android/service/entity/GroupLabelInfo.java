/*
 * Holds one group label name; getGroupDetail fills it from the wq_label_name element of each item.
 */
package com.bratevex.xmds.android.service.entity;

/**
 * 群标签
 */
public class GroupLabelInfo {
	private String wq_label_name;

	public String getWq_label_name() {
		return wq_label_name;
	}

	public void setWq_label_name(String wq_label_name) {
		this.wq_label_name = wq_label_name;
	}
}
