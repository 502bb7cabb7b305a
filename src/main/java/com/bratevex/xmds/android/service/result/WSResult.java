/*
 * Base reply result with code and message strings; the group parser fills both from top-level
 * elements and leaves them null when absent.
 */
package com.bratevex.xmds.android.service.result;

/**
 * 服务器返回结果：code 为 "0000" 表示成功，message 为提示信息。
 */
public class WSResult {
	private String code;
	private String message;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
