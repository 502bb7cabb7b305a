/*
 * Holds the logged-in user's profile as one process-wide instance and saves it to a file by Java
 * serialization. getIntance creates the instance lazily, first trying readFromDisk. writeToDisk
 * saves it and release deletes the file, while DelLoginUserInfo only swaps in a blank in-memory
 * instance. A file is written and accepted only when user_id and org_id are both non-empty, so a
 * saved copy passes the read check.
 */
package com.bratevex.xmds.android.vo;

import android.util.Log;

import com.bratevex.xmds.android.command.BNLog;
import com.bratevex.xmds.android.imgcache.CommonUtil;
import com.bratevex.xmds.android.vo.org.Oragnization;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * 登录用户的信息
 *
 */
public  class LoginUserInfo implements Serializable {

	/**
	 * Must match the value in a saved file. If it differs, reading the old file throws,
	 * readFromDisk returns null and a blank instance is used.
	 */
	private static  final long serialVersionUID=- 4893993609923552484L;
	/**
	 * Static, so it is neither serialized nor restored; readFromDisk reaches it only through
	 * getIntance.
	 */
	private static LoginUserInfo loginInfo=null;
	private String user_id;// id
	private String user_code;// 英文名
	private String nick;// 昵称
	private String password;// 密码
	private String realname;// 真实姓名
	private String mail;// 邮箱
	private String weixin;// 微信id
	private String sinaid;// 微博id
	private String mobile;// 手机号
	private String qq;// qq号
	private String sex;// 性别
	private String state;// 状态
	private String photo;// 头像
	private String description;// 签名
	private String domain;// 个人域名
	private String user_card;// 身份证号
	private String kouhao;// 口号
	private String birthday;// 生日
	private String msn;	//msn
	private String blog;// 博客
	private String org_id;// 机构id
	private String org_code;// 机构code
	private String org_name;// 机构名称
	private String dep_id;// 部门id
	private String dep_code;// 部门code
	private String dep_name;// 部门名称
	//==========
	private String credit;	//通信凭证
	/**
	 * Serialized with the other fields. If any element is not serializable, writeObject throws an
	 * IOException that writeToDisk swallows, and no readable file is left.
	 */
	private LinkedList<Oragnization> allInlist;	//所有父级机构
	/**
	 * Lookup table for getVersion, which reads it without a null check, so it must be set before
	 * getVersion is called.
	 */
	private HashMap<String,String> allVersion;	//用户所属的全部版本信息
	private String allGroupIds;	//所有群ID
	private String allQuanziIds;	//所有圈子Id

	//===============
	private String org_pt_id;	//所属学校ID
	private String org_pt_name;	//所属学校名称
	private String org_pt_pic_url;	//所属学校logo
	private String org_jc;//所属学校简称
	private String org_site_url;//机构地址url

	private String default_org_id;//默认机构id
	private String addtime;//身份进入时间
	private String external_id;//外部身份证号或学号
	
	private String user_type;	//用户类别
	
	//===================
	private String wifi_name;//wifi名称
	private String wifi_mac;//wifi mac地址
	private boolean isLogin;
	private String current_activity;
	
	//======
	public String getOrg_jc() {
		return org_jc;
	}
	public void setOrg_jc(String org_jc) {
		this.org_jc = org_jc;
	}
	//===========
	private LoginUserInfo(){}

	/**
	 * The optional flag counts only while no instance exists: no argument or true tries the file
	 * first, and false goes straight to a blank instance. Later calls ignore the flag and return
	 * the same object.
	 */
	public static LoginUserInfo getIntance(boolean ... isReadFromDisk){
		boolean isRead =true;
		if(isReadFromDisk.length>0){
			isRead = isReadFromDisk[0];
		}
		if(null==loginInfo){
			if(isRead)	//从硬存中读取
					loginInfo = readFromDisk();
			// Covers both a skipped read and a failed one (missing file, bad data, empty ids).
			if(null == loginInfo){	//读取失败，新建
				loginInfo = new LoginUserInfo();
			}
		}
		return loginInfo;
	}

	/**
	 * Does nothing when no instance exists yet. Callers still holding the old object keep it,
	 * since only the static reference is replaced. The saved file is left in place; release
	 * removes it.
	 */
	public static void DelLoginUserInfo(){
		if(null != loginInfo) {
			loginInfo=null;
			loginInfo = new LoginUserInfo();
			loginInfo.setLogin(false);
		}
	}

		public String getUser_id() {
		return user_id;
	}

	public void setUser_id(String user_id) {
		// Logs the id before storing it; concatenating with an empty string turns null into the
		// text null.
		BNLog.e("登录用户的USER_ID", user_id+"");
		this.user_id = user_id;
	}

	public String getNick() {
		return nick;
	}

	public void setNick(String nick) {
		this.nick = nick;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getRealname() {
		return realname;
	}

	public void setRealname(String realname) {
		this.realname = realname;
	}

	public String getMail() {
		return mail;
	}

	public void setMail(String mail) {
		this.mail = mail;
	}

	public String getWeixin() {
		return weixin;
	}

	public void setWeixin(String weixin) {
		this.weixin = weixin;
	}

	public String getSinaid() {
		return sinaid;
	}

	public void setSinaid(String sinaid) {
		this.sinaid = sinaid;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getQq() {
		return qq;
	}

	public void setQq(String qq) {
		this.qq = qq;
	}

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getPhoto() {
		return photo;
	}

	public void setPhoto(String photo) {
		this.photo = photo;
	}

	public String getUser_code() {
		return user_code;
	}

	public void setUser_code(String user_code) {
		this.user_code = user_code;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public String getUser_card() {
		return user_card;
	}

	public void setUser_card(String user_card) {
		this.user_card = user_card;
	}

	public String getKouhao() {
		return kouhao;
	}

	public void setKouhao(String kouhao) {
		this.kouhao = kouhao;
	}

	public String getBirthday() {
		return birthday;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	public String getMsn() {
		return msn;
	}

	public void setMsn(String msn) {
		this.msn = msn;
	}

	public String getBlog() {
		return blog;
	}

	public void setBlog(String blog) {
		this.blog = blog;
	}

	public String getOrg_id() {
		return org_id;
	}

	public void setOrg_id(String org_id) {
		this.org_id = org_id;
	}

	public String getOrg_code() {
		return org_code;
	}

	public void setOrg_code(String org_code) {
		this.org_code = org_code;
	}

	public String getOrg_name() {
		return org_name;
	}

	public void setOrg_name(String org_name) {
		this.org_name = org_name;
	}

	public String getDep_id() {
		return dep_id;
	}

	public void setDep_id(String dep_id) {
		this.dep_id = dep_id;
	}

	public String getDep_code() {
		return dep_code;
	}

	public void setDep_code(String dep_code) {
		this.dep_code = dep_code;
	}

	public String getDep_name() {
		return dep_name;
	}

	public void setDep_name(String dep_name) {
		this.dep_name = dep_name;
	}

	public boolean isLogin() {
		return isLogin;
	}

	public void setLogin(boolean isLogin) {
		this.isLogin = isLogin;
	}
	
	public String getCredit() {
		return credit;
	}
	public void setCredit(String credit) {
		// Logs *** when the credit is non-empty and the raw value otherwise, so only a null or
		// empty credit appears in the log.
		BNLog.e("登录用的通信凭证", checkCredit(credit) ? "***" : credit+"");
		this.credit = credit;
	}
	/**
	 * Static helper for the log mask in setCredit; it tests the argument, not the field.
	 */
	private static boolean checkCredit(String credit){
		return credit!=null&&!"".equals(credit);
	}
	public LinkedList<Oragnization> getAllInlist() {
		return allInlist;
	}

	public void setAllInlist(LinkedList<Oragnization> allInlist) {
		this.allInlist = allInlist;
	}
	public HashMap<String, String> getAllVersion() {
		return allVersion;
	}
	public void setAllVersion(HashMap<String, String> allVersion) {
		this.allVersion = allVersion;
	}
	public String getAllGroupIds() {
		return allGroupIds;
	}
	public void setAllGroupIds(String allGroupIds) {
		this.allGroupIds = allGroupIds;
	}
	/**
	 * Returns an empty string unless type is a non-empty key of allVersion; a key stored with a
	 * null value returns null. For example, with allVersion {a=1}, getVersion("a") gives "1" and
	 * getVersion("b") gives "".
	 */
	public String getVersion(String type){
		String val  = "";
		if(this.allVersion.containsKey(type)&&null!=type&&!"".equals(type)){
				val  = this.allVersion.get(type);
		}
		return val;
	}

	public String getAllQuanziIds() {
		return allQuanziIds;
	}

	public void setAllQuanziIds(String allQuanziIds) {
		this.allQuanziIds = allQuanziIds;
	}
	
	/**
	 * Same test as the static checkCredit but on this instance's field: true only for a non-null,
	 * non-empty credit.
	 */
	public boolean checkCredit(){
		return credit!=null&&!"".equals(credit);
	}

	public String getOrg_pt_id() {
		return org_pt_id;
	}
	public void setOrg_pt_id(String org_pt_id) {
		this.org_pt_id = org_pt_id;
	}
	public String getOrg_pt_name() {
		return org_pt_name;
	}
	public void setOrg_pt_name(String org_pt_name) {
		this.org_pt_name = org_pt_name;
	}
	public String getOrg_pt_pic_url() {
		return org_pt_pic_url;
	}
	public void setOrg_pt_pic_url(String org_pt_pic_url) {
		this.org_pt_pic_url = org_pt_pic_url;
	}
	public String getDefault_org_id() {
		return default_org_id;
	}
	public void setDefault_org_id(String default_org_id) {
		this.default_org_id = default_org_id;
	}
	public String getAddtime() {
		return addtime;
	}
	public void setAddtime(String addtime) {
		this.addtime = addtime;
	}
	public String getExternal_id() {
		return external_id;
	}
	public void setExternal_id(String external_id) {
		this.external_id = external_id;
	}
	
	public String getWifi_name() {
		return wifi_name;
	}
	public void setWifi_name(String wifi_name) {
		this.wifi_name = wifi_name;
	}
	public String getWifi_mac() {
		return wifi_mac;
	}
	public void setWifi_mac(String wifi_mac) {
		this.wifi_mac = wifi_mac;
	}
	
	public String getCurrent_activity() {
		return current_activity;
	}
	public void setCurrent_activity(String current_activity) {
		this.current_activity = current_activity;
	}
	public String getUser_type() {
		return user_type;
	}
	public void setUser_type(String user_type) {
		this.user_type = user_type;
	}
	
	public String getOrg_site_url() {
		return org_site_url;
	}
	
	public void setOrg_site_url(String orgSiteUrl) {
		org_site_url = orgSiteUrl;
	}
	/**
	 * Returns null for a missing file, any read or class error, an object of another type, or a
	 * user whose user_id or org_id is null or empty. Every exception is swallowed.
	 */
	public static LoginUserInfo readFromDisk(){
		// This path is built the same way in writeToDisk and release; all three must stay
		// identical, or saved data will not be found or deleted.
		File usrFile = new File(CommonUtil.getRootFilePath() + "weiqun" + "/" + "CurrentUser.usr");
		if(!usrFile.exists()){
			return null;
		}
		ObjectInputStream ois = null;
		try{
			ois = new ObjectInputStream(new FileInputStream(usrFile));
			Object obj = ois.readObject();
			if(obj instanceof LoginUserInfo){
				Log.e("对象序列化","读取到内存中");
				LoginUserInfo uInfo = (LoginUserInfo)obj;
				if(uInfo.getUser_id() != null && uInfo.getOrg_id() != null && uInfo.getUser_id().length()  >= 1 && uInfo.getOrg_id().length() >= 1){
					return (LoginUserInfo)obj;
				}
			}
		}
		catch(FileNotFoundException ex){
			// 读取失败时返回null
		}catch(IOException e){

		}catch(ClassNotFoundException cex){

		}finally{
			// Closing the ObjectInputStream also closes the file stream beneath it.
			if(ois != null){
				try {
					ois.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}
	/**
	 * Silently does nothing when user_id or org_id is null or empty, the same test readFromDisk
	 * applies, so an incomplete user never overwrites a saved one.
	 */
	public void writeToDisk(){
		if(this.user_id != null && this.org_id != null && this.user_id.length()  >= 1 && this.org_id.length() >= 1){
			File usrFile = new File(CommonUtil.getRootFilePath() + "weiqun" + "/" + "CurrentUser.usr");
			if(!usrFile.exists()){
				// A failure here is only printed, and the FileOutputStream below still tries to
				// create the file. The parent folder is not created, so if it is missing, opening
				// fails and the failure is ignored.
				try {
					usrFile.createNewFile();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
			ObjectOutputStream oos = null;
			try{
				// Opening truncates any existing file, so a failed write leaves a partial or empty
				// file, which readFromDisk then rejects.
				oos = new ObjectOutputStream(new FileOutputStream(usrFile));
				oos.writeObject(this);
				Log.e("对象序列化","输出到文件系统");
			}catch(FileNotFoundException ex){
				// 写入失败时忽略
			}catch(IOException e){
			} finally{
				if(oos != null){
					try {
						oos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	/**
	 * Deletes only the saved file; the in-memory instance and its fields are untouched, so pair it
	 * with DelLoginUserInfo to clear both.
	 */
	public void release(){
		File usrFile = new File(CommonUtil.getRootFilePath() + "weiqun" + "/" + "CurrentUser.usr");
		if(usrFile.exists()){
			usrFile.delete();
		}
	}
}
