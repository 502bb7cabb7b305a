/*
 * Adds a User list to the code and message result; add creates the list on first use, so getList
 * returns null until add or setList is called.
 */
package com.bratevex.xmds.android.service.result.user;

import com.bratevex.xmds.android.service.result.WSResult;
import com.bratevex.xmds.android.vo.user.User;

import java.util.LinkedList;
import java.util.List;

/**
 * 用户查询结果。
 */
public class UserResult extends WSResult {
	private List<User> list;

	public void add(User user) {
		if (list == null) {
			list = new LinkedList<User>();
		}
		list.add(user);
	}

	public List<User> getList() {
		return list;
	}

	public void setList(List<User> list) {
		this.list = list;
	}
}
