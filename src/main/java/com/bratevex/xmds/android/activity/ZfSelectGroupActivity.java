/*
 * Shows a list of groups, or of service links when the GROUP_TYPE extra is "7", and lets the user
 * filter it with a search box. onCreate reads the CONTENT and GROUP_TYPE extras, and initView
 * wires the views and starts one of two background Runnables. Both loaders fill the shared list
 * field and post to mHandler, which builds a ZfSelectGroupListAdapter on the main thread. Edits to
 * the search text fill list_search, either from GroupDAO or by matching names in list, and the
 * clear button shows the full list again. Link-loading errors are gathered in link_msg and shown
 * in a BNDialog after the wait dialog closes.
 */
package com.bratevex.xmds.android.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bratevex.xmds.android.R;
import com.bratevex.xmds.android.adapter.ZfSelectGroupListAdapter;
import com.bratevex.xmds.android.command.BNDialog;
import com.bratevex.xmds.android.command.BNWaitDialog;
import com.bratevex.xmds.android.command.BratevexActivity;
import com.bratevex.xmds.android.common.APPConstants;
import com.bratevex.xmds.android.common.APPUrl;
import com.bratevex.xmds.android.exception.bnexception.BusinessRuntimeException;
import com.bratevex.xmds.android.service.app.AppService;
import com.bratevex.xmds.android.utils.HttpClientUtil;
import com.bratevex.xmds.android.utils.UnGzip;
import com.bratevex.xmds.android.vo.LoginUserInfo;
import com.bratevex.xmds.android.vo.group.Group;
import com.bratevex.xmds.android.vo.group.GroupDAO;
import com.bratevex.xmds.android.vo.link.LinkVO;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

public class ZfSelectGroupActivity extends BratevexActivity implements View.OnClickListener,TextWatcher{
	private ListView listView;
	/**
	 * Full result set, shown whenever no search is active; getData replaces the reference with the
	 * DAO result, while loadAllLinks appends to the instance created in initView.
	 */
	private LinkedList<Group> list;
	private GroupDAO groupDAO;
	private Context context;
    /**
     * Created during activity construction on the main thread, so runnables posted from the loader
     * threads run where views may be touched.
     */
    private Handler mHandler = new Handler();
	private LoginUserInfo loginUserInfo;
	private EditText search_tex;
	private LinearLayout clean_search;
	private LinkedList<Group> list_search;
	private TextView back_mine;
	private String content;
	/**
	 * Defaults to "" so that, without the extra, the group branch is taken; "7" selects the link
	 * branch here and in afterTextChanged.
	 */
	private String group_type = "";
	private BNWaitDialog link_wBnWaitDialog;
	/**
	 * Written by the loader thread and read later by a posted runnable; an empty value means no
	 * error dialog is shown.
	 */
	String link_msg = "";
	private BNDialog dialog;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.zf_select_group);
		this.context = this;
		
		Intent intent = getIntent();
		
		// content and group_type are passed unchanged to every adapter this activity builds.
		if (intent.hasExtra("CONTENT")) {
			this.content = intent.getStringExtra("CONTENT");
		}
		if (intent.hasExtra("GROUP_TYPE")) {
			this.group_type = intent.getStringExtra("GROUP_TYPE");
		}
		
		initView();
	}
	public void initView(){
		search_tex = (EditText) findViewById(R.id.zf_select_group_search_text);
		search_tex.addTextChangedListener(this);
		clean_search = (LinearLayout) findViewById(R.id.zf_select_group_clearsearch);
		clean_search.setOnClickListener(this);
		back_mine = (TextView) findViewById(R.id.zf_select_group_back);
		back_mine.setOnClickListener(this);
		listView = (ListView) findViewById(R.id.zf_select_group_list);
		list = new LinkedList<Group>();
		list_search = new LinkedList<Group>();
		loginUserInfo=LoginUserInfo.getIntance();
		groupDAO = new GroupDAO(context);
		link_wBnWaitDialog = new BNWaitDialog();
		dialog = new BNDialog(context);
		// type "7" lists service links instead of groups
		if(group_type!=null&&"7".equals(group_type)){
			// Both loaders run off the main thread and reach the UI only through mHandler.
			new Thread(new loadAllLinks()).start();
		}else{
			new Thread(new getData()).start();
		}
		
	}
	class getData implements Runnable{

		public void run() {
			try {
				
			    Map<String, String> parammap = new HashMap<String, String>(); 
			    parammap.put("org_id",loginUserInfo.getOrg_id());
			    // Uses the same type set as the search query in afterTextChanged, so search
			    // results are drawn from the same kinds of groups.
			    parammap.put("type","1,2,3,5,6");
			    parammap.put("current_user_id",loginUserInfo.getUser_id());
				list = groupDAO.qryListByParms(parammap);
				// When the query yields nothing, no adapter is set and the list view stays empty;
				// exceptions are only printed.
				if(list!=null&&list.size()>0){
				       mHandler.post(new Runnable() {
		       				public void run() {
								ZfSelectGroupListAdapter adapter = new ZfSelectGroupListAdapter(list,
										context, content ,group_type);
								listView.setAdapter(adapter);
		       				}
		       		});
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	class loadAllLinks implements Runnable{

		public void run() {
			// Shown before the request starts; the finally block posts closeDialog on every path,
			// including failures.
			mHandler.post(new Runnable() {
    			public void run() {
    				link_wBnWaitDialog.show(context, true, false);
    			}
    		});
			try {
				link_msg = "";
				HttpClient httpClient = HttpClientUtil.getSafeHttpClient(context);
				// URL is protocol + IP + ":" + port + server name + the getAllLinks path.
				String url=new StringBuilder().append(APPConstants.SERVER_PROTOCOL)
				.append(APPConstants.SERVER_IP).append(":").append(
						APPConstants.SERVER_PORT).append(
						APPConstants.SERVER_NAME).append(APPUrl.getAllLinks).toString();
					
				HttpPost request= new HttpPost(url);
				List<NameValuePair> nvps = new ArrayList<NameValuePair>();
				nvps.add(new BasicNameValuePair("org_id", loginUserInfo.getOrg_id()));
				nvps.add(new BasicNameValuePair("scope", "2"));
				request.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));//指定数据提交编码
				// Requests compressed output, which is why the body is read through UnGzip rather
				// than directly.
				request.addHeader("Accept-Encoding","gzip, deflate"); 
				HttpResponse response = httpClient.execute(request);
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					String rpstr = UnGzip.getInpustreamAsString(response.getEntity().getContent());
					AppService ts = new AppService();
					HashMap<String, Object> map_result = ts.getLinks(rpstr);
					String resCode = "";
					if(map_result.containsKey("code")){
						resCode = (String)map_result.get("code");
					}
					
					// If the success code comes without a "links" key, link_msg stays empty, so
					// neither an adapter nor a dialog appears.
					if("0000".equals(resCode)){//获取服务链成功
						if(map_result.containsKey("links")){
							LinkedList<LinkVO> l = (LinkedList<LinkVO>)map_result.get("links");
							if(l!=null&&l.size()>0){
								Group group = null;
								// Each link becomes a Group with its link_id as the id, carrying
								// only name, id and photo, so the group adapter can render links
								// too.
								for(LinkVO vo : l){
									group = new Group();
									group.setName(vo.getName());
									group.setId(vo.getLink_id());
									group.setPhoto(vo.getPhoto());
									list.add(group);
								}
								mHandler.post(new Runnable() {
					       			public void run() {
										ZfSelectGroupListAdapter adapter = new ZfSelectGroupListAdapter(list,
												context, content,group_type);
										listView.setAdapter(adapter);
					       			}
					       		});
							}else{
								link_msg="服务链数据为空";
							}
							
						}
						
					}else{
						if(map_result.containsKey("message")){
							link_msg = (String)map_result.get("message");
						}else{
							link_msg = "获取服务链失败";
						}
					}
				}else{
					link_msg = "获取服务链失败";
				}
			} catch (SocketException e){
				link_msg = "请求超时，请稍后重试";
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				link_msg = "通信协议错误";
				e.printStackTrace();
			} catch (SocketTimeoutException e) {
				link_msg = "服务器连接超时";
				e.printStackTrace();
			} catch (BusinessRuntimeException e) {
				link_msg = e.getLocalizedMessage();
			} catch (Exception e) {
				Log.e("加载服务链出现异常", "服务链加载异常", e);//记录日志
				link_msg = "服务器繁忙，请稍后重试";
				e.printStackTrace();
			} finally {
				mHandler.post(new Runnable() {
        			public void run() {
        				link_wBnWaitDialog.closeDialog();
        			}
        		});
				// Posted after the close request, so the handler runs the wait-dialog close before
				// the message dialog opens.
				if(link_msg!=null&&!"".equals(link_msg)){
					mHandler.post(new Runnable() {
		    			public void run() {
		    				dialog.show(link_msg, new View.OnClickListener() {
    							public void onClick(View v) {
    								dialog.close();
								}
							});
		    			}
		    		});	
					
				}
			}
		}
	}
	public void onClick(View v) {
		if (v.getId() == R.id.zf_select_group_clearsearch) {
			// setText("") fires afterTextChanged, which makes clean_search visible; hiding it on
			// the next lines must therefore come afterwards.
			search_tex.setText("");
			search_tex.clearFocus();
			clean_search.setVisibility(View.INVISIBLE);
		    mHandler.post(new Runnable() {
				public void run() {
					// Restores the unfiltered list, whether it holds groups or links.
					ZfSelectGroupListAdapter adapter = new ZfSelectGroupListAdapter(list,context, content,group_type);
					listView.setAdapter(adapter);
				}
		    });
		}
		if (v.getId() == R.id.zf_select_group_back) {
			this.finish();
		}
		
	}
	/**
	 * Runs on every edit; an empty query only shows the clear button, so deleting text by hand
	 * leaves the last filtered list on screen until the button is pressed.
	 */
	public void afterTextChanged(Editable s) {
		String search_name = search_tex.getText().toString();
		clean_search.setVisibility(View.VISIBLE);
		if (!"".equals(search_name)) {
			if(group_type!=null&&"7".equals(group_type)){
				LinkedList<Group> l = searchLink(search_name);
				// The link branch clears and refills the existing list_search, whereas the DAO
				// branch replaces the reference with a new result.
				list_search.clear();
				if(l!=null&&l.size()>0){
					list_search.addAll(l);
				}
			}else{
				list_search = groupDAO.qry(search_name,"1,2,3,5,6");
			}
		    mHandler.post(new Runnable() {
				public void run() {
					ZfSelectGroupListAdapter adapter = new ZfSelectGroupListAdapter(list_search,context,content, group_type);
					listView.setAdapter(adapter);					
				}
		    });
		}		
	}
	/**
	 * Case-sensitive substring match on each name, e.g. "ab" matches "cabd" but not "AB"; an empty
	 * query or an empty or null list gives an empty result.
	 */
	public LinkedList<Group> searchLink(String search_name){
		LinkedList<Group> l = new LinkedList<Group>();
		
		if(!"".equals(search_name)){
			if(list!=null&&list.size()>0){
				for(Group g : list){
					String name = g.getName();
					if(name.indexOf(search_name)>-1){
						l.add(g);
					}
				}
			}else{
				return l;
			}
		}else{
			return l;
		}
		
		return l;
	}
	
	
	/**
	 * Required by TextWatcher; only afterTextChanged does work.
	 */
	public void beforeTextChanged(CharSequence s, int start, int count,int after) {}
	public void onTextChanged(CharSequence s, int start, int before, int count) {}
	/**
	 * Only delegates; the loader threads are not stopped here, so their posted runnables may still
	 * run after the activity closes.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
}
