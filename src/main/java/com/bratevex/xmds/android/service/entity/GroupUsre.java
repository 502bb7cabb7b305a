/*
 * Holds raw state and role strings; getGroupDetail creates one only when a state value is present,
 * and role stays null if its element is missing or blank.
 */
package com.bratevex.xmds.android.service.entity;

/**
 * 当前用户在群中的状态与角色。state 为 1、3、5 时不算群成员；role 为 2、3 时是管理员。
 */
public class GroupUsre {
	private String state;
	private String role;

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getRole() {
		return role;
	}

	public void setRole(String role) {
		this.role = role;
	}
}
