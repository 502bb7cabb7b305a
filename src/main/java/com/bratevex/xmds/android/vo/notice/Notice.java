/*
 * Plain mutable bean for one notice: its id, title, content, creation time, author user_id, type,
 * state and id_type. All are Strings with no checks, and each is null until its setter runs.
 */
package com.bratevex.xmds.android.vo.notice;

/**
 * 公告
 */
public class Notice {
	private String id;
	private String title;
	private String content;
	/**
	 * Named addtime, without the underscore that add_time has in the other beans, so mapping code
	 * must use getAddtime and setAddtime here.
	 */
	private String addtime;
	private String user_id;
	private String type;
	/**
	 * State is free text here; no set of allowed values is checked.
	 */
	private String state;
	private String id_type;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getAddtime() {
		return addtime;
	}

	public void setAddtime(String addtime) {
		this.addtime = addtime;
	}

	public String getUser_id() {
		return user_id;
	}

	public void setUser_id(String user_id) {
		this.user_id = user_id;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getId_type() {
		return id_type;
	}

	public void setId_type(String id_type) {
		this.id_type = id_type;
	}
}
