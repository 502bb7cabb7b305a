/*
 * Lets the user edit a group's labels. The incoming label string is split into a list of maps, and
 * a SimpleAdapter shows that list in a grid. Tapping a cell removes that label, and the
 * custom-label button appends the typed one. Saving joins the list back into one string and posts
 * it on a worker thread with the user and group ids. The list, labels and msg are shared between
 * the UI thread and that worker thread, and every UI change goes back through mHandler. A success
 * code opens the manage screen for the same group and finishes this one; otherwise msg is shown in
 * a dialog.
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

/**
 * 群标签编辑类
 * @class QuanziLabelActivity
 *
 */
public class QuanziLabelActivity extends BratevexActivity implements AdapterView.OnItemClickListener{
	
	private ImageButton back_btn;
	private TextView save_btn;//保存编辑并退出
	private GridView gridView;//标签集合
	private EditText label_name;//自定义标签
	private LinearLayout label_saveBtn;//保存自定义标签按钮
	
	private Handler mHandler = new Handler();
	private BNWaitDialog wd;//等待框
	private BNDialog dia;//提示框
	
	/**
	 * Each entry holds one label under the key "name", which the adapter binds to the item's text
	 * view; after any change to this list, notifyDataSetChanged must be called for the grid to
	 * show it.
	 */
	private List<Map<String,Object>> list;//GridView数据源
	private SimpleAdapter simpleAdapter;//绑定List与GridView
	private LoginUserInfo loginUserInfo;//当前登陆用户信息
	/**
	 * Group id from the launching intent; it is sent as group_id and passed on as quanzi_id after
	 * a successful save.
	 */
	private String id;
	/**
	 * Holds the incoming label string until getData splits it, then getLabels overwrites it with
	 * the edited list before each save.
	 */
	private String labels;
	/**
	 * Error text set by the save thread; it is reset to null at the start of each run, and null
	 * after a run means the save succeeded.
	 */
	private String msg;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.quanzi_laebl);
		Intent intent=new Intent();
		intent=getIntent();
		// Either extra may be absent and leave its field null; getData then adds nothing and the
		// grid starts empty.
		id=intent.getStringExtra("id");
		labels=intent.getStringExtra("labels");
		this.initView();	
	}
	
	public void initView(){
		this.back_btn=(ImageButton)this.findViewById(R.id.quanzi_label_back);
		this.back_btn.setOnClickListener(this);
		this.save_btn=(TextView)this.findViewById(R.id.quanzi_label_save);
		this.save_btn.setOnClickListener(this);
		this.gridView=(GridView)this.findViewById(R.id.quanzi_label_gridView);
		this.gridView.setOnItemClickListener(this);
		this.label_name=(EditText)this.findViewById(R.id.quanzi_label_zdy);
		this.label_saveBtn=(LinearLayout)this.findViewById(R.id.quanzi_labelzdy_save);
		this.label_saveBtn.setOnClickListener(this);
		
		// The list must exist before getData fills it and before the adapter is built, because the
		// adapter keeps this same list.
		this.list=new ArrayList<Map<String,Object>>();
		this.loginUserInfo=LoginUserInfo.getIntance();
		
		this.wd=new BNWaitDialog();
		this.dia=new BNDialog(this);
		
		/**
		 *初始化数据加载
		 */
		this.getData();
		/**
		 *初始化适配器加载
		 */
		this.simpleAdapter=new SimpleAdapter(this, this.list, R.layout.quanzi_label_item,new String[]{"name"},new int[]{R.id.quanzi_item_label_name});
		this.gridView.setAdapter(simpleAdapter);
 	}
	
	public void getData(){		
		if(labels != null && !"".equals(labels)){
			// Incoming labels are separated by the ideographic comma, so "a、b" yields two entries.
			String[] label_=labels.split("、");
			if(label_.length>0){
				for (int i = 0; i < label_.length; i++) {
					Map<String,Object> map=new HashMap<String, Object>();
					map.put("name", label_[i]);
					list.add(map);
				}
			}			
		}
	}
	
	/**
	 * 往GridView添加标签
	 * 
	 * @param map
	 */
	public void addData(Map<String,Object> map){
		// No duplicate or count check is done here; the ten-label limit and the length rule are
		// enforced in onClick before this is called.
		this.list.add(map);
	}
	
	/**
	 * 从GridView中删除标签
	 * 
	 * @param map
	 */
	public void delData(Map<String,Object> map){		
		// Matching is by the name value, not by map identity, and the loop stops at the first hit,
		// so if "x" appears twice one tap removes only the earlier one.
		for (int i = 0; i < this.list.size(); i++) {
			if(list.get(i).get("name").equals(map.get("name"))){
				this.list.remove(i);
				break;
			}
		}		
	}
	
	/**
	 * 获取GridView编辑后最终标签集合
	 * 
	 */
	public void getLabels(){
		// Names are joined with commas in list order, so entries "a" and "b" give "a,b". An empty
		// list gives "", so removing every label clears them instead of re-sending the old ones.
		this.labels="";
		if(list != null && !list.isEmpty()){
			for (int i = 0; i < this.list.size(); i++) {
				if(i==0){
					this.labels+=this.list.get(i).get("name");
				}else{
					this.labels+=","+this.list.get(i).get("name");
				}
				
			}
		}	
	}
	
	
	
	/**
	 * 	保存群标签的异步请求
	 * 
	 */
	class saveGroupLabel implements Runnable{

		/**
		 * Runs on a worker thread, so every dialog call is posted through mHandler to reach the UI
		 * thread.
		 */
		@Override
		public void run() {
			//清除上一次请求的提示信息
			msg = null;
			/**
			 * 开启等待提示框
			 */
			mHandler.post(new Runnable() {
				public void run() {
					wd.show(QuanziLabelActivity.this, "正在保存数据，请稍候",false,false);				
				}
			});
			// Each catch maps an exception type to its own message, and the specific types come
			// before Exception so they keep their texts.
			try {
				HttpClient httpClient = HttpClientUtil.getSafeHttpClient(QuanziLabelActivity.this);
				String url = APPConstants.SERVER_PROTOCOL + APPConstants.SERVER_IP + ":" + APPConstants.SERVER_PORT+APPConstants.SERVER_NAME+APPUrl.saveGroupLabel;
				HttpPost request = new HttpPost(url);
				// The request is a UTF-8 form POST with user_id, group_id and label_names; gzip is
				// requested and the body is read through UnGzip.
				List<NameValuePair> nvps = new ArrayList<NameValuePair>();
				nvps.add(new BasicNameValuePair("user_id",loginUserInfo.getUser_id()));
				nvps.add(new BasicNameValuePair("group_id",id));
				nvps.add(new BasicNameValuePair("label_names",labels));
				request.setEntity(new UrlEncodedFormEntity(nvps,"UTF-8"));
				request.addHeader("Accept-Encoding", "gzip, deflate");
				HttpResponse response = httpClient.execute(request);
				// Only HTTP 200 is parsed, and within it success is the result code "0000"; any
				// other status sets the busy message.
				if(response.getStatusLine().getStatusCode() == 200){
					String rpstr = UnGzip.getInpustreamAsString(response.getEntity().getContent());
					GroupService groupService = new GroupService();
					WSResult wsResult = new WSResult();
					wsResult =groupService.rootParser(rpstr);
					// On success msg stays null, so the finally block only closes the wait dialog.
					if("0000".equals(wsResult.getCode())){						
						Intent intent = new Intent();
						intent.setClass(QuanziLabelActivity.this,QuanziManageActivity.class);
						intent.putExtra("quanzi_id", id);
						startActivity(intent);
						finish();
					}else{
						//否则，提示服务端返回信息，没有时提示服务器繁忙，请稍后重试
						if(wsResult.getMessage() != null && !"".equals(wsResult.getMessage())){
							msg = wsResult.getMessage();
						}else{
							msg = "服务器繁忙，请稍后重试";
						}						
					}					
				}else{
					//否则，服务器繁忙，请稍后重试
					msg = "服务器繁忙，请稍后重试";
				}
			} catch (SocketException e) {				
				//Socket异常时，服务器繁忙，请稍后重试
				msg = "服务器繁忙，请稍后重试";
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				//通信协议有误时，版本检查通信协议错误
				msg = "版本检查通信协议错误";
				e.printStackTrace();
			} catch(SocketTimeoutException e1){
				//Socket超时时，服务器连接超时
				msg = "服务器连接超时";
				e1.printStackTrace();
			}catch (BusinessRuntimeException e) {
				//业务异常时，提示异常信息
				msg = e.getMessage();
				e.printStackTrace();
			} catch (Exception e) {
				//其他异常情形时，服务器繁忙，请稍后重试
				msg = "服务器繁忙，请稍后重试";
				e.printStackTrace();
			}finally{
				//关闭等待提示框
				closeWin();
				/**
				 * 根据以上返回检查返回值，如果有问题，则提示错误信息
				 */
				if(msg != null && !"".equals(msg)){
					// This runnable is posted after the one from closeWin, and the handler runs
					// posts in order, so the wait dialog closes before the message dialog appears.
					mHandler.post(new Runnable() {
						public void run() {
							wd.closeDialog();
							dia.show(msg, new View.OnClickListener() {								
								@Override
								public void onClick(View arg0) {
									dia.close();																	
								}
							});																		
						}
					});
				} 
			}
		
	}
	  
}
	
	@Override
	public void onClick(View v) {
		if(v.getId()==R.id.quanzi_label_back){
			this.finish();
		}
		if(v.getId()==R.id.quanzi_label_save){			
			/**
			 * 汇总编辑后的标签并保存
			 */
			this.getLabels();
			// getLabels must run first so labels reflects the grid edits; an empty value clears them.
			/**
			 * 保存标签，发送异步请求
			 */
			new Thread(new saveGroupLabel()).start();
		}
		// Adding is refused once the list holds ten entries.
		if(v.getId()==R.id.quanzi_labelzdy_save){
			/**
			 * 获取自定义标签，加入集合中
			 */
			if(this.list.size()<10){
				String name=this.label_name.getText().toString();		
				// length counts a CJK ideograph as 2 and any other character as 1, so the limit of
				// 10 allows five Chinese or ten Latin characters; for example "ab群" measures 4 and
				// is accepted.
				if(this.length(name)>10.0f){				
					mHandler.post(new Runnable() {						
						@Override
						public void run() {
							dia.show("标签内容不能超过5个汉字", new View.OnClickListener() {								
								@Override
								public void onClick(View arg0) {
									dia.close();
								}
							});
						}
					});
				}else if("".equals(name)){
					// Reached only when the text is within the length limit; an empty field
					// measures 0, so it is rejected here instead.
					mHandler.post(new Runnable() {						
						@Override
						public void run() {
							dia.show("请输入自定义群标签内容", new View.OnClickListener() {								
								@Override
								public void onClick(View arg0) {
									dia.close();
								}
							});
						}
					});
				}else{
					Map<String,Object> map=new HashMap<String, Object>();
					map.put("name", name);
					this.addData(map);
					// The entry is already in the list; the grid refresh and the clearing of the
					// field then happen together on the UI thread.
					mHandler.post(new Runnable() {						
						@Override
						public void run() {
							simpleAdapter.notifyDataSetChanged();
							label_name.setText("");
						}
					});
				}			
			}else{
				mHandler.post(new Runnable() {						
					@Override
					public void run() {
						dia.show("最多只能添加十个标签", new View.OnClickListener() {
							
							@Override
							public void onClick(View arg0) {
								dia.close();
							}
						});
					}
				});
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if(parent.getId()==R.id.quanzi_label_gridView){
			// The cast holds because every entry in the list is a HashMap created in getData or
			// onClick.
			HashMap<String, Object> item=(HashMap<String,Object>)parent.getItemAtPosition(position);
			this.delData(item);
			mHandler.post(new Runnable() {						
				@Override
				public void run() {
					simpleAdapter.notifyDataSetChanged();
				}
			});
		}
	}
	
	/**
	 * 关闭等待框
	 */
	private void closeWin(){
        // Only posts the close, so the worker thread can call this; the dialog actually closes
        // later on the UI thread.
        mHandler.post(new Runnable() {
			public void run() {
				wd.closeDialog();				
			}
		});
	}

	/**
     * 计算字符串长度，汉字计为2，其他字符计为1
     *  
     * @param value 
     * @return 
     */  
   public static double length(String value) {  
       double valueLength = 0;  
       // The class covers the basic CJK Unified Ideographs range; characters outside it, such as
       // the ideographic comma, count as 1.
       String chinese = "[\u4e00-\u9fa5]";
       for (int i = 0; i < value.length(); i++) {  
           // Each char is tested on its own, so a surrogate pair adds 1 for each of its two
           // halves.
           String temp = value.substring(i, i + 1);  
           if (temp.matches(chinese)) {  
               valueLength += 2;  
           } else {  
               valueLength += 1;  
           }  
       }  
       // The sum is always a whole number, so ceil leaves it unchanged.
       return Math.ceil(valueLength);  
   }  

}
