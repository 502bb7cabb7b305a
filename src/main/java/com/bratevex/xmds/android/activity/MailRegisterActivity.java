/*
 * Drives an email sign-up screen. The user enters an address, requests a verification code, fills
 * in a password, a real name and an organization, accepts the agreement and submits. sendCode
 * validates the address, records it in lastSendMail and starts two threads: SendCodeAction posts
 * the request and stores the returned yzm, and TimeOut counts res down while blocking resends.
 * checkDate requires the address to still equal lastSendMail and the typed code to equal yzm
 * before MailRegUserAction posts the registration. Background runnables never touch views
 * directly; every dialog, toast and label change goes through mHandler to the main thread.
 */
package com.bratevex.xmds.android.activity;

import android.app.Activity;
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

import java.io.InputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;

/**
 * Only View.OnFocusChangeListener is declared here, so the setOnClickListener(this) calls compile
 * only because BratevexActivity already supplies View.OnClickListener, which routes clicks to
 * onClick below.
 */
public class MailRegisterActivity extends BratevexActivity implements
		View.OnFocusChangeListener {

	private EditText mailAccount; // 用户邮箱
	private Button sendCodeBtn; // 发送验证码
	private EditText codeAccount; // 输入验证码
	private EditText pwdAccount; // 密码
	private EditText nameAccount; // 真实姓名
	private Button regBtn; // 注册按钮

	private TextView back_login;

	private EditText orgAccount;
	private Button orgChangeBtn;

	private CheckBox checkBox; // 遵守协议
	private TextView read_xyBtn; // 阅读协议

	private BNDialog dia;

	/**
	 * One wait dialog shared by every network runnable; each shows it on start and closes it in
	 * its finally block.
	 */
	private BNWaitDialog wd;
	private View popview;
	/**
	 * ppw and lw are rebuilt on every showOrg call; GetAllOrgAction later sets its adapter on
	 * whatever lw points to when the list arrives.
	 */
	private PopupWindow ppw;
	private ListView lw;

	/**
	 * Written on the GetAllOrgAction and MailRegUserAction worker threads and read later by toast
	 * runnables posted to mHandler; each action clears it to null before starting.
	 */
	private String msg; // 状态信息
	private String returnMsg;
	/**
	 * Sent unencoded as org_id in the registration URL; it starts as the default organization and
	 * is replaced when a popup row is picked.
	 */
	private String checkId; // 选中的机构id
	private String DEVICE_ID; // 设备号

	/**
	 * Cleared by sendCode before its threads start and set back only by TimeOut once the countdown
	 * ends, so a second tap during the countdown does nothing.
	 */
	private boolean isCanSend = true; // 是否可以发送验证码
	private Handler mHandler = new Handler();
	/**
	 * Seconds left in the resend countdown; TimeOut decrements it and restores 60 when it
	 * finishes, so the next send starts a full countdown.
	 */
	private int res = 60;
	/**
	 * Tracks whether the organization popup is open; the popup's dismiss listener also clears it,
	 * so closing by row pick or outside touch keeps the toggle in sync.
	 */
	private boolean POW_IS_SHOW = false;
	
	/**
	 * Code returned by the server in a successful SendCodeAction response; checkDate compares the
	 * typed code against it.
	 */
	private String yzm = "";
	/**
	 * Address the last code request was made for; checkDate rejects submission if the email field
	 * no longer matches it.
	 */
	private String lastSendMail = "";
	/**
	 * Text shown in the result dialog after a send-code response: either the success text, the
	 * server's message or a fallback.
	 */
	private String resMsg = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mail_register);
		// initView must run first because it binds the views and listeners; DEVICE_ID is read once
		// here and sent later as device_id.
		initView();
		TelephonyManager tm = (TelephonyManager) this
				.getSystemService(Activity.TELEPHONY_SERVICE);
		this.DEVICE_ID = tm.getDeviceId();
		dia = new BNDialog(this);
	}

	public void initView() {
		wd = new BNWaitDialog();

		// -------------------------------------------------------
		mailAccount = (EditText) findViewById(R.id.e_mail);
		mailAccount.setOnFocusChangeListener(this);
		sendCodeBtn = (Button) findViewById(R.id.send_code_btn);
		sendCodeBtn.setOnClickListener(this);

		// ---------------------------------------------------------
		codeAccount = (EditText) findViewById(R.id.reg_input_code);
		codeAccount.setOnFocusChangeListener(this);

		// ---------------------------------------------------------
		pwdAccount = (EditText) findViewById(R.id.reg_pwd);
		pwdAccount.setOnFocusChangeListener(this);

		// --------------------------------------------------------
		nameAccount = (EditText) findViewById(R.id.reg_name);
		nameAccount.setOnFocusChangeListener(this);
		// An InputFilter returning "" replaces the typed chunk with nothing, so a chunk without
		// any Chinese or Latin letter is dropped. Typing "3" is rejected, but pasting "a3" is kept
		// whole because the check only looks for one letter. A deletion passes an empty src, and
		// "" is returned, which still applies the deletion.
		nameAccount.setFilters(new InputFilter[] { new InputFilter() {
			public CharSequence filter(CharSequence src, int start, int end,
					Spanned dst, int dstart, int dend) {
				if (!isChineseOrEnglish(src.toString())) {
					return "";
				}
				return src;
			}
		} });

		// ------------------------------------------------------
		regBtn = (Button) findViewById(R.id.reg_btn);
		regBtn.setOnClickListener(this);
		// -------------------------------------------------------
		orgAccount = (EditText) findViewById(R.id.mail_reg_org_id);
		orgAccount.setOnFocusChangeListener(this);
		orgChangeBtn = (Button) findViewById(R.id.mail_reg_w_btn);
		orgChangeBtn.setOnClickListener(this);
		// ---------------------------------------------------------

		checkBox = (CheckBox) findViewById(R.id.is_read_xy);
		read_xyBtn = (TextView) findViewById(R.id.read_xy);
		read_xyBtn.setOnClickListener(this);

		back_login = (TextView) findViewById(R.id.mailreg_back_login);
		back_login.setOnClickListener(this);

		// ---------------------------------------------------------
		checkId = APPConstants.DEFAULT_ORG_ID;
		orgAccount.setText(APPConstants.DEFAULT_ORG_NAME);
	}

	/**
	 * Returns true when str contains at least one character in the U+4E00–U+9FA5 range or one
	 * ASCII letter; find() is used, not matches(), so mixed strings pass and an empty string
	 * returns false. Both patterns are compiled on each call.
	 */
	public boolean isChineseOrEnglish(String str) {
		String regEx = "[\\u4e00-\\u9fa5]";
		Pattern pat = Pattern.compile(regEx);
		Matcher mat = pat.matcher(str);
		boolean rs = mat.find();
		String engEx = "[a-zA-Z]";
		Pattern engPat = Pattern.compile(engEx);
		Matcher engMat = engPat.matcher(str);
		boolean engRs = engMat.find();
		return rs || engRs;
	}

	public void onClick(View v) {
		if (v.getId() == R.id.send_code_btn) {
			sendCode();

		} else if (v.getId() == R.id.reg_btn) {
			regUser();
		} 
		else if (v.getId() == R.id.mail_reg_w_btn) {
			// Toggles the picker: opening swaps the arrow drawable here, and closing goes through
			// ppw.dismiss(), whose listener restores the other arrow.
			if(!POW_IS_SHOW) {
				showOrg();
				POW_IS_SHOW = true;
				orgChangeBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.bot_arrow));
			}else {
				ppw.dismiss();
				POW_IS_SHOW = false;
			}

		} else if (v.getId() == R.id.read_xy) {
			Intent intent = new Intent();
			intent.setClass(this, BNWebViewActivity.class);
			// The agreement page URL is built from the same server constants as the network
			// requests, with APPUrl.xieyi appended, and is opened in BNWebViewActivity with a
			// title extra.
			intent.putExtra("loadUrl", APPConstants.SERVER_PROTOCOL
					+ APPConstants.SERVER_IP + ":" + APPConstants.SERVER_PORT
					+ APPConstants.SERVER_NAME + APPUrl.xieyi);
			intent.putExtra("title", "纳税服务平台注册协议");
			this.startActivity(intent);
		} 
		else if(v.getId() == R.id.mailreg_back_login) {
			Intent intent = new Intent();
			intent.setClass(this, LoginActivity.class);
			this.startActivity(intent);
			// finish() removes this screen so that back from the login screen does not return
			// here.
			finish();
		}
	}

	/**
	 * Swallows the back key entirely, so the screen is left only through the back-to-login link or
	 * the success dialog.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Each call inflates a new popup. If the shared organization list is already cached, it is
	 * shown at once; otherwise GetAllOrgAction fetches it and sets the adapter later on the main
	 * thread.
	 */
	public void showOrg() {
		popview = LayoutInflater.from(this).inflate(R.layout.login_check_w,
				null);

		lw = (ListView) popview.findViewById(R.id.all_w_list_view);
		if (APPConstants.allOrgList != null) {
			lw.setAdapter(new ShowAllOrgAdapter(APPConstants.allOrgList));
		} else {
			 new Thread(new GetAllOrgAction()).start();
		}

		lw.setOnItemClickListener(new AdapterView.OnItemClickListener() { // 选中后关闭窗口

					public void onItemClick(AdapterView<?> arg0, View arg1,
							int arg2, long arg3) {
						// The clicked position indexes APPConstants.allOrgList directly, which
						// lines up with rows only because the adapter was built from that same
						// list.
						checkId = APPConstants.allOrgList.get(arg2).getId();
						orgAccount.setText(APPConstants.allOrgList.get(arg2)
								.getName());
						ppw.dismiss();
					}
				});

		ppw = new PopupWindow(popview);
		ppw.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		ppw.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

		ppw.setBackgroundDrawable(this.getResources().getDrawable(
				R.drawable.coner_bg));
		// With a background drawable set, a focusable popup closes on a touch outside it or on
		// back, and that close runs the dismiss listener.
		ppw.setFocusable(true);
		ppw.setOnDismissListener(new PopupWindow.OnDismissListener() {

			public void onDismiss() {
				POW_IS_SHOW = false;
				orgChangeBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.arrb));
				
			}
		});
		ppw.showAsDropDown(orgAccount);
	}

	// ------------------------------------------注册---------------------------------------------------
	public void regUser() {
		boolean res = checkDate();
		if (res == true) {
			if (APPConstants.isNetWork(this)) {
				new Thread(new MailRegUserAction()).start();
			} else {
				Toast.makeText(this, "网络连接异常", Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Checks run in a fixed order, and the first failure shows one toast and returns false. The
	 * order is: empty email, email format, email equal to lastSendMail, empty code, code equal to
	 * yzm, empty password, empty name, then the agreement box.
	 */
	public boolean checkDate() {
		boolean res = false;
		String mail = this.mailAccount.getText().toString();
		if (mail == null || "".equals(mail)) {
			Toast.makeText(MailRegisterActivity.this, "请输入邮箱",
					Toast.LENGTH_LONG).show();
			return res;
		}

		String check = "^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$";
		Pattern regex = Pattern.compile(check);
		Matcher matcher = regex.matcher(mail);
		if (!matcher.matches()) {
			Toast.makeText(MailRegisterActivity.this, "邮箱格式不正确",
					Toast.LENGTH_LONG).show();
			return res;
		}
		
		if(!mail.equals(lastSendMail)) {
			Toast.makeText(MailRegisterActivity.this, "邮箱改变，请重新获取验证码",
					Toast.LENGTH_LONG).show();
			return res;
		}

		String code = this.codeAccount.getText().toString();
		if (code == null || "".equals(code)) {
			Toast.makeText(MailRegisterActivity.this, "请输入验证码",
					Toast.LENGTH_LONG).show();
			return res;
		}
		
		// Exact, case-sensitive string comparison against the code stored by SendCodeAction.
		if(!code.equals(yzm)) {
			Toast.makeText(MailRegisterActivity.this, "验证码错误",
					Toast.LENGTH_LONG).show();
			return res;
		}

		String pwd = this.pwdAccount.getText().toString();
		if (pwd == null || "".equals(pwd)) {
			Toast.makeText(MailRegisterActivity.this, "请输入密码",
					Toast.LENGTH_LONG).show();
			return res;
		}

		String name = this.nameAccount.getText().toString();
		if (name == null || "".equals(name)) {
			Toast.makeText(MailRegisterActivity.this, "请输入真实姓名",
					Toast.LENGTH_LONG).show();
			return res;
		}

		if (checkBox.isChecked() == false) {
			Toast.makeText(MailRegisterActivity.this, "请先阅读使用协议",
					Toast.LENGTH_LONG).show();
			return res;
		}
		res = true;
		return res;
	}

	public void sendCode() { // 发送验证码
		String mail = this.mailAccount.getText().toString();

		// The countdown check comes after reading the field but before any validation, so taps
		// during the countdown produce no toast at all.
		if (isCanSend == false) // 正在倒计时直接return
			return;

		if (mail == null || "".equals(mail)) {
			Toast.makeText(MailRegisterActivity.this, "请先输入邮箱",
					Toast.LENGTH_LONG).show();
			return;
		}

		String check = "^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$";
		Pattern regex = Pattern.compile(check);
		Matcher matcher = regex.matcher(mail);
		if (!matcher.matches()) {
			Toast.makeText(MailRegisterActivity.this, "邮箱格式不正确",
					Toast.LENGTH_LONG).show();
			return;
		}
		if (APPConstants.isNetWork(this)) {
			// The flag and lastSendMail are set on the main thread before either thread starts, so
			// a quick second tap is already blocked. The countdown runs whether or not the send
			// succeeds.
			isCanSend = false;
			lastSendMail = mail;
			new Thread(new SendCodeAction()).start();
			new Thread(new TimeOut()).start();
		} else {
			Toast.makeText(MailRegisterActivity.this, "网络连接异常",
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * res is decremented before the check, so the label shows 59 down to 0, one step per second,
	 * and the loop exits at -1. Each posted runnable reads res when it runs, not when it was
	 * posted.
	 */
	class TimeOut implements Runnable { // 倒计时
		public void run() {
			while (true) {
				res--;
				if (res < 0)
					break;
				mHandler.post(new Runnable() {
					public void run() {
						sendCodeBtn.setText("发送（" + res + ")");
					}
				});
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// Order matters: sending is unblocked, the label reset is posted, then res returns to
			// 60 for the next countdown.
			isCanSend = true;
			mHandler.post(new Runnable() {
				public void run() {
					sendCodeBtn.setText("发送");
				}
			});
			res = 60;
		}
	}

	/**
	 * Posts to the getAllOrg URL asking for gzip and decodes the body with UnGzip. The XML is
	 * parsed by GetAllOrgFromXML into a map, and a "code" of "0000" stores the organization list.
	 * Any other code uses the server's message or a fallback, and a missing code uses the
	 * fallback.
	 */
	class GetAllOrgAction implements Runnable { // 获取所有机构列表
		public void run() {
			msg = null;

			mHandler.post(new Runnable() {
				public void run() {
					wd.show(MailRegisterActivity.this, false, false);
				}
			});

			String url;
			try {
				HttpClient httpClient = HttpClientUtil
						.getSafeHttpClient(MailRegisterActivity.this);
				url = APPConstants.SERVER_PROTOCOL + APPConstants.SERVER_IP
						+ ":" + APPConstants.SERVER_PORT
						+ APPConstants.SERVER_NAME + APPUrl.getAllOrg;
				BNLog.e("获取所有围列表URL", url);
				HttpPost request = new HttpPost(url);
				request.addHeader("Accept-Encoding", "gzip, deflate");
				HttpResponse response = httpClient.execute(request);
				int i = response.getStatusLine().getStatusCode();

				if (i != 200) {
					msg = "服务器繁忙，请稍后重试";
				} else {
					InputStream in = response.getEntity().getContent();
					String rpstr = UnGzip.getInpustreamAsString(in);
					BNLog.e("查询围的返回", rpstr);
					GetAllOrgFromXML xml = new GetAllOrgFromXML();
					HashMap<String, Object> map = xml.getAllList(rpstr);

					if (map.containsKey("code")) {
						String returnCode = (String) map.get("code");
						if ("0000".equals(returnCode)) {
							if (map.containsKey("allOrg")) {
								// Stored in the shared APPConstants field, so later showOrg calls
								// skip the request entirely.
								APPConstants.allOrgList = (LinkedList<Oragnization>) map
										.get("allOrg");
								// An empty or null list leaves the popup's list without an
								// adapter, and since msg stays null no toast follows.
								if (APPConstants.allOrgList != null && APPConstants.allOrgList.size() > 0) {
									mHandler.post(new Runnable() {

										public void run() {
											lw.setAdapter(new ShowAllOrgAdapter(APPConstants.allOrgList));
										}
									});
								}
							}
						} else {
							if (map.get("message") != null
									&& !"".equals(map.get("message")))
								msg = (String) map.get("message");
							else
								msg = "服务器繁忙，请稍后重试";
						}
					} else {
						msg = "服务器繁忙，请稍后重试";
					}
				}
			} catch (SocketException e) {
				msg = "服务器繁忙，请稍后重试";
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				msg = "版本检查通信协议错误";
				e.printStackTrace();
			} catch (SocketTimeoutException e) {
				msg = "服务器连接超时";
				e.printStackTrace();
			} catch (BusinessRuntimeException e) {
				// BusinessRuntimeException's own message is shown to the user as is.
				msg = e.getMessage();
				e.printStackTrace();
			} catch (Exception e) {
				msg = "服务器繁忙，请稍后重试";
				e.printStackTrace();
			} finally {
				// Runs on both success and failure, so the wait dialog always closes; the toast is
				// posted only when some branch set msg.
				mHandler.post(new Runnable() {
					public void run() {
						wd.closeDialog();
					}
				});
				if (msg != null && !"".equals(msg)) {
					mHandler.post(new Runnable() {
						public void run() {
							Toast.makeText(MailRegisterActivity.this, msg,
									Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		} // run
	}

	/**
	 * Inflates a new row on every getView call and ignores convertView; getItemId is simply the
	 * position.
	 */
	class ShowAllOrgAdapter extends BaseAdapter {
		private LinkedList<Oragnization> list;

		public ShowAllOrgAdapter(LinkedList<Oragnization> list) {
			this.list = list;
		}

		public int getCount() {
			return list.size();
		}

		public Object getItem(int position) {
			return list.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View view = LayoutInflater.from(MailRegisterActivity.this).inflate(
					R.layout.login_check_w_item, null);
			TextView tv = (TextView) view.findViewById(R.id.show_ont_w_name);
			Oragnization VO = (Oragnization) list.get(position);
			tv.setText(VO.getName());
			return view;
		}
	}

	/**
	 * Reads the form fields on the worker thread. Username, password and real name are
	 * URL-encoded, while org_id and device_id are appended as they are.
	 */
	class MailRegUserAction implements Runnable {

		public void run() {
			msg = null;

			mHandler.post(new Runnable() {
				public void run() {
					wd.show(MailRegisterActivity.this, false, false);
				}
			});

			String url;
			try {
				String username = mailAccount.getText().toString();
				String password = pwdAccount.getText().toString();
				String realName = nameAccount.getText().toString();

				HttpClient httpClient = HttpClientUtil
						.getSafeHttpClient(MailRegisterActivity.this);
				// 参数需编码，否则密码中的 & # 空格等字符会破坏请求
				url = APPConstants.SERVER_PROTOCOL + APPConstants.SERVER_IP
						+ ":" + APPConstants.SERVER_PORT
						+ APPConstants.SERVER_NAME + APPUrl.regUrl + "?username="
						+ URLEncoder.encode(username, "UTF-8") + "&org_id=" + checkId + "&password="
						+ URLEncoder.encode(password, "UTF-8") + "&device_id=" + DEVICE_ID
						+ "&realname=" + URLEncoder.encode(realName, "UTF-8");
				HttpPost request = new HttpPost(url);

				request.addHeader("Accept-Encoding", "gzip, deflate");
				HttpResponse response = httpClient.execute(request);
				int i = response.getStatusLine().getStatusCode();
				// The dialog is closed here right after the response arrives and again in finally;
				// the second close covers the paths where execute throws.
				mHandler.post(new Runnable() {
					public void run() {
						wd.closeDialog();
					}
				});
				BNLog.e("注册返回码", String.valueOf(i));
				if (i != 200) {
					msg = "服务器繁忙，请稍后重试";
				} else {
					InputStream in = response.getEntity().getContent();
					String rpstr = UnGzip.getInpustreamAsString(in);
					BNLog.e("注册返回结果", rpstr);

					RegFromXml xml = new RegFromXml();
					HashMap<String, Object> map = xml.getResult(rpstr);

					if (map.containsKey("code")) {
						String returncode = (String) map.get("code");
						// Reset on each response so a message from an earlier failed attempt is
						// never reused.
						returnMsg = "";
						if (map.containsKey("message")) {
							returnMsg = (String) map.get("message");
						}
						if ("0000".equals(returncode)) {
							// On "0000" a dialog is posted whose button opens the login screen and
							// finishes this one; msg stays null, so no toast follows.
							mHandler.post(new Runnable() {
								public void run() {
									dia.show("恭喜！注册成功", new View.OnClickListener() {
										public void onClick(View v) {
											Intent intent = new Intent();
											intent.setClass(
													MailRegisterActivity.this,
													LoginActivity.class);
											startActivity(intent);
											finish();
										}
									});
								}
							});
						} else {
							if (returnMsg != null && !"".equals(returnMsg))
								msg = returnMsg;
							else
								msg = "服务器繁忙，请稍后重试";
						}

					}
				}
			} catch (SocketException e) {
				msg = "服务器繁忙，请稍后重试";
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				msg = "版本检查通信协议错误";
				e.printStackTrace();
			} catch (SocketTimeoutException e) {
				msg = "服务器连接超时";
				e.printStackTrace();
			} catch (BusinessRuntimeException e) {
				msg = e.getMessage();
				e.printStackTrace();
			} catch (Exception e) {
				msg = "服务器繁忙，请稍后重试";
				e.printStackTrace();
			} finally {
				mHandler.post(new Runnable() {
					public void run() {
						wd.closeDialog();
					}
				});
				if (msg != null && !"".equals(msg)) {
					mHandler.post(new Runnable() {
						public void run() {
							Toast.makeText(MailRegisterActivity.this, msg,
									Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		}
	}

	/**
	 * SendCodeAction keeps its error text here rather than in msg, so a registration or
	 * organization fetch running at the same time and resetting msg does not touch it.
	 */
	private String msg2;

	/**
	 * Posts the address as the username query parameter to regSendCode and parses the reply with
	 * RegFromXml. Both the result text (resMsg) and any exception text (msg2) are shown in a
	 * BNDialog whose button only closes it.
	 */
	class SendCodeAction implements Runnable { // 发送验证码

		public void run() {
			msg2 = null;
			mHandler.post(new Runnable() {
				public void run() {
					wd.show(MailRegisterActivity.this, false, false);
				}
			});
			String url;
			try {
				String username = mailAccount.getText().toString();
				HttpClient httpClient = HttpClientUtil
						.getSafeHttpClient(MailRegisterActivity.this);
				url = APPConstants.SERVER_PROTOCOL + APPConstants.SERVER_IP
						+ ":" + APPConstants.SERVER_PORT
						+ APPConstants.SERVER_NAME + APPUrl.regSendCode + "?username="
						+ username;
				BNLog.e("发送验证码", url);
				HttpPost request = new HttpPost(url);
				request.addHeader("Accept-Encoding", "gzip, deflate");
				HttpResponse response = httpClient.execute(request);
				int i = response.getStatusLine().getStatusCode();
				mHandler.post(new Runnable() {
					public void run() {
						wd.closeDialog();
					}
				});
				BNLog.e("发送返回码", String.valueOf(i));
				if (i != 200) {
					msg2 = "服务器繁忙，请稍后重试";
				} else {
					InputStream in = response.getEntity().getContent();
					String rpstr = UnGzip.getInpustreamAsString(in);
					BNLog.e("发送验证码返回结果", rpstr);

					RegFromXml xml = new RegFromXml();
					HashMap<String, Object> map = xml.getResult(rpstr);

					
					// Defaults to "" so a response without a code key falls into the failure
					// branch instead of being treated as success.
					String returnCode="";
				
					if (map.containsKey("code")) {
						returnCode = (String) map.get("code");
					}
					if ("0000".equals(returnCode)) {
						if(map.containsKey("yzm")) {
							// yzm changes only when the success response carries it; otherwise the
							// previous value stays for checkDate.
							yzm = (String) map.get("yzm");
						}
						resMsg = "发送成功，请注意查收";
					} else {
						if (map.containsKey("message")) {
								
							resMsg = (String) map.get("message");
						}
						else {
							resMsg = "发送验证码失败";
						}
					}
					if(resMsg!=null && !"".equals(resMsg)) {
						mHandler.post(new Runnable() {
		                    public void run() {
		                    	dia.show(resMsg, new View.OnClickListener() {
			                        public void onClick(View v) {
			                        	dia.close();
			                        }
			                   });
		                    }
						});
					}

				}
			} catch (SocketException e) {
				msg2 = "服务器繁忙，请稍后重试";
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				msg2 = "版本检查通信协议错误";
				e.printStackTrace();
			} catch (SocketTimeoutException e) {
				msg2 = "服务器连接超时";
				e.printStackTrace();
			} catch (BusinessRuntimeException e) {
				msg2 = e.getMessage();
				e.printStackTrace();
			} catch (Exception e) {
				msg2 = "服务器繁忙，请稍后重试";
				e.printStackTrace();
			} finally {
				mHandler.post(new Runnable() {
					public void run() {
						wd.closeDialog();
					}
				});
				if (msg2 != null && !"".equals(msg2)) {
					mHandler.post(new Runnable() {
						public void run() {
							dia.show(msg2, new View.OnClickListener() {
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

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Each field swaps between its focused drawable (the _org variant) and its normal one,
		// matched by view id; views not listed keep their background.
		if (v.getId() == R.id.e_mail) {
			if (hasFocus) {
				mailAccount.setBackgroundDrawable(this.getResources()
						.getDrawable(R.drawable.user_name_org));
			} else {
				mailAccount.setBackgroundDrawable(this.getResources()
						.getDrawable(R.drawable.user_name));
			}
		} else if (v.getId() == R.id.reg_input_code) {
			if (hasFocus) {
				codeAccount.setBackgroundDrawable(this.getResources()
						.getDrawable(R.drawable.sryz_org));
			} else {
				codeAccount.setBackgroundDrawable(this.getResources()
						.getDrawable(R.drawable.sryz));
			}
		} else if (v.getId() == R.id.reg_pwd) {
			if (hasFocus) {
				pwdAccount.setBackgroundDrawable(this.getResources()
						.getDrawable(R.drawable.passwrod_org));
			} else {
				pwdAccount.setBackgroundDrawable(this.getResources()
						.getDrawable(R.drawable.password));
			}
		} else if (v.getId() == R.id.reg_name) {
			if (hasFocus) {
				nameAccount.setBackgroundDrawable(this.getResources()
						.getDrawable(R.drawable.name_org));
			} else {
				nameAccount.setBackgroundDrawable(this.getResources()
						.getDrawable(R.drawable.name));
			}
		} else if (v.getId() == R.id.mail_reg_org_id) {
			if (hasFocus) {
				orgAccount.setBackgroundDrawable(this.getResources()
						.getDrawable(R.drawable.reg_change_w_org));
			} else {
				orgAccount.setBackgroundDrawable(this.getResources()
						.getDrawable(R.drawable.reg_change_w));
			}
		}
	}
}
