/*
 * Plain holder for a user id and three version strings. UserVersionDAO.qryUserVersion fills it
 * from the wq_userversion columns of the same names.
 */
package com.bratevex.xmds.android.vo.user;

public class UserVersion
{

	// 用户id
	private String user_id;

	// version
	private String user_txl;

	// version
	private String org_txl;

	// version
	private String group_user;

	public String getUser_id()
	{
		return user_id;
	}

	public void setUser_id(String user_id)
	{
		this.user_id = user_id;
	}

	/**
	 * Stays null when no row was found, since qryUserVersion still returns an empty instance then.
	 */
	public String getUser_txl()
	{
		return user_txl;
	}

	public void setUser_txl(String user_txl)
	{
		this.user_txl = user_txl;
	}

	public String getOrg_txl()
	{
		return org_txl;
	}

	public void setOrg_txl(String org_txl)
	{
		this.org_txl = org_txl;
	}

	public String getGroup_user()
	{
		return group_user;
	}

	public void setGroup_user(String group_user)
	{
		this.group_user = group_user;
	}
}
