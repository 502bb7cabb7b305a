/*
 * Holds one organization record as String fields with accessors only; nothing is computed or
 * checked, and each field is null until set.
 */
package com.bratevex.xmds.android.vo.org;

import java.io.Serializable;

/**
 * 组织（围）。LoginUserInfo 会整体序列化，所以实现 Serializable。
 */
public class Oragnization implements Serializable {
	private String id;
	private String code;
	private String jc;
	/**
	 * pid and pname are separate fields: setting one never updates the other, so callers must keep
	 * them in step.
	 */
	private String pid;
	private String pname;
	private String name;
	private String flag;
	private String state;
	private String open_scope;
	private String pic_url;
	private String intro;
	private String site;
	private String user_type;
	/**
	 * Every field is a String, which keeps the whole object serializable; adding a field of a
	 * non-serializable type would make serialization throw NotSerializableException unless that
	 * field is marked transient.
	 */
	private String user_id;

	/**
	 * Changing this number makes earlier serialized copies fail to load with
	 * InvalidClassException; adding or removing String fields while keeping it leaves them
	 * loadable, and new fields come back null.
	 */
	private static final long serialVersionUID = 1L;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getJc() {
		return jc;
	}

	public void setJc(String jc) {
		this.jc = jc;
	}

	public String getPid() {
		return pid;
	}

	public void setPid(String pid) {
		this.pid = pid;
	}

	public String getPname() {
		return pname;
	}

	public void setPname(String pname) {
		this.pname = pname;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getFlag() {
		return flag;
	}

	public void setFlag(String flag) {
		this.flag = flag;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getOpen_scope() {
		return open_scope;
	}

	public void setOpen_scope(String open_scope) {
		this.open_scope = open_scope;
	}

	public String getPic_url() {
		return pic_url;
	}

	public void setPic_url(String pic_url) {
		this.pic_url = pic_url;
	}

	public String getIntro() {
		return intro;
	}

	public void setIntro(String intro) {
		this.intro = intro;
	}

	public String getSite() {
		return site;
	}

	public void setSite(String site) {
		this.site = site;
	}

	public String getUser_type() {
		return user_type;
	}

	public void setUser_type(String user_type) {
		this.user_type = user_type;
	}

	public String getUser_id() {
		return user_id;
	}

	public void setUser_id(String user_id) {
		this.user_id = user_id;
	}
}
