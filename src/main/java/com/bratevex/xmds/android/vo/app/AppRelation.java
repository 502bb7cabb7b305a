/*
 * Holds one app relation row together with the related app's name, remark, photo and address
 * fields. Every value is a plain string with no parsing or checks, null until its setter runs.
 */
package com.bratevex.xmds.android.vo.app;

/**
 * 应用关系，对应 wq_app_relation 表，另带关联应用的信息。id 为关系id，app_id 为应用id。
 */
public class AppRelation {
	private String id;
	private String app_id;
	/**
	 * Compared as a string, 10 sorts before 9, so numeric ordering would need parsing first.
	 */
	private String xuhao;
	private String istj;
	private String org_type;
	private String target_type;
	private String target_id;
	private String photo;
	/**
	 * The address fields are stored exactly as set; nothing here checks or resolves them.
	 */
	private String forward_url;
	private String app_name;
	private String app_remark;
	private String group_url;
	private String persional_url;
	/**
	 * type and type_id are separate strings; nothing here keeps them consistent with each other.
	 */
	private String type;
	private String type_id;
	/**
	 * Stored as a string, so reading it as a number needs parsing and handling of null or
	 * non-numeric text.
	 */
	private String calendar_num;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getApp_id() {
		return app_id;
	}

	public void setApp_id(String app_id) {
		this.app_id = app_id;
	}

	public String getXuhao() {
		return xuhao;
	}

	public void setXuhao(String xuhao) {
		this.xuhao = xuhao;
	}

	public String getIstj() {
		return istj;
	}

	public void setIstj(String istj) {
		this.istj = istj;
	}

	public String getOrg_type() {
		return org_type;
	}

	public void setOrg_type(String org_type) {
		this.org_type = org_type;
	}

	public String getTarget_type() {
		return target_type;
	}

	public void setTarget_type(String target_type) {
		this.target_type = target_type;
	}

	public String getTarget_id() {
		return target_id;
	}

	public void setTarget_id(String target_id) {
		this.target_id = target_id;
	}

	public String getPhoto() {
		return photo;
	}

	public void setPhoto(String photo) {
		this.photo = photo;
	}

	public String getForward_url() {
		return forward_url;
	}

	public void setForward_url(String forward_url) {
		this.forward_url = forward_url;
	}

	public String getApp_name() {
		return app_name;
	}

	public void setApp_name(String app_name) {
		this.app_name = app_name;
	}

	public String getApp_remark() {
		return app_remark;
	}

	public void setApp_remark(String app_remark) {
		this.app_remark = app_remark;
	}

	public String getGroup_url() {
		return group_url;
	}

	public void setGroup_url(String group_url) {
		this.group_url = group_url;
	}

	public String getPersional_url() {
		return persional_url;
	}

	public void setPersional_url(String persional_url) {
		this.persional_url = persional_url;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getType_id() {
		return type_id;
	}

	public void setType_id(String type_id) {
		this.type_id = type_id;
	}

	public String getCalendar_num() {
		return calendar_num;
	}

	public void setCalendar_num(String calendar_num) {
		this.calendar_num = calendar_num;
	}
}
