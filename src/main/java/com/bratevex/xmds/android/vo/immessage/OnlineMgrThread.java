/*
 * Posts one online-management request to the server when run, sending the constructor's values as
 * a UTF-8 form. It logs the code and message from the XML reply. optFlag is always sent, and each
 * other field only when non-null. Non-200 replies and any exception are dropped without retry.
 */
package com.bratevex.xmds.android.vo.immessage;

import android.content.Context;

import com.bratevex.base.mapper.UParam;
import com.bratevex.base.mapper.UParamParser;
import com.bratevex.xmds.android.command.BNLog;
import com.bratevex.xmds.android.common.APPConstants;
import com.bratevex.xmds.android.common.APPUrl;
import com.bratevex.xmds.android.utils.HttpClientUtil;
import com.bratevex.xmds.android.vo.LoginUserInfo;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * 在线管理
 *
 */
public class OnlineMgrThread implements Runnable {
	private LoginUserInfo loginUser=LoginUserInfo.getIntance();
	private String optFlag;
	private String orgId;
	private String range;
	private String subRange;
	private String userId;
    private String showDetail;
    private Context context;
    public OnlineMgrThread(String optFlag,String orgId,String user_id,String range,String subRange,String showDetail,Context cxt){
		this.optFlag=optFlag;
		this.orgId=orgId;
		this.range=range;
		this.subRange=subRange;
		this.userId=user_id;
		this.showDetail=showDetail;
		this.context=cxt;
		// An empty user_id is replaced by the logged-in user's id; a null one stays null and is
		// then left out of the form.
		if("".equals(user_id)){
			this.userId=loginUser.getUser_id();
		}
	}
	@Override
	public void run() {
		try {
			HttpClient httpClient=HttpClientUtil.getSafeHttpClient(null);
			// The endpoint is built from the server protocol, host, port and app name constants
			// plus the OnlineMgr path.
			String url=APPConstants.SERVER_PROTOCOL+APPConstants.SERVER_IP+":"+
					APPConstants.SERVER_PORT+APPConstants.SERVER_NAME+APPUrl.OnlineMgr;
			HttpPost request=new HttpPost(url);
			List<NameValuePair> nvps=new ArrayList<NameValuePair>();
			nvps.add(new BasicNameValuePair("optFlag",optFlag));
			if(orgId!=null){
				nvps.add(new BasicNameValuePair("orgId",orgId));
			}
			if(range!=null){
				nvps.add(new BasicNameValuePair("range",range));
			}
			if(subRange!=null){
				nvps.add(new BasicNameValuePair("subRange",subRange));
			}
			if(userId!=null){
				nvps.add(new BasicNameValuePair("userId",userId));
			}
			if(showDetail!=null){
				nvps.add(new BasicNameValuePair("showDetail",showDetail));
			}
			request.setEntity(new UrlEncodedFormEntity(nvps,"UTF-8"));
			HttpResponse response=httpClient.execute(request);
			if(response.getStatusLine().getStatusCode()==200){
				String rpstr=EntityUtils.toString(response.getEntity());
				// The body is parsed as XML into a UParam, whose code and message are logged.
				UParam up=new UParamParser().XmlToUParam(rpstr);
				String ret_code=up.getString("code");
				String ret_message=up.getString("message");
				BNLog.e("onlinMrg调用返回结果", "code="+ret_code+",message="+ret_message);
				if("0".equals(ret_code)){
				}
			}
		} catch (Exception e) {
		}
	}
}
