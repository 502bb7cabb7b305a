/*
 * Lets the user edit a group's labels. Labels arrive in the intent as one string split on "、" and
 * are held as one-key maps in a list that backs the grid's SimpleAdapter. A label is added from
 * the text field and removed by tapping its grid cell. Saving joins the list with commas and posts
 * it to the server on a background thread, which reaches the UI only through mHandler. On result
 * code "0000" the screen closes and opens GroupManageActivity for the same group; otherwise a
 * toast shows the error.
 */
package com.bratevex.xmds.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.bratevex.xmds.android.R;
import com.bratevex.xmds.android.command.BNDialog;
import com.bratevex.xmds.android.command.BNWaitDialog;
import com.bratevex.xmds.android.command.BratevexActivity;
import com.bratevex.xmds.android.common.APPConstants;
import com.bratevex.xmds.android.common.APPUrl;
import com.bratevex.xmds.android.exception.bnexception.BusinessRuntimeException;
import com.bratevex.xmds.android.service.group.GroupService;
import com.bratevex.xmds.android.service.result.WSResult;
import com.bratevex.xmds.android.utils.HttpClientUtil;
import com.bratevex.xmds.android.utils.UnGzip;
import com.bratevex.xmds.android.vo.LoginUserInfo;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;

/**
 * Click events for the back, save and add buttons arrive in onClick, since each button registers
 * this activity as its listener.
 */
public class GroupLabelActivity extends BratevexActivity implements AdapterView.OnItemClickListener{
	private LoginUserInfo loginUserInfo;
	//标签保存按钮
	private TextView save_btn;
	private ImageButton back_btn;
	private GridView gridView;
	private EditText label_name;
	private LinearLayout label_saveBtn;
	/**
	 * Each entry holds one key, "name"; the adapter shows that key, so adding or removing here
	 * only needs notifyDataSetChanged.
	 */
	private List<Map<String, Object>> list;
	private SimpleAdapter simpleAdapter;
	//标签数据出错提示窗口
	private BNDialog dia;
	private BNWaitDialog wd;
	private Handler mHandler = new Handler();
	/**
	 * Written by the save thread and read in its finally block; a null or empty value means no
	 * error toast.
	 */
	private String msg;
	/**
	 * id is the group id sent as group_id; labels starts as the intent's "、"-separated text and is
	 * overwritten with comma-joined text by getLabels.
	 */
	private String id,labels;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.group_laebl);
		Intent intent = new Intent();
		intent = getIntent();
		id = intent.getStringExtra("id");
		labels = intent.getStringExtra("labels");
		//标签数据出错消息框
		dia = new BNDialog(this);
		initView();
	}
	
	public void initView(){
		back_btn = (ImageButton)findViewById(R.id.group_label_back);
		back_btn.setOnClickListener(this);
		save_btn = (TextView)findViewById(R.id.group_label_save);
		save_btn.setOnClickListener(this);
		gridView = (GridView)findViewById(R.id.group_label_gridView);
		gridView.setOnItemClickListener(this);
		label_name = (EditText)findViewById(R.id.group_label_zdy);
		label_saveBtn = (LinearLayout)findViewById(R.id.group_labelzdy_save);
		label_saveBtn.setOnClickListener(this);
		list = new ArrayList<Map<String,Object>>();
		loginUserInfo = LoginUserInfo.getIntance();
		// 等待框
		wd = new BNWaitDialog();
		// Fills list before the adapter is built, so the grid first shows the labels passed in the
		// intent.
		getData();
		simpleAdapter = new SimpleAdapter(GroupLabelActivity.this, list,R.layout.group_label_item,new String[]{"name"},new int[]{R.id.item_label_name});
		gridView.setAdapter(simpleAdapter);
	}
	
	public void getData(){
		// A null or empty extra leaves the list empty; for example "a、b" yields two entries, "a"
		// and "b".
		if(labels!=null&&!"".equals(labels)){
			String[] label_ = labels.split("、");
			if(label_.length>0){
				for(int i=0;i<label_.length;i++){
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("name", label_[i]);
					list.add(map);
				}
			}
		}
	}
	
	//添加数据
	public void addData(Map<String, Object> map){
		list.add(map);
	}
	
	//删除数据
	public void delData(Map<String, Object> map){
		// Matches by label text rather than by map identity and removes only the first hit; the
		// add path rejects duplicates, so there is at most one.
		for(int i=0;i<list.size();i++){
			if(list.get(i).get("name").equals(map.get("name"))){
				list.remove(i);
				break;
			}
		}
	}
	//获取所有标签
	public void getLabels(){
		// Reset first, so an empty list sends no labels and not the ones from the intent.
		labels="";
		// For entries "a" and "b" this builds "a,b"; with no entries labels stays "".
		if(list!=null&&!list.isEmpty()){
		for(int i=0;i<list.size();i++){
				if(i==0){
					labels+=list.get(i).get("name");
				}else{
					labels+=","+list.get(i).get("name");
				}
			}
		}
	}
	
	public void onClick(View v){
		if(v.getId()==R.id.group_label_back){
			this.finish();
		}
		if(v.getId()==R.id.group_label_save){
			getLabels();
			// Labels are joined here on the UI thread before the worker starts, so the worker
			// reads a finished string.
			new Thread(new saveGroupLabel()).start();
		}
		if(v.getId()==R.id.group_labelzdy_save){
			// A new label is accepted only while fewer than 10 exist, which caps the list at 10.
			if(list.size()<10){
				String name = label_name.getText().toString();
				// length counts each CJK ideograph as 2, so the limit of 10 allows 5 ideographs or
				// 10 other characters; "ab中" measures 4.
				if(length(name)>10){
					mHandler.post(new Runnable() {
						public void run() {
							Toast.makeText(GroupLabelActivity.this,"标签内容不能超过5个汉字", Toast.LENGTH_SHORT).show();
						}
					});
				}else{
					// The text is not trimmed, so only a truly empty field is rejected here.
					if("".equals(name)){
						mHandler.post(new Runnable() {
							public void run() {
								Toast.makeText(GroupLabelActivity.this,"请输入自定义群标签内容", Toast.LENGTH_SHORT).show();
							}
						});
					}else{
						if(list!=null&&list.size()>0){
							for(int i=0;i<list.size();i++){
								String lablename =(String) list.get(i).get("name");
								// Comparison is exact, so a repeated label shows the dialog and
								// returns without adding anything.
								if(name.equals(lablename)){
									dia.show("标签不能重复", new View.OnClickListener() {
										public void onClick(View v) {
											dia.close();
										}
									});
									return;
								}
							}
						}
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("name", name);
						addData(map);
						mHandler.post(new Runnable() {
							public void run() {
								simpleAdapter.notifyDataSetChanged();
								label_name.setText("");
							}
						});
					}
				}
			}else{
				mHandler.post(new Runnable() {
					public void run() {
						Toast.makeText(GroupLabelActivity.this,"最多只能添加十个标签", Toast.LENGTH_SHORT).show();
					}
				});
			}
		}
	}
	

	/**
	 * Tapping any cell removes that label; the item at the position is the map stored in list.
	 */
	public void onItemClick(AdapterView<?> adapterview, View view, int i, long rowId) {
		if(adapterview.getId()==R.id.group_label_gridView){
			@SuppressWarnings("unchecked")
			Map<String, Object> map = (HashMap<String, Object>) adapterview.getItemAtPosition(i);
			delData(map);
			mHandler.post(new Runnable() {
					public void run() {
						simpleAdapter.notifyDataSetChanged();
					}
				});
		}
	}
	
	// 关闭等待框
	private void closeWin() {
		this.mHandler.post(new Runnable() {
			public void run() {
				wd.closeDialog();
			}
		});
	}
	
	//计算字符串长度，汉字按2个字符计算
	public static double length(String s) {
		 double valueLength = 0;
		 // Covers the range U+4E00 to U+9FA5; each one-char substring is tested, so everything
		 // outside it, spaces included, counts 1.
		 String chinese = "[\u4e00-\u9fa5]";
		 for (int i = 0; i < s.length(); i++) {
			 String temp = s.substring(i, i + 1);
			 if (temp.matches(chinese)) {
				 valueLength += 2;
				 } else {
				 valueLength += 1;
				 }
		  }
		 return Math.ceil(valueLength);
	}
	
	//保存群标签
	class saveGroupLabel implements Runnable {
		@Override
		public void run() {
			// run executes on a worker thread, so the wait dialog must be shown through mHandler.
			mHandler.post(new Runnable() {
				public void run() {
					wd.show(GroupLabelActivity.this, "正在保存数据，请稍候", false, false);
				}
			});
			HttpClient httpClient;
			try {
				httpClient = HttpClientUtil.getSafeHttpClient(GroupLabelActivity.this);
				String url;
				// All parameters travel in the query string of a POST; only labels is URL-encoded.
				url = APPConstants.SERVER_PROTOCOL + APPConstants.SERVER_IP + ":"
						+ APPConstants.SERVER_PORT + APPConstants.SERVER_NAME
						+ APPUrl.saveGroupLabel + "?user_id="
						+ loginUserInfo.getUser_id()+"&group_id="+id+"&label_names="+URLEncoder.encode(labels, "UTF-8");
				HttpPost request = new HttpPost(url);
				request.addHeader("Accept-Encoding", "gzip, deflate");
				HttpResponse response = httpClient.execute(request);
				// Any status other than 200 is reported with the same message as a timeout.
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					String rpstr = UnGzip.getInpustreamAsString(response.getEntity().getContent());
					GroupService groupService = new GroupService();
					WSResult wsResult = new WSResult();
					wsResult = groupService.rootParser(rpstr);
					// Success closes this screen and opens the group's management screen with the
					// id as "group_id".
					if ("0000".equals(wsResult.getCode())) {
						GroupLabelActivity.this.finish();
						Intent intent = new Intent();
						intent.setClass(GroupLabelActivity.this, GroupManageActivity.class);
						intent.putExtra("group_id", id);
						startActivity(intent);
					} else {
						// The server's message is used when present; otherwise a timeout text is
						// used.
						if (wsResult.getMessage() != null&& !"".equals(wsResult.getMessage())) {
							msg = wsResult.getMessage();
						} else {
							msg = "请求超时";
						}
					}
				}else {
					msg="请求超时，请稍后重试";
				}
			} catch (SocketException e) {
				msg="请求超时，请稍后重试";
				e.printStackTrace();
			}catch (ClientProtocolException e) {
				msg="通信协议错误";
				e.printStackTrace();
			}catch (SocketTimeoutException e) {
				msg="服务器连接超时";
				e.printStackTrace();
			} catch (BusinessRuntimeException be) {
				msg = be.getMessage();
				be.printStackTrace();
			} catch (Exception ex) {
				msg="服务器繁忙，请稍后重试";
				ex.printStackTrace();
			} finally {
				// Runs on every path, so the wait dialog is closed whether the request succeeded
				// or failed.
				closeWin();
				if (msg != null && !"".equals(msg)) {
					mHandler.post(new Runnable() {
						public void run() {
							wd.closeDialog();
							Toast.makeText(GroupLabelActivity.this, msg,Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		}
	}
	
}
