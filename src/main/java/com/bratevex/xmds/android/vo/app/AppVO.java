/*
 * Holds one app's fields as stored in wq_app, with id mapped to the app_id column; APPDao fills
 * and reads these objects, and two instances are equal when their ids are equal.
 */
package com.bratevex.xmds.android.vo.app;

/**
 * @Title: AppVO.java
 * @Package com.bratevex.xmds.android.vo.app
 * @Description: 应用
 */
public class AppVO{
	/**
	 * APPID
	 */
	private String id;
	/**
	 * 应用名称
	 */
	private String app_name;
	/**
	 * 描述
	 */
	private String app_remark;
	/**
	 * 缩略图地址
	 */
	private String photo;
	/**
	 * 群URL
	 */
	private String group_url;
	/**
	 * 个人URL
	 */
	private String persional_url;
	/**
	 * 开放类型
	 */
	private String type;
	
	/**
	 * APPDao.saveApps stores this as "-1" when it is null, and getAppJoinRelations can filter on
	 * it through the type_id key.
	 */
	private String type_id;
	
	/**
	 * 转发URL
	 */
	private String forward_url;
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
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
	public String getPhoto() {
		return photo;
	}
	public void setPhoto(String photo) {
		this.photo = photo;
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
	public String getForward_url() {
		return forward_url;
	}
	public void setForward_url(String forward_url) {
		this.forward_url = forward_url;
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
	@Override
	public boolean equals(Object obj) {
		boolean result = true;
		if (this == obj){
			result = true;
		} else if (obj == null) {
			result = false;
		} else if (!(obj instanceof AppVO)) {
			result = false;
		} else {
			AppVO newApp = (AppVO) obj;
			// Only the id is compared, so two objects with different names or URLs but the same id
			// are equal.
			if (this.getId().equals(newApp.getId())) {
				result = true;
			} else {
				result = false;
			}
		}
		return result;
	}
}
