/*
 * Relative request paths, each starting with a slash, for the tax-application endpoints and the
 * tax-service pages. They carry no host, so callers must prefix a base address. The fields are
 * public, static and not final, so any code can reassign them at runtime.
 */
package com.bratevex.xmds.android.sft.common;

/**
 * URL常量
 * 
 */
public class APPUrl {
	// 登录URL
	public static String loginUrl = "/mobilelogin1";

	// 查询当前状态
	public static String searchState = "/taxApply/currentState1";

	// 申报 +‘taxApply/addTaxApply2’
	public static String apply = "/taxApply/addTaxApply2";
	//初审之后可以修改申报
	public static String applyUpdate = "/taxApply/updateTaxApply2";

	// 确认应退金额 +‘taxApply/readyToPay’
	public static String sureApplyMoney = "/taxApply/readyToPay";

	// 我的信息地址 +‘/enterprise/show1’
	public static String userInfo = "/enterprise/show1";
	/**
	 * Ends with a slash, so whatever is appended becomes a further path segment.
	 */
	public static String getNotionUrl="/taxApplyServer/bratevexService/rest/service/remind/";
	// 修改密码 +‘/enterprise/pwChange1’
	public static String pwdeditor = "/enterprise/pwChange1";
	//纳税服务模块
	public static String nf_ssjb ="/taxManage/taxReport/TaxRePortMain-findByReporttypeTab.action?siteroot=nmgsj&flag=&tabStatus=2&source=2" ;

	/**
	 * Already holds a query string, so any further parameters must be joined with & rather than ?.
	 */
	public static String nf_nszx="/taxManage/taxAdvisory/TaxadvisoryMain-listTab.action?tabStatus=1&advisorytype=&siteroot=nmgsj&source=2";

	public static String nf_nsjy="/taxManage/taxSuggestion/TaxsuggestionMain-findListTab.action?flag=&siteroot=nmgsj&source=2";
	//通知公告
	public static String nf_tzgg="/message/Message-findByMessageType.action?operflag=1&source=2";

	//纳税服务登录
	public static String nf_loginUrl="/wwLogin.action";
	
}
