/*
 * Runs a phone-number sign-up screen: the user requests a verification code, fills in password,
 * name, nsrsbh and organization, and submits. Each network step (organization list, send code,
 * register) runs on its own Thread and reaches the UI only through mHandler posts, which show or
 * close the wait dialog and show toasts or dialogs. A successful send-code reply fills yzm, and
 * sendCode has already set lastSendPhone; checkDate requires both to match, so a code must be sent
 * for the current number before registering can pass. After that send, a TimeOut thread blocks
 * further sends for about sixty seconds.
 */
package com.bratevex.xmds.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.bratevex.xmds.android.R;
import com.bratevex.xmds.android.command.BNDialog;
import com.bratevex.xmds.android.command.BNLog;
import com.bratevex.xmds.android.command.BNWaitDialog;
import com.bratevex.xmds.android.command.BratevexActivity;
import com.bratevex.xmds.android.common.APPConstants;
import com.bratevex.xmds.android.common.APPUrl;
import com.bratevex.xmds.android.exception.bnexception.BusinessRuntimeException;
import com.bratevex.xmds.android.service.org.GetAllOrgFromXML;
import com.bratevex.xmds.android.service.reg.RegFromXml;
import com.bratevex.xmds.android.utils.HttpClientUtil;
import com.bratevex.xmds.android.utils.UnGzip;
import com.bratevex.xmds.android.vo.org.Oragnization;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;

/**
 * Passes itself to setOnClickListener as well as setOnFocusChangeListener, so BratevexActivity
 * must supply the click-listener type; onClick below dispatches on view id.
 */
public class PhoneRegisterActivity extends BratevexActivity implements View.OnFocusChangeListener {

   private EditText phoneAccount;
   private Button   sendCodeBtn;
   private EditText codeAccount;
   private EditText pwdAccount;
   private EditText nameAccount;
   private EditText nsrsbhAccount;
   private Button   regBtn;
   private BNWaitDialog wd;
    private EditText orgAccount;
    private Button orgChangeBtn;
    private CheckBox is_read_xy;
    private TextView read_xyBtn;
	private TextView back_login;	
   private Handler  mHandler = new Handler();
   private View                 popview;
   private PopupWindow          ppw;
   /**
    * msg carries toast text from the organization-list and registration threads, and msg2 carries
    * dialog text from the send-code thread; worker threads write them and runnables posted to the
    * UI thread read them.
    */
   private String msg,msg2;
   /**
    * Seconds left before another code can be sent; TimeOut counts it down and sets it back to 60
    * when it finishes.
    */
   private int res = 60;
   /**
    * False while the countdown runs; sendCode returns without any message when it is false.
    */
   private boolean isCanSend = true;
    /**
     * True while the organization popup is open; onClick toggles it, and the popup's dismiss
     * listener clears it.
     */
    private boolean POW_IS_SHOW=false;
    private ListView lw;
    /**
     * Organization id sent as org_id on registration; it starts at the default id and is replaced
     * when a list row is picked.
     */
    private String checkId;
    /**
     * Code taken from a successful send-code reply and compared with the typed code in checkDate;
     * an empty typed code is rejected first, so the initial empty value never matches.
     */
    private String yzm ="";
    /**
     * Number that the last code request was started for; it is set before the request runs, so it
     * changes even if that request then fails.
     */
    private String lastSendPhone="";
    /**
     * Dialog text for the send-code reply: either the fixed success text or the server's message
     * or a fallback.
     */
    private String resMsg="";
    private String DEVICE_ID;
    /**
     * Message from the latest send-code or registration reply; the posted registration dialog
     * reads it after the worker thread sets it.
     */
    private String returnMsg;
    private BNDialog dia;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.phone_register);
		initView();
		TelephonyManager tm = (TelephonyManager)this.getSystemService(TELEPHONY_SERVICE);
		// getDeviceId can return null or an empty string, for example on devices without
		// telephony.
		DEVICE_ID= tm.getDeviceId();
		// A fixed placeholder replaces a missing id, so the device_id parameter always carries a
		// value.
		if(DEVICE_ID==null||"".equals(DEVICE_ID)){
		    DEVICE_ID = "unkonw";
		}
        // One BNDialog instance serves every server reply on this screen.
        dia=new BNDialog(this);
	}
    public void initView(){
        wd = new BNWaitDialog();
    	phoneAccount = (EditText)findViewById(R.id.phone_no);
    	phoneAccount.setOnFocusChangeListener(this);
    	sendCodeBtn = (Button)findViewById(R.id.phone_send_code_btn);
    	sendCodeBtn.setOnClickListener(this);
    	codeAccount = (EditText)findViewById(R.id.phone_reg_code);
    	codeAccount.setOnFocusChangeListener(this);
    	pwdAccount = (EditText)findViewById(R.id.phone_pwd);
    	pwdAccount.setOnFocusChangeListener(this);
    	nameAccount = (EditText)findViewById(R.id.phone_reg_name);
    	nameAccount.setOnFocusChangeListener(this);
    	nsrsbhAccount = (EditText)findViewById(R.id.phone_reg_nsrsbh);
    	nsrsbhAccount.setOnFocusChangeListener(this);
        // Keeps each inserted piece only when it holds at least one Chinese character or Latin
        // letter, and otherwise replaces it with nothing: typing "3" is dropped, pasting "a1" is
        // kept whole. A deletion passes an empty source, which maps to "" and so still deletes.
        nameAccount.setFilters(new InputFilter[]{new InputFilter(){
            public CharSequence filter(CharSequence source,
                                       int start, int end, Spanned dest, int dstart, int dend){
                return isChineseOrEnglish(source.toString())?source:"";
            }

        }});
        regBtn = (Button)findViewById(R.id.phone_reg_btn);
    	regBtn.setOnClickListener(this);
        orgAccount=(EditText)findViewById(R.id.phone_reg_org_id);
        orgAccount.setOnFocusChangeListener(this);
        orgChangeBtn = (Button)findViewById(R.id.phone_reg_w_btn);
        orgChangeBtn.setOnClickListener(this);
        read_xyBtn=(TextView)findViewById(R.id.read_xy_phone);
        read_xyBtn.setOnClickListener(this);
        is_read_xy=(CheckBox)findViewById(R.id.is_read_xy_phone);
        back_login = (TextView)findViewById(R.id.phonereg_back_login);
        back_login.setOnClickListener(this);
        // Starts with the default organization, so registering works without opening the list.
        checkId=APPConstants.DEFAULT_ORG_ID;
        orgAccount.setText(APPConstants.DEFAULT_ORG_NAME);

    }

    /**
     * 屏蔽返回键
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true marks the key as handled, so the activity stays open; leaving goes
        // through the back-to-login link. Other keys go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public boolean isChineseOrEnglish(String insString){
        String regEx="[\\u4e00-\\u9fa5]";
        Pattern pat = Pattern.compile(regEx);
        Matcher mat=pat.matcher(insString);
        boolean rs = mat.find();
        regEx = "[a-zA-Z]";
        pat = Pattern.compile(regEx);
         mat= pat.matcher(insString);
        boolean rsEng =mat.find();
        return rs||rsEng;
    }
	public void onClick(View v) {		
    	if(v.getId()==R.id.phone_send_code_btn){
    		sendCode();
    	}else if(v.getId()==R.id.phone_reg_btn){
    		regUser();
    	  }else if(v.getId() == R.id.phone_reg_w_btn){
            // The flag decides whether to open or close the popup. The arrow drawable changes to
            // match, and the dismiss listener set in showOrg resets both when the popup closes in
            // any other way.
            if(!POW_IS_SHOW){
                POW_IS_SHOW = true;
                showOrg();
                orgChangeBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.bot_arrow));
            }else {
                POW_IS_SHOW = false;
                ppw.dismiss();
                orgChangeBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.arrb));
            }
        }else if(v.getId()==R.id.read_xy_phone){
            Intent intent=new Intent();
            intent.setClass(PhoneRegisterActivity.this, BNWebViewActivity.class);
            // The agreement page uses the same protocol, host, port and path prefix as the API
            // calls.
            intent.putExtra("loadUrl",APPConstants.SERVER_PROTOCOL + APPConstants.SERVER_IP + ":" + APPConstants.SERVER_PORT+APPConstants.SERVER_NAME+ APPUrl.xieyi);
            intent.putExtra("title", "纳税服务平台注册协议");
            startActivity(intent);
        }
			else if(v.getId() == R.id.phonereg_back_login){
				// Opens the login screen and finishes this one, which is the exit path while the
				// back key is blocked.
				Intent intent=new Intent();
				intent.setClass(this, LoginActivity.class);
				this.startActivity(intent);
				finish();
			  }
		
	}
    public void showOrg(){
        popview = LayoutInflater.from(this).inflate(R.layout.login_check_w, null);
        lw = (ListView)popview.findViewById(R.id.all_w_list_view);
        // The cached list is reused; when it is null, GetAllOrgAction loads it in the background
        // and sets the adapter later, so the popup opens empty at first.
        if(APPConstants.allOrgList != null){
            lw.setAdapter(new ShowAllOrgAdapter(APPConstants.allOrgList));
        }else {
            Thread getAlllist = new Thread(new GetAllOrgAction());
            getAlllist.start();
        }
        // The row position indexes APPConstants.allOrgList directly, which is the same list the
        // adapter shows.
        lw.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                checkId = APPConstants.allOrgList.get(position).getId();
                orgAccount.setText(APPConstants.allOrgList.get(position).getName());
                ppw.dismiss();
            }
        });

        ppw = new PopupWindow(popview);
        // -2 is ViewGroup.LayoutParams.WRAP_CONTENT, so the popup sizes to its content.
        ppw.setWidth(-2);
        ppw.setHeight(-2);
        ppw.setFocusable(true);
        // Any dismissal, including a row pick, resets the flag and arrow, so the next button tap
        // opens the popup again.
        ppw.setOnDismissListener(new PopupWindow.OnDismissListener() {
            public void onDismiss() {
                POW_IS_SHOW = false;
                orgChangeBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.arrb));
            }
        });
        ppw.setBackgroundDrawable(getResources().getDrawable(R.drawable.coner_bg));
        // Drops the list just below the organization field.
        ppw.showAsDropDown(orgAccount);
    }
	//注册
	public void regUser(){
		// Registration starts only after every local check passes and a network is present; the
		// request then runs off the UI thread.
		if(checkDate()){
	        if(APPConstants.isNetWork(PhoneRegisterActivity.this)){
	        	new Thread(new PhoneRegUserAction()).start();
	        }else{
	        	Toast.makeText(PhoneRegisterActivity.this, "网络不可用，请检查网络设置", Toast.LENGTH_LONG).show();
	        }
		}
	}
    //验证规则
    public boolean checkDate(){
    	// Each failed check shows its own toast and returns false at once, so only the first
    	// problem found is reported.
    	boolean checkFlag = false;
    	String phoneNo = phoneAccount.getText().toString();
    	if(phoneNo==null||"".equals(phoneNo)){
    		Toast.makeText(PhoneRegisterActivity.this, "请填写电话号码", Toast.LENGTH_LONG).show();
    		return checkFlag;
    	}
        // Only digits and an 11-digit length are checked here; the stricter pattern in sendCode
        // already covered this number, because it must equal lastSendPhone.
        Pattern p =Pattern.compile("[0-9]*");
		Matcher m=p.matcher(phoneNo);
		if(!m.matches()){
			Toast.makeText(PhoneRegisterActivity.this, "手机号码错误", Toast.LENGTH_LONG).show();
			return checkFlag;
		}
    	if(phoneNo.length()!=11){
    		Toast.makeText(PhoneRegisterActivity.this, "手机号码错误", Toast.LENGTH_LONG).show();
           return checkFlag;
    	}
    	// Changing the number after sending, for example from 13800000000 to 13800000001, forces a
    	// new code request.
    	if(!phoneNo.equals(lastSendPhone)){
    		Toast.makeText(PhoneRegisterActivity.this, "手机号码已更改，请重新发送验证码", Toast.LENGTH_LONG).show();
    		return checkFlag;
    	}
    	String code = codeAccount.getText().toString();
    	if(code==null||"".equals(code)){
    		Toast.makeText(PhoneRegisterActivity.this, "请输入验证码", Toast.LENGTH_LONG).show();
    		return checkFlag;
    	}
    	// The typed code must equal exactly the code stored from the last send-code reply.
    	if(!code.equals(yzm)){
    		Toast.makeText(PhoneRegisterActivity.this, "验证码错误", Toast.LENGTH_LONG).show();
    		return checkFlag;
    	}
    	String pwd = pwdAccount.getText().toString();
    	if(pwd==null||"".equals(pwd)){
    		Toast.makeText(PhoneRegisterActivity.this, "请填写密码", Toast.LENGTH_LONG).show();
    		return checkFlag;
    	}
    	String name = nameAccount.getText().toString();
    	if(name==null||"".equals(name)){
    		Toast.makeText(PhoneRegisterActivity.this, "请填写姓名", Toast.LENGTH_LONG).show();
    		return checkFlag;
    	}
        // The agreement checkbox is checked last, after all text fields.
        if(!is_read_xy.isChecked()){
            Toast.makeText(PhoneRegisterActivity.this, "请阅读并同意《纳税服务平台使用协议》", Toast.LENGTH_LONG).show();
            return checkFlag;
        }
    	checkFlag = true;
    	return checkFlag;
    }
	//发送验证码
   public void sendCode(){
	   // During the countdown the tap is ignored without a message.
	   if(isCanSend){
		   String phoneNo = phoneAccount.getText().toString();
		   if(phoneNo==null||"".equals(phoneNo)){
			   Toast.makeText(PhoneRegisterActivity.this, "请输入电话号码", Toast.LENGTH_LONG).show();
			   return ;
		   }
		   // 11 digits starting 13x, 15x where x is not 4, or 18 followed by 0, 3 or 5-9:
		   // "13812345678" passes and "15412345678" fails.
		   Pattern p =Pattern.compile("^((13[0-9])|(15[^4,\\D])|(18[0,3,5-9]))\\d{8}$");
		   Matcher m=p.matcher(phoneNo);
		   if(!m.matches()){
			   Toast.makeText(PhoneRegisterActivity.this, "手机号码错误", Toast.LENGTH_LONG).show();
			   return ;
		   }
		   if(APPConstants.isNetWork(PhoneRegisterActivity.this)){
			   // Recorded before the thread starts, so checkDate compares against the number this
			   // request used.
			   lastSendPhone = phoneNo;
			   new Thread(new SendCodeAction()).start();
		   }else{
			   Toast.makeText(PhoneRegisterActivity.this, "网络不可用，请检查网络设置", Toast.LENGTH_LONG).show();
		   }
	   }
   }
	public void onFocusChange(View v, boolean hasFocus) {
		// Swaps each of the four text fields between its focused drawable and its plain drawable.
		if(v.getId() == R.id.phone_no){
			if(hasFocus){
				phoneAccount.setBackgroundDrawable(getResources().getDrawable(R.drawable.user_name_org));
			}else{
				phoneAccount.setBackgroundDrawable(getResources().getDrawable(R.drawable.user_name));
			}
		}else if(v.getId() == R.id.phone_reg_code){
			if(hasFocus){
				codeAccount.setBackgroundDrawable(getResources().getDrawable(R.drawable.sryz_org));
			}else{
				codeAccount.setBackgroundDrawable(getResources().getDrawable(R.drawable.sryz));
			}
		}else if(v.getId() == R.id.phone_pwd){
			if(hasFocus){
				pwdAccount.setBackgroundDrawable(getResources().getDrawable(R.drawable.passwrod_org));
			}else{
				pwdAccount.setBackgroundDrawable(getResources().getDrawable(R.drawable.password));
			}
		}else if(v.getId() == R.id.phone_reg_name){
			if(hasFocus){
				nameAccount.setBackgroundDrawable(getResources().getDrawable(R.drawable.name_org));
			}else{
				nameAccount.setBackgroundDrawable(getResources().getDrawable(R.drawable.name));
			}
		}
		
	}
    //获取所有机构
    class GetAllOrgAction implements Runnable{
        public void run(){
            // Cleared at the start so an earlier run's text is not shown again after a successful
            // load.
            msg = null;
            mHandler.post(new Runnable() {
                public void run() {
                    wd.show(PhoneRegisterActivity.this,false,false);
                }
            });
            try{
                HttpClient httpClient =  HttpClientUtil.getSafeHttpClient(PhoneRegisterActivity.this);
                String url = APPConstants.SERVER_PROTOCOL + APPConstants.SERVER_IP + ":" + APPConstants.SERVER_PORT+APPConstants.SERVER_NAME+ APPUrl.getAllOrg;
                BNLog.e("获取所有围列表URL",url);
                HttpPost request = new HttpPost(url);
                request.addHeader("Accept-Encoding", "gzip, deflate");
                HttpResponse response = httpClient.execute(request);
                // Only status 200 is parsed; any other status leads to the busy toast.
                if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
                    String xml = UnGzip.getInpustreamAsString(response.getEntity().getContent());
                    BNLog.e("获取所有的围",xml);
                    HashMap<String, Object> map = new GetAllOrgFromXML().getAllList(xml);
                    if(map.containsKey("code")){
                        String returnCode = (String) map.get("code");
                        // Only reply code "0000" stores the list; any other code shows the
                        // server's message or the busy text.
                        if("0000".equals(returnCode)){
                            if(map.containsKey("allOrg")){
                                // Replaces the shared cache, so later popups skip the network
                                // call.
                                APPConstants.allOrgList = (LinkedList<Oragnization>) map.get("allOrg");
                                // An empty list leaves the adapter unset and shows no message.
                                if(APPConstants.allOrgList != null && APPConstants.allOrgList.size() > 0){
                                    mHandler.post(new Runnable() {
                                        public void run() {
                                            lw.setAdapter(new ShowAllOrgAdapter(APPConstants.allOrgList));
                                        }
                                    });
                                }
                            }
                        }else {
                            if(map.get("message") == null || "".equals(map.get("message"))){
                                msg = "服务器繁忙，请稍后重试";
                            }else {
                                msg = (String) map.get("message");
                            }
                        }
                    }else {
                        msg = "服务器繁忙，请稍后重试";
                    }

                }else {
                    msg = "服务器繁忙，请稍后重试";
                }
            }catch (SocketException e) {
                msg = "服务器繁忙，请稍后重试";
                e.printStackTrace();
            }catch (ClientProtocolException e) {
                msg = "版本检查通信协议错误";
                e.printStackTrace();
            }catch (SocketTimeoutException e){
                msg = "服务器连接超时";
                e.printStackTrace();
            }catch (BusinessRuntimeException e){
                msg = e.getMessage();
                e.printStackTrace();
            }catch(Exception e){
                msg = "服务器繁忙，请稍后重试";
                e.printStackTrace();
            }finally{
                // The wait dialog is closed on every path, including exceptions.
                mHandler.post(new Runnable() {
                    public void run() {
                        wd.closeDialog();
                    }
                });
                // msg stays null on success, so a toast appears only for errors.
                if(msg != null && !"".equals(msg)){
                    mHandler.post(new Runnable() {
                        public void run() {
                            Toast.makeText(PhoneRegisterActivity.this, msg, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }
    }
    /**
     * Adapter over a list of organizations. Each row shows one organization's name, and its item
     * id is simply the position.
     */
    class ShowAllOrgAdapter extends BaseAdapter {
        private LinkedList<Oragnization> list;
        public ShowAllOrgAdapter(LinkedList<Oragnization> list) {
            super();
            this.list = list;
        }

        public int getCount(){
            return list.size();
        }
        public Object getItem(int position){
            return list.get(position);
        }
        public long getItemId(int position){
            return position;
        }
        public View getView(int position, View view, ViewGroup parent){
            // A row layout is inflated for each call, and the passed-in view is not reused.
            view = LayoutInflater.from(PhoneRegisterActivity.this).inflate(R.layout.login_check_w_item, null);
            TextView tv = (TextView)view.findViewById(R.id.show_ont_w_name);
            Oragnization VO = list.get(position);
            tv.setText(VO.getName());
            return view;
        }

    }
	class PhoneRegUserAction implements Runnable{

		public void run() {
			// msg is shared with GetAllOrgAction and cleared here, so only this run's errors are
			// toasted.
			msg = null;
			mHandler.post(new Runnable() {
				
				public void run() {
					wd.show(PhoneRegisterActivity.this, false, false);
				}
			});
			try{
				String username = phoneAccount.getText().toString();
				String password = pwdAccount.getText().toString();
                String realname = nameAccount.getText().toString();
                String nsrsbh = nsrsbhAccount.getText().toString();
				HttpClient httpClient = HttpClientUtil.getSafeHttpClient(PhoneRegisterActivity.this);
				// The password is URL-encoded before going into the query string; the logged copy
				// swaps "&password=<encoded>&" for "&password=***&", which matches because
				// device_id always follows it.
				String encodedPassword = URLEncoder.encode(password, "UTF-8");
				// All form data travels as query parameters on a POST with no body; realname and
				// nsrsbh are URL-encoded as well.
				String url = APPConstants.SERVER_PROTOCOL + APPConstants.SERVER_IP + ":" + APPConstants.SERVER_PORT+APPConstants.SERVER_NAME+ APPUrl.regUrl+"?username="+username+"&org_id="+checkId+"&password="+encodedPassword
                        +"&device_id="+DEVICE_ID+"&realname="+URLEncoder.encode(realname, "UTF-8")+"&nsrsbh="+URLEncoder.encode(nsrsbh, "UTF-8");
				// 日志中隐藏密码
				BNLog.e("注册URL",url.replace("&password="+encodedPassword+"&", "&password=***&"));
				HttpPost request = new HttpPost(url);
				request.addHeader("Accept-Encoding", "gzip, deflate");
				HttpResponse response = httpClient.execute(request);
				// The wait dialog is closed as soon as a status arrives, and the finally block
				// closes it again for exception paths.
				int code = response.getStatusLine().getStatusCode();
				mHandler.post(new Runnable() {
					
					public void run() {
						wd.closeDialog();
					}
				});
				BNLog.e("注册返回码", String.valueOf(code));
				if(code == HttpStatus.SC_OK){
					String rpstr = UnGzip.getInpustreamAsString(response.getEntity().getContent());
					HashMap<String, Object> map = new RegFromXml().getResult(rpstr);
					// When the reply has no code key, neither a dialog nor a toast is shown.
					if(map.containsKey("code")){
						String returncode = (String) map.get("code");
						returnMsg="";
						if(map.containsKey("message")){
							returnMsg = (String)map.get("message");
						}
						if("0000".equals(returncode)){
                            // A null or empty server message falls back to the fixed success text.
                            returnMsg= returnMsg!=null&&returnMsg.length()>=1?returnMsg:"注册成功";
                            mHandler.post(new Runnable() {
                                public void run() {
                                    // Confirming the success dialog opens the login screen and
                                    // finishes this one.
                                    dia.show(returnMsg,new View.OnClickListener() {
                                        public void onClick(View v) {
                                            Intent intent = new Intent();
                                            intent.setClass(PhoneRegisterActivity.this,LoginActivity.class);
                                            startActivity(intent);
                                            finish();
                                        }
                                    });
                                }
                            });
						}else{
                            mHandler.post(new Runnable() {
                                public void run() {
                                    // For any other code, the server message is shown and the
                                    // dialog only closes, so the user stays on the form.
                                    dia.show(returnMsg,new View.OnClickListener() {
                                        public void onClick(View v) {
                                            dia.close();
                                        }
                                    });
                                }
                            });
						}
					}
				}else{
					
					// Non-200 status sets msg, which the finally block shows as a toast.
					msg = "服务器繁忙，请稍后重试";
				}
			}catch (SocketException e) {
				msg = "服务器繁忙，请稍后重试";
				e.printStackTrace();
			}catch (ClientProtocolException e) {
				msg = "版本检查通信协议错误";
				e.printStackTrace();
			}catch (SocketTimeoutException e){
				msg = "服务器连接超时";
				e.printStackTrace();
			}catch (BusinessRuntimeException e){
				msg = e.getMessage();
				e.printStackTrace();
			}catch(Exception e){
				msg = "服务器繁忙，请稍后重试";
				e.printStackTrace();
			}finally{
				// Shared cleanup for all paths: close the wait dialog, then toast msg if an error
				// set it.
				mHandler.post(new Runnable() {
					
					public void run() {
						wd.closeDialog();
					}
				});
				if(msg != null && !"".equals(msg)){
					mHandler.post(new Runnable() {
						
						public void run() {
							Toast.makeText(PhoneRegisterActivity.this, msg, Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		}
		
	}
    //获取验证码
    class SendCodeAction implements Runnable{

        public void run() {
            mHandler.post(new Runnable() {

                public void run() {
                    wd.show(PhoneRegisterActivity.this, false, false);
                }
            });
            try{
                // msg2 is reset inside the try, so an earlier failure text is not shown again.
                msg2 = null;
                String username = phoneAccount.getText().toString();
                HttpClient httpClient = HttpClientUtil.getSafeHttpClient(PhoneRegisterActivity.this);
                String url = APPConstants.SERVER_PROTOCOL + APPConstants.SERVER_IP + ":" + APPConstants.SERVER_PORT+APPConstants.SERVER_NAME+ APPUrl.regSendCode+"?username="+username;
                BNLog.e("发送验证码",url);
                HttpPost request = new HttpPost(url);
                request.addHeader("Accept-Encoding", "gzip, deflate");
                HttpResponse response = httpClient.execute(request);
                int code = response.getStatusLine().getStatusCode();
                mHandler.post(new Runnable() {

                    public void run() {
                        wd.closeDialog();
                    }
                });
                BNLog.e("发送返回码", String.valueOf(code));
                if(code == HttpStatus.SC_OK){
                    String rpstr = UnGzip.getInpustreamAsString(response.getEntity().getContent());
                    BNLog.e("发送验证码返回结果",rpstr);
                    HashMap<String, Object> map = new RegFromXml().getResult(rpstr);
                    // A missing code key leaves this empty, so the reply is handled as a failure.
                    String returncode="";
                    if(map.containsKey("code")){
                        returncode = (String) map.get("code");
                    }
                    if(map.containsKey("message")){
                        returnMsg= (String)map.get("message");
                    }
                    // On code "0000" the returned code is stored, sending is locked and the
                    // countdown thread starts; the lock is set only on this branch.
                    if("0000".equals(returncode)){
                        if(map.containsKey("yzm")){
                            yzm=(String)map.get("yzm");
                        }
                       resMsg="发送成功";
                        isCanSend = false;
                    	new Thread(new TimeOut()).start();
                    }else{
                        // On failure the server message is preferred, and the fixed failure text
                        // is used when there is none.
                        if(map.containsKey("message")){
                            resMsg=(String)map.get("message");
                        }else{
                            resMsg="发送验证码失败";
                        }
                    }
                    // The result dialog shows both success and failure texts.
                    if(resMsg!=null&&!"".equals(resMsg)){
                        mHandler.post(new Runnable() {
                            public void run() {
                                dia.show(resMsg,new View.OnClickListener() {
                                    public void onClick(View v) {
                                        dia.close();
                                    }
                                });
                            }
                        });
                    }
                }else{

                    // Non-200 status sets msg2, which the finally block shows in a dialog rather
                    // than a toast.
                    msg2 = "服务器繁忙，请稍后重试";
                }
            }catch (SocketException e) {
                msg2 = "服务器繁忙，请稍后重试";
                e.printStackTrace();
            }catch (ClientProtocolException e) {
                msg2 = "版本检查通信协议错误";
                e.printStackTrace();
            }catch (SocketTimeoutException e){
                msg2 = "服务器连接超时";
                e.printStackTrace();
            }catch (BusinessRuntimeException e){
                msg2 = e.getMessage();
                e.printStackTrace();
            }catch(Exception e){
                msg2 = "服务器繁忙，请稍后重试";
                e.printStackTrace();
            }finally{
                // Closes the wait dialog on every path, then shows msg2 if a transport or status
                // error set it.
                mHandler.post(new Runnable() {

                    public void run() {
                        wd.closeDialog();
                    }
                });
                if(msg2 != null && !"".equals(msg2)){
                    mHandler.post(new Runnable() {

                        public void run() {
                            dia.show(msg2,new View.OnClickListener() {
                                public void onClick(View v) {
                                    dia.close();
                                }
                            });
                        }
                    });
                }
            }
        }

    }


    /**
     * Countdown that blocks repeated code requests: it posts the remaining seconds to the send
     * button once per second, then turns sending back on.
     */
    class TimeOut implements Runnable{
        public void run() {
            do{
                try{
                	// res is decremented before it is shown, so the button runs from 59 down to 0
                	// over 60 one-second sleeps, and the loop stops when res reaches -1.
                	res--;
                    if(res<0){
                    	break;
                    }
                    mHandler.post(new Runnable() {
                        public void run() {
                            sendCodeBtn.setText("发送（"+res+")");
                        }
                    });
                    Thread.sleep(1000);
                }catch (InterruptedException e){
                    e.printStackTrace();
                }

            }while (true);
            // Sending is turned back on before the label is reset, so a tap that arrives in
            // between is already accepted.
            isCanSend = true;
            mHandler.post(new Runnable() {
                public void run() {
                    sendCodeBtn.setText("发送");
                }
            });
        	// Resets the counter to 60 for the next send.
        	res = 60;

        }

    }

}
