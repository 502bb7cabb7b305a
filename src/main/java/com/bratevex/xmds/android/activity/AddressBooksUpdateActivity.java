/*
 * Shows one contact entry in a form, lets the user edit its name, mobile and mail, and saves the
 * changes to the server and the local database. onCreate reads the entry id from the Intent and
 * looks it up through AddressBooksDAO. If the entry is not stored locally, a loadDate thread posts
 * the id to the server, stores the first returned entry locally and fills the form. onClick checks
 * the form, copies the values into the shared addressBooks object and starts a saveData thread.
 * Both threads write addressBooks, msg or save_msg and pass every view and dialog change to the UI
 * thread through mHandler.
 */
package com.bratevex.xmds.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bratevex.xmds.android.R;
import com.bratevex.xmds.android.command.BNDialog;
import com.bratevex.xmds.android.command.BNLog;
import com.bratevex.xmds.android.command.BNWaitDialog;
import com.bratevex.xmds.android.command.BratevexActivity;
import com.bratevex.xmds.android.command.BratevexUtils;
import com.bratevex.xmds.android.common.APPConstants;
import com.bratevex.xmds.android.common.APPUrl;
import com.bratevex.xmds.android.exception.bnexception.BusinessRuntimeException;
import com.bratevex.xmds.android.service.addressbooks.AddressbooksService;
import com.bratevex.xmds.android.service.group.GroupListService;
import com.bratevex.xmds.android.utils.HttpClientUtil;
import com.bratevex.xmds.android.utils.UnGzip;
import com.bratevex.xmds.android.vo.LoginUserInfo;
import com.bratevex.xmds.android.vo.user.AddressBooks;
import com.bratevex.xmds.android.vo.user.AddressBooksDAO;

import java.io.InputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

/**
 * 通讯录-修改
 */
public class AddressBooksUpdateActivity extends BratevexActivity{
	/**
	 * Created on the main thread when the activity is constructed, so runnables posted to it from
	 * the worker threads run on the UI thread; every view and dialog change in this class goes
	 * through it.
	 */
	private Handler mHandler = new Handler();
	//返回按钮
	private ImageView back_btn;
	//用户名
	private EditText username;
	//手机号码
	private EditText mobile;
	//邮箱
	private EditText mail;
	//保存按钮
	private TextView save_btn;
	 //用户信息
	private LoginUserInfo loginUserInfo;
	/**
	 * Shown at the start of each network thread and always closed in that thread's finally block.
	 */
	private BNWaitDialog waitDialog;
	//提示
	private BNDialog dialog;
	//通讯录数据库操作接口
	private AddressBooksDAO addressBooksDAO;
	/**
	 * The entry being edited; it stays null until it is found locally or fetched. Back and save
	 * both check it, and saveData sends whatever onClick last copied into it.
	 */
	private AddressBooks addressBooks = null;
	//通讯录id
	private String id = "";
	//返回消息
	private String msg = "";
	
	/**
	 * Result text of the latest save; saveData writes it on the worker thread and reads it again
	 * later inside the posted dialog runnable.
	 */
	String save_msg = "";//保存信息
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		// The layout must be set before initView, which looks up views in it.
		setContentView(R.layout.addressbooks_update);
		loginUserInfo = LoginUserInfo.getIntance();
		// initView also creates addressBooksDAO, so it has to run before the local lookup below.
		initView();
		Intent intent = getIntent();
		// Without an "id" extra, id stays "" and the error-dialog branch is taken.
		if(intent.hasExtra("id")){
			id = intent.getStringExtra("id");
		}
		//本地没有该通讯录时联网加载，否则直接显示
		if(!"".equals(id)){
			BNLog.e("接收到的addressbook参数", id);
			// The local database is checked first; the network is used only when this returns
			// null.
			addressBooks = addressBooksDAO.getAddressbook(id);
			if( addressBooks == null ){
				// The fetch runs off the main thread because HttpClient.execute blocks until the
				// server answers.
				new Thread(new loadDate()).start();
			} else {
				showDate();
			}
			
		} else {
			// Closing this dialog only dismisses it. addressBooks stays null, so save returns
			// early and back just finishes the activity.
			mHandler.post(new Runnable() {
				
				@Override
				public void run() {
					
					dialog.show("参数异常，无法继续操作", new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							
							dialog.close();
						}
					});
				}
			});
			
			
		}
		
	}

	/**
	 * Posts to mHandler, so both onCreate and the loadDate worker thread can call it. It does
	 * nothing while addressBooks is null and shows null fields as empty text.
	 */
	public void showDate(){
		
		if( addressBooks != null ){
			mHandler.post(new Runnable() {
				
				@Override
				public void run() {
					
					username.setText( addressBooks.getUsername() == null ? "" : addressBooks.getUsername() );
					mobile.setText( addressBooks.getMobile() == null ? "" : addressBooks.getMobile() );
					mail.setText( addressBooks.getMail() == null ? "" : addressBooks.getMail() );
				}
			});
			
		}
		
	}
	
	/**
	 * ui界面初始化
	 */
	public void initView(){
		
		back_btn = (ImageView)findViewById(R.id.adressbooks_update_return);
		// The activity itself is the listener; onClick tells the buttons apart by view id.
		back_btn.setOnClickListener(this);
		username = (EditText)findViewById(R.id.adressbooks_update_username);
		mobile = (EditText)findViewById(R.id.adressbooks_update_mobile);
		mail = (EditText)findViewById(R.id.adressbooks_update_mail);
		save_btn = (TextView)findViewById(R.id.adressbooks_update_save);
		save_btn.setOnClickListener(this);
		
		waitDialog = new BNWaitDialog();
		dialog = new BNDialog(this);
		addressBooksDAO = new AddressBooksDAO(this);
	}
	
	@Override
	public void onClick(View v) {
		
		//返回
		if( v.getId() == R.id.adressbooks_update_return ){ 
			// With no loaded entry there is nothing to pass to UserInfoActivity, so back just
			// closes.
			if( addressBooks == null ){
				this.finish();
				return;
			}
			Intent intent = new Intent();
			intent.setClass(AddressBooksUpdateActivity.this, UserInfoActivity.class);
			// The extras carry the entry's current values; after a save attempt these are the
			// values typed in the form.
			intent.putExtra("USER_ID", addressBooks.getUser_id());
			intent.putExtra("USER_REALNAM", addressBooks.getUsername());
			intent.putExtra("TXL_MAIL", addressBooks.getMail());
			intent.putExtra("TXL_MOBILE", addressBooks.getMobile());
			// The extras IS_TXL and ADDRESSBOOK_ID are added only when getShow_id equals the
			// logged-in user's id.
			if(addressBooks.getShow_id().equals(loginUserInfo.getUser_id())) {
				intent.putExtra("IS_TXL", true);
				intent.putExtra("ADDRESSBOOK_ID", addressBooks.getId());
			}
			startActivity(intent);
			this.finish();
			return;
		}
		
		//保存
		if( v.getId() == R.id.adressbooks_update_save ){
			
			// The checks below run in order and stop at the first failure, which shows a toast and
			// returns without saving.
			final String save_username = username.getText().toString();
			final String save_mobile = mobile.getText().toString();
			final String save_mail = mail.getText().toString();
			
			//备注名为必填
			if((save_username==null) || "".equals(save_username) ){
				mHandler.post(new Runnable() {
					
					@Override
					public void run() {
						Toast.makeText(AddressBooksUpdateActivity.this, "请输入备注名", Toast.LENGTH_SHORT).show();
						username.setFocusable(true);
					}
				});
				
				return;
			} else if ( BratevexUtils.length(save_username) > 20 ){
				//备注名最多允许输入10个中文汉字，处理中文问题
				mHandler.post(new Runnable() {
					
					@Override
					public void run() {
						Toast.makeText(AddressBooksUpdateActivity.this, "备注名长度不能超过十个汉字", Toast.LENGTH_SHORT).show();
						username.setFocusable(true);
					}
				});
				
				return;
			} else if ( BratevexUtils.length(save_mobile) > 20 ){
				//手机号码
				mHandler.post(new Runnable() {
					
					@Override
					public void run() {
						Toast.makeText(AddressBooksUpdateActivity.this, "手机号码格式不正确", Toast.LENGTH_SHORT).show();
						mobile.setFocusable(true);
					}
				});
				
				return;
			} else if ( BratevexUtils.length(save_mail) > 40 ){
				//邮箱格式
				mHandler.post(new Runnable() {
					
					@Override
					public void run() {
						Toast.makeText(AddressBooksUpdateActivity.this, "邮箱格式不正确", Toast.LENGTH_SHORT).show();
						mail.setFocusable(true);
					}
				});
				
				return;
			} 
			
			// An empty mail skips the pattern check, so mail is optional. Mobile has only the
			// length check above.
			if( (save_mail!=null) && ( !"".equals( save_mail ) ) ){
				String check="^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$";
				Pattern regex = Pattern.compile(check);
		        Matcher matcher = regex.matcher(save_mail);
		        if (!matcher.matches()) { 
		        	mHandler.post(new Runnable() {
						
						@Override
						public void run() {
							Toast.makeText(AddressBooksUpdateActivity.this, "邮箱格式不正确", Toast.LENGTH_SHORT).show();
							mail.setFocusable(true);
						}
					});
					
			        return;
		        }
			}
			
			// Nothing is saved if the entry was never loaded, even when the form passed every
			// check.
			if( addressBooks == null ){
				return;
			}
			// The form values are written into the shared object before the thread starts, so
			// saveData sends them.
			addressBooks.setUsername(save_username);
			addressBooks.setMobile(save_mobile);
			addressBooks.setMail(save_mail);
			//点击按钮触发该线程，在该线程中联网发起请求进行保存、修改信息。
			new Thread(new saveData()).start();
		}
	}
	
	@Override
	protected void onDestroy() {
		
		// Any exception from closing the dialogs is swallowed, so super.onDestroy always runs.
		try { 
			waitDialog.closeDialog();
			dialog.close();
		}
		catch( Exception e ){
			
		}
		
		super.onDestroy();
	}

	/**
	 * Fetches a single entry by id for the case where it is not in the local database.
	 */
	class loadDate implements Runnable
	{
		@Override
		public void run() {
			
			mHandler.post(new Runnable() {
				
				@Override
				public void run() {
					
					waitDialog.show(AddressBooksUpdateActivity.this, true, false);
				}
			});
			
			try {
				
				HttpClient httpClient = HttpClientUtil.getSafeHttpClient(AddressBooksUpdateActivity.this);
				
				String url = APPConstants.SERVER_PROTOCOL + APPConstants.SERVER_IP + ":"
								+ APPConstants.SERVER_PORT + APPConstants.SERVER_NAME + APPUrl.txl;
				HttpPost request = new HttpPost(url);
				
				
				List<NameValuePair> nvps = new ArrayList<NameValuePair>();
				
				nvps.add(new BasicNameValuePair("id", id));
				
				request.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
				// Asks for a compressed response, which UnGzip.getInpustreamAsString then reads
				// back to text.
				request.addHeader("Accept-Encoding", "gzip, deflate");
				HttpResponse response = httpClient.execute(request);
				
				// A non-200 status is turned into a BusinessRuntimeException, which the catch
				// below turns into msg.
				if( response.getStatusLine().getStatusCode() != 200 ){
					
					throw new BusinessRuntimeException("请求超时");
				} else {
					
					InputStream content = response.getEntity().getContent();
					String rpstr = UnGzip.getInpustreamAsString(content);
					BNLog.e("请求获取通讯录返回的报文", rpstr);
					AddressbooksService service = new AddressbooksService();
					Map<String,Object> map = service.addressbooksList( rpstr );
					
					// Only code "0000" counts as success. An empty or missing list leaves
					// addressBooks null and msg empty, so the form stays blank and no dialog
					// appears.
					if("0000".equals(map.get("code"))){
						
						if( map.containsKey("list") ){
							LinkedList<AddressBooks> l = (LinkedList<AddressBooks>)map.get("list");
							if(l != null){
								if( l.size() > 0 ){
									addressBooks = l.get(0);
									// Storing the entry locally means the next open with the same
									// id skips the network.
									addressBooksDAO.save( addressBooks );
									
									showDate();
								}
							}
							
						}
					} else {
						// An empty message is reported as a timeout. A missing message makes msg
						// null, and the finally block then shows no dialog.
						if ( "".equals( map.get("message") ) ){
							throw new BusinessRuntimeException("请求超时");
						} else {
							msg = (String)map.get("message");
						}
					}
				}
				
			} catch (SocketException e) {

				msg = "请求超时，请稍后重试";
				e.printStackTrace();
			} catch (ClientProtocolException e) {

				msg = "通信协议错误";
				e.printStackTrace();
			} catch (SocketTimeoutException e) {

				msg = "服务器连接超时";
				e.printStackTrace();
			} catch( BusinessRuntimeException e ){

				// Unlike the other catches, this one takes the exception's own text as the message
				// shown to the user.
				msg = e.getMessage();
			}
			catch( Exception e ){

				msg = "服务器繁忙，请稍后重试";
				e.printStackTrace();
			}
			finally{
				
				mHandler.post(new Runnable() {
					
					@Override
					public void run() {
						
						waitDialog.closeDialog();
					}
				});
				
				// The check runs on the worker thread, but the posted runnable reads msg again
				// when it runs on the UI thread.
				if( msg != null && ( !"".equals( msg ) ) ){
					mHandler.post(new Runnable() {
						
						@Override
						public void run() {
							dialog.show(msg, new View.OnClickListener() {
								
								@Override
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
	
	/**
	 * Sends the edited entry to the updContacts URL and updates the local copy only when the
	 * server reports success.
	 */
	class saveData implements Runnable {

		@Override
		public void run() {
			
			//	小圆点圈等待效果		
			mHandler.post(new Runnable() {
				
				@Override
				public void run() {
					
					waitDialog.show(AddressBooksUpdateActivity.this, false, true);
				}
			});
			
			try {
				
				//	初始化返回信息
				save_msg = "";
				
				//	创建HTTP客户端
				HttpClient httpClient = HttpClientUtil.getSafeHttpClient(AddressBooksUpdateActivity.this);
					//	修改通讯录
					String url = APPConstants.SERVER_PROTOCOL + APPConstants.SERVER_IP + ":"
									+ APPConstants.SERVER_PORT + APPConstants.SERVER_NAME + APPUrl.updContacts;
					//	创建HTTP请求对象
					HttpPost request = new HttpPost(url);
					
					//	设置参数
					List<NameValuePair> nvps = new ArrayList<NameValuePair>();
					
					// All values except m_user_id come from addressBooks, which onClick filled
					// from the form just before starting this thread.
					nvps.add(new BasicNameValuePair("id", addressBooks.getId()));//	通讯录id
					nvps.add(new BasicNameValuePair("username", addressBooks.getUsername()));//	通信录用户姓名
					nvps.add(new BasicNameValuePair("mail", addressBooks.getMail()));//	用户邮箱
					nvps.add(new BasicNameValuePair("mobile", addressBooks.getMobile()));//	用户手机号
					nvps.add(new BasicNameValuePair("org_type", "3"));//	通讯录类型，3个人通讯录
					nvps.add(new BasicNameValuePair("user_id", addressBooks.getUser_id()));//	联系人用户id
					nvps.add(new BasicNameValuePair("m_user_id", loginUserInfo.getUser_id()));//	当前通讯录所属用户id
					
					request.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
					request.addHeader("Accept-Encoding", "gzip, deflate");
					//	发送请求获取返回值
					HttpResponse response = httpClient.execute(request);
					//	如果返回值为200，即http请求成功执行
					if( response.getStatusLine().getStatusCode() == 200 ){
						//	读取返回值
						InputStream content = response.getEntity().getContent();
						//	返回值是gzip压缩的，所以需要先解压再进行解析
						String rpstr = UnGzip.getInpustreamAsString(content);
						//	解析返回值
						GroupListService service = new GroupListService();
						// The reply is parsed with GroupListService.myGroupList; only its "code"
						// and "message" keys are read here.
						HashMap<String,Object> map_result = service.myGroupList( rpstr );
						
						String resCode = "";
						// A missing code leaves resCode as "", which takes the failure branch.
						if( map_result.containsKey("code")  ){
							resCode = (String)map_result.get("code");
						}
						//	判断返回code是否为0000，即代表这请求成功执行，如果返
						//	回不为0000，也是失败，但同时可以获取返回中的信息，对
						//	失败进行说明
						if ( "0000".equals( resCode ) ){
							
							//	更新数据库中保存的信息
							addressBooksDAO.upd(addressBooks);
							// The local database is updated only after the server confirms the
							// change.
							save_msg = "操作成功";
						} else {
							
							if ( map_result.containsKey("message")  ){
								save_msg = (String)map_result.get("message");//	获取返回中的message信息
							}
							
							// A null or empty server message is replaced by a general failure
							// text, so save_msg is never left empty on this path.
							if ( map_result.get("message") == null || "".equals( map_result.get("message")  )) {
								save_msg = "修改通讯录失败";//	重写返回信息
							}
						}
					} else {//	如果没有返回，则是直接失败，没有办法获取信息，只能自主返回失败消息
						// A non-200 status gives no message to read, so the same general failure
						// text is used.
						save_msg = "修改通讯录失败";
					}
				
			} catch (SocketException e) {

				save_msg = "请求超时，请稍后重试";
				e.printStackTrace();
			} catch (ClientProtocolException e) {

				save_msg = "通信协议错误";
				e.printStackTrace();
			} catch (SocketTimeoutException e) {

				save_msg = "服务器连接超时";
				e.printStackTrace();
			} catch( BusinessRuntimeException e ){

				save_msg = e.getMessage();
				e.printStackTrace();
			}
			catch( Exception e ){

				save_msg = "服务器繁忙，请稍后重试";
				e.printStackTrace();
			}
			finally{
				//调用ui线程，关闭之前的waitDialog
				mHandler.post(new Runnable() {
					
					@Override
					public void run() {
						//关闭等待框
						waitDialog.closeDialog();
					}
				});
				
				// Read here on the worker thread; the posted runnable reads save_msg again when it
				// shows the dialog.
				if( save_msg != null && ( !"".equals( save_msg ) ) ){
					mHandler.post(new Runnable() {
						
						@Override
						public void run() {
							//启动提示框，显示之前计算的提示信息
							dialog.show(save_msg, new View.OnClickListener() {
								
								@Override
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
	
}
