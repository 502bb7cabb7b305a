/*
 * Plain holder for one user's taxpayer details. Every field is a String with a matching getter and
 * setter, and nothing is validated or defaulted.
 */
package com.bratevex.xmds.android.vo.user;

public class UserNsrInfo
{
	// 用户
	private String user_id;

	// 纳税人名称
	private String nsrmc;

	// 纳税人类型
	private String nsrlx;

	// 是否一般纳税人
	private String is_ybnsr;

	// 主管税务机关
	private String zgswjg;

	// 主管税务机关名称
	private String zgswjg_name;

	public String getUser_id()
	{
		return user_id;
	}

	public void setUser_id(String user_id)
	{
		this.user_id = user_id;
	}

	public String getNsrmc()
	{
		return nsrmc;
	}

	public void setNsrmc(String nsrmc)
	{
		this.nsrmc = nsrmc;
	}

	public String getNsrlx()
	{
		return nsrlx;
	}

	public void setNsrlx(String nsrlx)
	{
		this.nsrlx = nsrlx;
	}

	/**
	 * Stored as a String rather than a boolean, so callers must agree on the values used; the
	 * class does not check them.
	 */
	public String getIs_ybnsr()
	{
		return is_ybnsr;
	}

	public void setIs_ybnsr(String is_ybnsr)
	{
		this.is_ybnsr = is_ybnsr;
	}

	public String getZgswjg()
	{
		return zgswjg;
	}

	public void setZgswjg(String zgswjg)
	{
		this.zgswjg = zgswjg;
	}

	public String getZgswjg_name()
	{
		return zgswjg_name;
	}

	public void setZgswjg_name(String zgswjg_name)
	{
		this.zgswjg_name = zgswjg_name;
	}

}
