/*
 * Carries one instant message between the database, the network layer and the chat screens as a
 * plain mutable bean. Every value is kept as a String exactly as set, including times, sizes and
 * the read, send and upload states, with no parsing, defaults or checks. Each field stays null
 * until its setter runs, so readers must handle null for any column a given message lacks.
 */
package com.bratevex.xmds.android.vo.immessage;

/**
 * 即时消息，对应 wq_message 表。id 为本地记录id；pos 为消息在聊天列表中的位置。
 */
public class IMMessageVo {
	/**
	 * Kept apart from message_id, and nothing in this class links the two, so code that matches a
	 * message must choose which identifier it compares.
	 */
	private String id;
	private String message_id;
	private String content;
	private String url;
	/**
	 * Time kept as text in whatever format the writer used; sorting these strings matches time
	 * order only when every writer uses one fixed-width format.
	 */
	private String add_time;
	private String send_user_id;
	private String receive_type;
	private String receive_code;
	private String org_id;
	private String realname;
	private String pic;
	/**
	 * The read, send and upload states (isread, isSend, isUpload) are strings rather than
	 * booleans, so checks must compare string values and treat null, meaning never set, as a case
	 * of its own.
	 */
	private String isread;
	private String isSend;
	private String type;
	private String level;
	private String appid;
	private String appDetail;
	private String actLink;
	private String file_name;
	private String file_type;
	/**
	 * Size as text, with no unit or number format enforced here; parse it before any arithmetic.
	 */
	private String file_size;
	private String isUpload;
	private String title;
	private String receivers;
	private String belong_user_id;
	/**
	 * The only primitive field, so it reads 0 until setPos is called, and an unset position cannot
	 * be told apart from the first one.
	 */
	private int pos;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getMessage_id() {
		return message_id;
	}

	public void setMessage_id(String message_id) {
		this.message_id = message_id;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getAdd_time() {
		return add_time;
	}

	public void setAdd_time(String add_time) {
		this.add_time = add_time;
	}

	public String getSend_user_id() {
		return send_user_id;
	}

	public void setSend_user_id(String send_user_id) {
		this.send_user_id = send_user_id;
	}

	public String getReceive_type() {
		return receive_type;
	}

	public void setReceive_type(String receive_type) {
		this.receive_type = receive_type;
	}

	public String getReceive_code() {
		return receive_code;
	}

	public void setReceive_code(String receive_code) {
		this.receive_code = receive_code;
	}

	public String getOrg_id() {
		return org_id;
	}

	public void setOrg_id(String org_id) {
		this.org_id = org_id;
	}

	public String getRealname() {
		return realname;
	}

	public void setRealname(String realname) {
		this.realname = realname;
	}

	public String getPic() {
		return pic;
	}

	public void setPic(String pic) {
		this.pic = pic;
	}

	public String getIsread() {
		return isread;
	}

	public void setIsread(String isread) {
		this.isread = isread;
	}

	public String getIsSend() {
		return isSend;
	}

	public void setIsSend(String isSend) {
		this.isSend = isSend;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getLevel() {
		return level;
	}

	public void setLevel(String level) {
		this.level = level;
	}

	public String getAppid() {
		return appid;
	}

	public void setAppid(String appid) {
		this.appid = appid;
	}

	public String getAppDetail() {
		return appDetail;
	}

	public void setAppDetail(String appDetail) {
		this.appDetail = appDetail;
	}

	public String getActLink() {
		return actLink;
	}

	public void setActLink(String actLink) {
		this.actLink = actLink;
	}

	public String getFile_name() {
		return file_name;
	}

	public void setFile_name(String file_name) {
		this.file_name = file_name;
	}

	public String getFile_type() {
		return file_type;
	}

	public void setFile_type(String file_type) {
		this.file_type = file_type;
	}

	public String getFile_size() {
		return file_size;
	}

	public void setFile_size(String file_size) {
		this.file_size = file_size;
	}

	public String getIsUpload() {
		return isUpload;
	}

	public void setIsUpload(String isUpload) {
		this.isUpload = isUpload;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getReceivers() {
		return receivers;
	}

	public void setReceivers(String receivers) {
		this.receivers = receivers;
	}

	public String getBelong_user_id() {
		return belong_user_id;
	}

	public void setBelong_user_id(String belong_user_id) {
		this.belong_user_id = belong_user_id;
	}

	public void setPos(int pos) {
		this.pos = pos;
	}
}
