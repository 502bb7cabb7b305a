/*
 * Holds one dynamic message: its id, content, time, sender and counters, plus, for a forward, the
 * forwarded message's user, content and picture in the TRANS_ fields. Every value except the two
 * flags is a string, counts included, null until set; the flags default to false.
 */
package com.bratevex.xmds.android.vo.dynamic;

/**
 * 动态（微博）消息。IS_TRANS_MSG 表示转发的消息。
 */
public class DynamicVO {
	private String Id;
	private String Content;
	/**
	 * Addtime is kept as text, in whatever format it was set with.
	 */
	private String Addtime;
	private String Org_id;
	private String Pic_url;
	private String User_id;
	private String RealName;
	/**
	 * Photo is separate from Pic_url; both are stored as given.
	 */
	private String Photo;
	/**
	 * Author_message_id and Transmit_msg_id are separate strings, neither derived from the other
	 * here.
	 */
	private String Author_message_id;
	private String Transmit_msg_id;
	/**
	 * These counts are strings, so arithmetic on them needs parsing and a null check.
	 */
	private String Praise_num;
	private String Tran_num;
	private String Comment_num;
	/**
	 * Set independently of IS_TRANS_MSG; nothing here clears them when the flag is false.
	 */
	private String TRANS_USER;
	private String TRANS_CONTENT;
	private String TRANS_PIC_URL;
	/**
	 * Stays false until setIS_TRANS_MSG(true) is called.
	 */
	private boolean IS_TRANS_MSG;
	private boolean IS_SEND_SHOW;

	public String getId() {
		return Id;
	}

	public void setId(String Id) {
		this.Id = Id;
	}

	public String getContent() {
		return Content;
	}

	public void setContent(String Content) {
		this.Content = Content;
	}

	public String getAddtime() {
		return Addtime;
	}

	public void setAddtime(String Addtime) {
		this.Addtime = Addtime;
	}

	public String getOrg_id() {
		return Org_id;
	}

	public void setOrg_id(String Org_id) {
		this.Org_id = Org_id;
	}

	public String getPic_url() {
		return Pic_url;
	}

	public void setPic_url(String Pic_url) {
		this.Pic_url = Pic_url;
	}

	public String getUser_id() {
		return User_id;
	}

	public void setUser_id(String User_id) {
		this.User_id = User_id;
	}

	public String getRealName() {
		return RealName;
	}

	public void setRealName(String RealName) {
		this.RealName = RealName;
	}

	public String getPhoto() {
		return Photo;
	}

	public void setPhoto(String Photo) {
		this.Photo = Photo;
	}

	public String getAuthor_message_id() {
		return Author_message_id;
	}

	public void setAuthor_message_id(String Author_message_id) {
		this.Author_message_id = Author_message_id;
	}

	public String getTransmit_msg_id() {
		return Transmit_msg_id;
	}

	public void setTransmit_msg_id(String Transmit_msg_id) {
		this.Transmit_msg_id = Transmit_msg_id;
	}

	public String getPraise_num() {
		return Praise_num;
	}

	public void setPraise_num(String Praise_num) {
		this.Praise_num = Praise_num;
	}

	public String getTran_num() {
		return Tran_num;
	}

	public void setTran_num(String Tran_num) {
		this.Tran_num = Tran_num;
	}

	public String getComment_num() {
		return Comment_num;
	}

	public void setComment_num(String Comment_num) {
		this.Comment_num = Comment_num;
	}

	public String getTRANS_USER() {
		return TRANS_USER;
	}

	public void setTRANS_USER(String TRANS_USER) {
		this.TRANS_USER = TRANS_USER;
	}

	public String getTRANS_CONTENT() {
		return TRANS_CONTENT;
	}

	public void setTRANS_CONTENT(String TRANS_CONTENT) {
		this.TRANS_CONTENT = TRANS_CONTENT;
	}

	public String getTRANS_PIC_URL() {
		return TRANS_PIC_URL;
	}

	public void setTRANS_PIC_URL(String TRANS_PIC_URL) {
		this.TRANS_PIC_URL = TRANS_PIC_URL;
	}

	public boolean isIS_TRANS_MSG() {
		return IS_TRANS_MSG;
	}

	public void setIS_TRANS_MSG(boolean IS_TRANS_MSG) {
		this.IS_TRANS_MSG = IS_TRANS_MSG;
	}

	public void setIS_SEND_SHOW(boolean IS_SEND_SHOW) {
		this.IS_SEND_SHOW = IS_SEND_SHOW;
	}
}
