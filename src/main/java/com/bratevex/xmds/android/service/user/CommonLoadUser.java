/*
 * Fetches one user's details from the server by id and parses the XML reply with
 * SearchUserAnalysis. On success it stores the user locally through UserDAO before returning it.
 * The DAO is created once per instance from the same Context later used to build the HTTP client.
 */
package com.bratevex.xmds.android.service.user;

import android.content.Context;

import com.bratevex.xmds.android.common.APPConstants;
import com.bratevex.xmds.android.common.APPUrl;
import com.bratevex.xmds.android.utils.HttpClientUtil;
import com.bratevex.xmds.android.utils.UnGzip;
import com.bratevex.xmds.android.vo.user.User;
import com.bratevex.xmds.android.vo.user.UserDAO;

import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;

public class CommonLoadUser {
	private UserDAO userDAO;
	private Context context;

	public CommonLoadUser(Context context) {
		super();
		this.context = context;
		this.userDAO = new UserDAO(context);
	}

	/**
	 * 名称：从服务端获取指定id的某个用户
	 * 描述：从服务端获取指定id的某个用户
	 * @param user_id
	 * @return 指定id的某个用户
	 * @throws Exception
	 */
	public User getUserFromServer(String user_id) throws Exception {
		HttpClient httpClient = HttpClientUtil.getSafeHttpClient(context);
		// The id goes into the query string of a POST that carries no body.
		String url = APPConstants.SERVER_PROTOCOL
				+ APPConstants.SERVER_IP
				+ ":"
				+ APPConstants.SERVER_PORT
				+ APPConstants.SERVER_NAME
				+ APPUrl.getSingleUserUrl
				+ "?user_id="+user_id;
		HttpPost request = new HttpPost(url);
		//请求服务器，压缩
		request.addHeader("Accept-Encoding", "gzip, deflate");
		HttpResponse response = httpClient.execute(request);
		User user = null;
		if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
			// The body is read through UnGzip because gzip was requested above. Network errors
			// from execute are not caught here and reach the caller.
			String rpstr = UnGzip.getInpustreamAsString(response.getEntity().getContent());
            SearchUserAnalysis sua = new SearchUserAnalysis();
			Map<String,String> resMap= sua.getUserInfo(rpstr);
			String returnCode= resMap.get("code");
			// Only code 0000 counts as success. Any other code, a missing code or a non-200 status
			// returns null and saves nothing.
			if("0000".equals(returnCode)){
				//保存用户信息到数据库
				user = new User();
				user.setUser_id(user_id);
				// Placeholder used when the reply has no realname element. The photo stays unset
				// when absent.
				String name = "未知名字";
				if(resMap.containsKey("name"))
					name = resMap.get("name");
				user.setRealname(name);
				if(resMap.containsKey("photo"))
					user.setPhoto(resMap.get("photo"));
				this.userDAO.saveUser(user);
			}
		}
		return user;
	}
}
