/*
 * Plain data holder for one enterprise calendar entry: ids, state, times and click-through URLs,
 * all kept as strings behind getter and setter pairs. The two time getters are the only logic:
 * they cut a stored value longer than 19 characters down to its first 19 and write the shortened
 * value back into the field.
 */
package com.bratevex.xmds.android.vo.calendar;

/**
 * 企业日历
 *
 */
public class Calendar {

	private String id;//id
	private String state;//状态
	private String apply_id;//申请单id
	private String apply_detail_id;//申请单详情表id
	private String apply_operate;//申请单操作字段
	private String happen_time;//事件发生时间
	private String addtime;//加入时间
	private String user_id;//关联user_id
	private String group_id;//关联group_id
	private String org_id;//关联企业id
	private String forward_url;//该手机端的跳转url信息
	//以下为企业日历中自己填写的字段。
	private String apply_name;
	private String personal_url;//点击个人头像跳转的地址信息
	private String group_url;//点击群组头像跳转的地址信息
	
	  
	
	
	public String getGroup_url() {
		return group_url;
	}
	public void setGroup_url(String group_url) {
		this.group_url = group_url;
	}
	public String getPersonal_url() {
		return personal_url;
	}
	public void setPersonal_url(String personal_url) {
		this.personal_url = personal_url;
	}
	public String getApply_name() {
		return apply_name;
	}
	public void setApply_name(String apply_name) {
		this.apply_name = apply_name;
	}
	public String getId() {
		return id;
	}
	public String getAddtime() {
		// A 21-character value keeps characters 0 to 18, and the field itself is overwritten, so
		// the longer text is lost for later reads. Values of 19 or fewer characters, empty strings
		// and null are returned unchanged.
		if(addtime != null && !"".equals(addtime) && addtime.length() > 19){
			addtime = addtime.substring(0,19);
		}
		
		return addtime;
	}
	public String getApply_id() {
		return apply_id;
	}
	public String getApply_detail_id() {
		return apply_detail_id;
	}
	public String getApply_operate() {
		return apply_operate;
	}
	public String getHappen_time() {
		// Same 19-character cut as getAddtime: the field is overwritten with the shortened value,
		// while null, empty and short values pass through untouched.
		if(happen_time != null && !"".equals(happen_time) && happen_time.length() >19){
			happen_time = happen_time.substring(0,19);
		}
		
		return happen_time;
	}
	public String getUser_id() {
		return user_id;
	}
	public String getState() {
		return state;
	}
	public String getGroup_id() {
		return group_id;
	}
	public String getOrg_id() {
		return org_id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public void setAddtime(String addtime) {
		this.addtime = addtime;
	}
	public void setApply_id(String apply_id) {
		this.apply_id = apply_id;
	}
	public void setApply_detail_id(String apply_detail_id) {
		this.apply_detail_id = apply_detail_id;
	}
	public void setApply_operate(String apply_operate) {
		this.apply_operate = apply_operate;
	}
	public void setHappen_time(String happen_time) {
		this.happen_time = happen_time;
	}
	public void setUser_id(String user_id) {
		this.user_id = user_id;
	}
	public void setState(String state) {
		this.state = state;
	}
	public void setGroup_id(String group_id) {
		this.group_id = group_id;
	}
	public void setOrg_id(String org_id) {
		this.org_id = org_id;
	}
	public String getForward_url() {
		return forward_url;
	}
	public void setForward_url(String forward_url) {
		this.forward_url = forward_url;
	}
	
}
