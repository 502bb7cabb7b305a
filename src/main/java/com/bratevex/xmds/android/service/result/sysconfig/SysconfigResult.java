/*
 * Adds one value string to the code and message result, held exactly as set.
 */
package com.bratevex.xmds.android.service.result.sysconfig;

import com.bratevex.xmds.android.service.result.WSResult;

/**
 * 系统参数查询结果，value 为参数值。
 */
public class SysconfigResult extends WSResult {
	private String value;

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
