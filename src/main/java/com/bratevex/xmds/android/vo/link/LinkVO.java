/*
 * Plain mutable bean for one link entry: its identity, owning org_id, display name, intro and
 * photo, who added it and who manages it, a count, a type and a scope. All of these are Strings
 * held exactly as set, and each is null until assigned.
 */
package com.bratevex.xmds.android.vo.link;

/**
 * 链接（服务号）
 */
public class LinkVO {
	private String link_id;
	private String org_id;
	private String name;
	private String intro;
	private String photo;
	private String add_time;
	private String add_user_id;
	/**
	 * The field and its accessors keep the spelling manaager_user_id (getManaager_user_id), so
	 * code that reads it must use that exact name.
	 */
	private String manaager_user_id;
	/**
	 * A count held as text; parse it before comparing sizes, since string order puts "10" before
	 * "9".
	 */
	private String link_count;
	private String type;
	/**
	 * No set of allowed scope or type values is enforced here.
	 */
	private String scope;

	public String getLink_id() {
		return link_id;
	}

	public void setLink_id(String link_id) {
		this.link_id = link_id;
	}

	public String getOrg_id() {
		return org_id;
	}

	public void setOrg_id(String org_id) {
		this.org_id = org_id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getIntro() {
		return intro;
	}

	public void setIntro(String intro) {
		this.intro = intro;
	}

	public String getPhoto() {
		return photo;
	}

	public void setPhoto(String photo) {
		this.photo = photo;
	}

	public String getAdd_time() {
		return add_time;
	}

	public void setAdd_time(String add_time) {
		this.add_time = add_time;
	}

	public String getAdd_user_id() {
		return add_user_id;
	}

	public void setAdd_user_id(String add_user_id) {
		this.add_user_id = add_user_id;
	}

	public String getManaager_user_id() {
		return manaager_user_id;
	}

	public void setManaager_user_id(String manaager_user_id) {
		this.manaager_user_id = manaager_user_id;
	}

	public String getLink_count() {
		return link_count;
	}

	public void setLink_count(String link_count) {
		this.link_count = link_count;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getScope() {
		return scope;
	}

	public void setScope(String scope) {
		this.scope = scope;
	}
}
