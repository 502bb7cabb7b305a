/*
 * Holds one repost or comment entry for display: the poster's name, the text and a face image
 * address, all strings null until set.
 */
package com.bratevex.xmds.android.vo.dynamic;

/**
 * 动态的转发或评论记录。
 */
public class ZFPLVO {
	private String username;
	private String content;
	private String faceUrl;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getFaceUrl() {
		return faceUrl;
	}

	public void setFaceUrl(String faceUrl) {
		this.faceUrl = faceUrl;
	}
}
