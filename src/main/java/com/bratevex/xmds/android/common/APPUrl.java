/*
 * Holds the request paths the app uses as strings that begin with a slash, in the same form as the
 * /uploads/WEIQUNAndroid.apk path that AppFileDownUtils appends to the server protocol, address,
 * port and name. The fields are public, static and not final, so any code can reassign one at
 * runtime and every later reader sees the new value. Most paths sit under a feature prefix such as
 * /group, /message, /login or /immessage. The /servlet entries name servlets, and the /uploads
 * entries name JSP pages.
 */
package com.bratevex.xmds.android.common;

public class APPUrl
{
	
	public static String myGroupList = "/group/myGroupList"; //获取群组列表
	public static String sGroup = "/group/sGroup"; //群说说
	public static String sGroupUser1 ="/group/sGroupUser";//群日程
	public static String saveGroup = "/group/saveGroup"; //保存群信息
	public static String groupDetail = "/group/getGroupById";//群组详情
	public static String jsGroup = "/group/jsGroup"; //调整群组顺序
	public static String exitGroup = "/group/exitGroup"; //退出群组
	/**
	 * Shares its last segment with getGroupUser further down, but that one sits under /groupuser
	 * rather than /group, so the two request different paths.
	 */
	public static String qryGroupUser = "/group/qryGroupUser"; //查询群成员
	public static String saveGroupLabel = "/grouplabel/saveGroupLabel"; //创建群标签
	public static String uploadGroupTx = "/servlet/updateGroupPic"; //上传群头像
	/**
	 * Sits under /login, the same prefix as loginUrl, regUrl, lookforPwdUrl, getCodeUrl,
	 * regSendCode and pwdeditor.
	 */
	public static String reloadCredit = "/login/getCredit";

	public static String searchGroup = "/group/searchGroup";//搜索群
	public static String joinGroup = "/group/joinGroup";//加入群
	public static String groupListTj = "/group/groupListTj";//群推荐列表
	/**
	 * Same path string as personalAddress. The two fields are separate, so reassigning one leaves
	 * the other unchanged.
	 */
	public static String getAllUserUrl = "/group/adressListNotInGroup";//获取全部微群用户的url
	public static String setGroupUserUrl = "/group/manyUserJoinGroup";
	public static String updGroupUser = "/groupuser/updGroupUser";
	public static String getGroupUser = "/groupuser/qryGroupUser";
	/**
	 * Names a different servlet from uploadGroupTx, uploadImgUrl and uploadFile, so the four are
	 * separate upload paths.
	 */
	public static String uploadTx = "/servlet/FileUploadServlet";
	
	//个人通讯录
	public static String txl = "/contacts/getContactList";
	//我的名片
	public static String personalAddress = "/group/adressListNotInGroup";
	//登陆地址
	public static  String loginUrl = "/login/loginCheck";
	//注册地址
	public static String regUrl = "/login/saveRegisterInfo";

	//忘记密码
	public static String lookforPwdUrl = "/login/findPassword";
	// 首次登陆 设置默认微群 
	public static String setDefWUrl = "/login/save_defaultOrg";

	//获取代办列表
	public static String daibanList = "/calendar/sCalendar";
	
	//发送即时消息url
	public static String sendMsg = "/servlet/SendMessageService";
	
	//删除动态
	public static String deleteDynamic = "/message/delMessage";
	
	//查询是否已点赞
	public static String getzanStateUrl = "/message/ifPraiseMessage";
	
	//获取微群列表
	public static String getMyGzNotInGroup = "/group/QryMyGzNotInGroup";
	
	//获取全部微群
	public static String getAllOrg = "/organization/qryOrg";
	
	//获取验证码
	public static String getCodeUrl = "/login/getCode";

	/**
	 * Shares the /immessage prefix with getPersonUnReadMSG, delIMMsgWeidu, getUnReadMsgUrlByGroup,
	 * saveP2PMsg and OnlineMgr; each names its own action.
	 */
	public static String newGetUnReadMsgUrl = "/immessage/receive_msg_2";
	
	public static String getPersonUnReadMSG = "/immessage/receive_msg_person";
	
	//修改未读即时消息为已读
	public static String delIMMsgWeidu = "/immessage/delIMMsgWeidu";
	
	//获取动态url
	public static String getDynamicUrl = "/message/orgMessage";
	
	//注册--获取验证码
	public static String regSendCode = "/login/getRegisterCode";

	//添加联系人
	public static String addBookUrl = "/contacts/addContacts";
	
	public static String  updContacts ="/contacts/updContacts";
	
	//根据账号或手机号或邮箱获取个人信息
	public static String getSingleUserUrl = "/user/getRealNameAndPhoto";

	//发布信件
	public static String saveLatterUrl = "/latter/save_latter";
	
	//获取未读信件
	public static String getUnReadLatter = "/latter/getWeiduLatter";
	
	/**
	 * The three /uploads entries here and xieyi point at JSP pages in the same folder that
	 * AppFileDownUtils downloads the APK from.
	 */
	public static String gywq = "/uploads/about.jsp";//关于网群

	public static String help = "/uploads/help.jsp";//帮助
	
	public static String aboutVersion = "/uploads/aboutversion.jsp";//关于版本
	
	//发布动态
	public static String sendDynamicUrl = "/message/save_message";
	
	//给动态点赞
	public static String zanDynamicUrl = "/message/save_praise";
	// 查询用户信息
	public static String getUserInfo = "/user/qryUser";
	
	public static String getUserDzda = "/user/qryNsr";
	
	//版本检测
	public static String checkVersionUrl = "/sysconfig/getNewBbh";
	
	public static String getUnReadMsgUrlByGroup =  "/immessage/getGroupIMMsgWeidu";
	public static String qrySysConfig = "/sysconfig/qrySysconfig";
	
	//协议
	public static String xieyi = "/uploads/xieyi.jsp";
	
	//机构人员列表
	public static String qryUserInOrg = "/userorgdeprole/qryUserInOrg";
	//未加入微群的人员
	public static String qryUserNotJoinOrg = "/userorgdeprole/qryUserNotJoinOrg";
	//加入微群
	public static String joinOrg = "/userorgdeprole/joinOrg";

	/**
	 * This path and savePLUrl use the save_ action names under /message, and they pair with the
	 * qryMessageZf and qryMessageComment paths held by getZFListUrl and getPLListUrl.
	 */
	public static String saveZFUrl = "/message/save_zhuanfa_message";
	
	public static String savePLUrl = "/message/save_comment_message";
	
	public static String getZFListUrl = "/message/qryMessageZf";
	
	public static String getPLListUrl = "/message/qryMessageComment";
	
	public static String uploadImgUrl = "/servlet/uploadImage";
	
	public static String pwdeditor = "/login/updPassword";
	
	public static String senErrorLog = "/servlet/SaveLog";
	
	public static String getSeeionInfo = "/user/getSessionInfo";
	//获取推荐微群
	public static String getTjOrgs = "/orgtj/qryOrgTj";
	
	/**
	 * Names a different action from getAllOrg, although both sit under /organization.
	 */
	public static String getNewOrg = "/organization/qryOryList";
	// 更新用户信息
	public static String updUserInfo = "/user/upd_userInfo";
	
	public static String topicList = "/topic/list";
	public static String getNoticeUrl = "/notice/getNotice";
	
	public static String test = "/sysconfig/test";
	public static String registerToken = "/orgapp/registerToken";
	public static String getApps = "/orgapp/getApps";
	public static String getAppRelation = "/orgapp/getUserAppRelations";
	public static String getAllLinks = "/link/getOrgLink";
	
	/**
	 * FIND_LINK_USER and FIND_LINK_USERS differ in letter case and a trailing s (findlinkuser
	 * versus findLinkUsers), so they are separate strings and are not interchangeable.
	 */
	public static String FIND_LINK_USER = "/link/findlinkuser";
	public static String FIND_LINK_USERS = "/link/findLinkUsers";
	public static String startMeet = "/metting/startMeeting";
	public static String startLink = "/link/startLink";
	
	/**
	 * The only path under /cms.
	 */
	public static String siteUrl = "/cms/wapindex";
	
	
	//存入到服务器,发给谁谁才能看到
	public static String saveP2PMsg = "/immessage/SaveP2PMsg";
	public static String OnlineMgr = "/immessage/OnlineMgr";
	public static String mobileStat = "/sysconfig/saveMobileStat";
	
	//上传文件
	public static String uploadFile = "/servlet/UploadBase64Servlet";
	
}
