/*
 * Shows the current user's profile from the LoginUserInfo singleton and lets the user change sex,
 * avatar and, through SetPersonNameActivity, the getKouhao text. Clicks arrive in onClick. The sex
 * radios start getData on a worker thread, which posts the new sex to the server. The photo row
 * opens a picker whose camera or gallery result goes through onActivityResult to a square crop,
 * then to getPhotoInfo, which uploads the cropped file as multipart data. Both workers share the
 * msg field and the wait and message dialogs, touch views only by posting to mHandler, and write
 * the new value back into LoginUserInfo on a "0000" server code.
 */
package com.bratevex.xmds.android.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.bratevex.im.IMConstant;
import com.bratevex.xmds.android.R;
import com.bratevex.xmds.android.command.BNDialog;
import com.bratevex.xmds.android.command.BNLog;
import com.bratevex.xmds.android.command.BNWaitDialog;
import com.bratevex.xmds.android.command.BratevexActivity;
import com.bratevex.xmds.android.command.SelectPicPopupWindow;
import com.bratevex.xmds.android.common.APPConstants;
import com.bratevex.xmds.android.common.APPUrl;
import com.bratevex.xmds.android.exception.bnexception.BusinessRuntimeException;
import com.bratevex.xmds.android.imgcache.ImageLoaderSD;
import com.bratevex.xmds.android.service.personsetting.PersonSettingService;
import com.bratevex.xmds.android.service.result.personset.PersonSettingResult;
import com.bratevex.xmds.android.utils.HttpClientUtil;
import com.bratevex.xmds.android.utils.UnGzip;
import com.bratevex.xmds.android.vo.LoginUserInfo;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;

public class PersonalSettingActivity extends BratevexActivity{
	/**
	 * Shared singleton, read in initView and updated by both workers after a successful server
	 * reply.
	 */
	private LoginUserInfo loginUserInfo;
	private PersonSettingService per;
	private TextView setusername;
	private TextView setrealname;
	private TextView setpersonname;
	private LinearLayout personflag;
	private SelectPicPopupWindow menuWindow; // 弹出框
	private ImageView imageView;
	/**
	 * Read only in onClick to choose what to pass to SetPersonNameActivity; when null or empty the
	 * getKouhao value is sent instead.
	 */
	private String  updatepersonname;
	private RadioButton radiom;
	private RadioButton radiow;
	private ImageButton personalset_backBtn;
	/**
	 * Sex string chosen by the last radio click; read by getData on the worker thread for the
	 * request and, on success, stored into loginUserInfo.
	 */
	private String sexFlag;
	private BNDialog dialog;
	private BNWaitDialog wd;
	/**
	 * Result text set by the workers and read later inside a posted Runnable, so the dialog shows
	 * whatever value msg holds when the main thread runs it.
	 */
	private  String msg;
	private LinearLayout personPhoto;
	/**
	 * Created in initView on the main thread, so every Runnable posted to it runs on the UI
	 * thread; the workers use it for all view and dialog calls.
	 */
	private Handler mHandler = null;
	private ImageLoaderSD imageLoader;
	
	/**
	 * Request codes for startActivityForResult, dispatched in onActivityResult: gallery pick,
	 * camera capture and crop.
	 */
	private static final int FROM_LOCAL = 0;
	private static final int FROM_CAMERA = 1;
	private static final int FROM_CUT = 2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.personal_setting);
		this.initView();
	}
	/**
	 * Name shown in setusername: the mobile if set, otherwise the mail; when neither is present it
	 * stays empty and the view's text is left untouched.
	 */
	private String show_username = "";
	private void initView(){		
		mHandler = new Handler();
		this.wd=new BNWaitDialog();
		this.dialog = new BNDialog(this);
		this.per=new PersonSettingService();
		setusername=(TextView)findViewById(R.id.setusername);
		setrealname=(TextView)findViewById(R.id.setrealname);
		setpersonname=(TextView)findViewById(R.id.setpersonname);
		personalset_backBtn=(ImageButton)findViewById(R.id.personalset_back);
		personalset_backBtn.setOnClickListener(this);
		radiom=(RadioButton)findViewById(R.id.radiom);
		radiom.setOnClickListener(this);
		radiow=(RadioButton)findViewById(R.id.radiow);
		radiow.setOnClickListener(this);
		personPhoto=(LinearLayout) findViewById(R.id.personPhoto);
		personPhoto.setOnClickListener(this);
		personflag=(LinearLayout)findViewById(R.id.personflag);
		personflag.setOnClickListener(this);
		imageView=(ImageView)findViewById(R.id.showimg);
		imageLoader=new ImageLoaderSD(this);
		loginUserInfo = LoginUserInfo.getIntance();
		if(loginUserInfo.getMobile()!=null&&!"".equals(loginUserInfo.getMobile())){
			show_username = loginUserInfo.getMobile()==null?"":loginUserInfo.getMobile();	
		}
		// Mail is used only when no mobile was found, so a user with both shows the mobile;
		// appending to the still-empty show_username just yields the mail.
		if("".equals(show_username)&&loginUserInfo.getMail()!=null&&!"".equals(loginUserInfo.getMail())){
			show_username = show_username + (loginUserInfo.getMail()==null?"":loginUserInfo.getMail());	
		}
		if(!"".equals(show_username)){			
			// Each text update is posted, not applied directly, and fills a field only when its
			// source value is non-empty, so layout defaults remain otherwise.
			mHandler.post(new Runnable() {				
				@Override
				public void run() {
					setusername.setText(show_username);					
				}
			});
		}
		if(loginUserInfo.getRealname()!=null&&!"".equals(loginUserInfo.getRealname())){
			mHandler.post(new Runnable() {				
				@Override
				public void run() {
					setrealname.setText(loginUserInfo.getRealname());					
				}
			});
		}
		
		if(loginUserInfo.getKouhao()!=null&&!"".equals(loginUserInfo.getKouhao())){
			mHandler.post(new Runnable() {				
				@Override
				public void run() {
					setpersonname.setText(loginUserInfo.getKouhao());					
				}
			});
		}		
		if(loginUserInfo.getSex() !=null&&!"".equals(loginUserInfo.getSex())){
			// button_02 marks the selected sex and button_01 the other; a value other than these
			// two leaves both radios as laid out.
			if(loginUserInfo.getSex().equals("男")){
				mHandler.post(new Runnable() {					
					@Override
					public void run() {
						radiom.setButtonDrawable(R.drawable.button_02);
	 					radiow.setButtonDrawable(R.drawable.button_01);						
					}
				});				
			}else if(loginUserInfo.getSex().equals("女")){
				mHandler.post(new Runnable() {					
					@Override
					public void run() {
						radiom.setButtonDrawable(R.drawable.button_01);
	 					radiow.setButtonDrawable(R.drawable.button_02);						
					}
				});				 				
			}			
		}		
		if(loginUserInfo.getPhoto()!=null&&!"".equals(loginUserInfo.getPhoto())){
			String url = loginUserInfo.getPhoto();
			if(!url.startsWith("http://")&&!url.startsWith("www.")&&!url.startsWith("ftp://")){
				if(url.charAt(0)=='/'){
					url = url.substring(1);
				}
				url = IMConstant.IM_FILE_HTTP_PATH_PREFIX+url;
			}
			imageLoader.loadImage(url, imageView, false, true);
		}
	}	
	@Override
	public void onClick(View v) {
		
		// The radio drawables switch at once and the request runs on a new thread; loginUserInfo
		// changes only after the server replies "0000".
		if(v.getId()==R.id.radiom){
			this.sexFlag = "男";
			radiom.setButtonDrawable(R.drawable.button_02);
			radiow.setButtonDrawable(R.drawable.button_01);
			new Thread(new getData()).start();
		}else if(v.getId()==R.id.radiow){
			this.sexFlag = "女";			
			radiom.setButtonDrawable(R.drawable.button_01);
			radiow.setButtonDrawable(R.drawable.button_02);
			new Thread(new getData()).start();
		}else if(v.getId()==R.id.personPhoto){
			        // 实例化SelectPicPopupWindow
					menuWindow = new SelectPicPopupWindow(this, itemsOnClick);
					// 显示窗口 
					menuWindow.showAtLocation((View) this.findViewById(R.id.showinfo),
							Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL, 0, 0);
				
		}else if(v.getId()==R.id.personflag){
			// Opens SetPersonNameActivity with request code 200, passing the real name, the
			// getKouhao text (or updatepersonname when set), the user id and the org id.
			Intent intent=new Intent();
			intent.setClass(PersonalSettingActivity.this, SetPersonNameActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("username", loginUserInfo.getRealname());			
			if(updatepersonname==null ||"".equals(updatepersonname)){
				bundle.putString("personnameinfo", loginUserInfo.getKouhao());
			}else{				
				bundle.putString("personnameinfo", updatepersonname);
			}
			bundle.putString("userid", loginUserInfo.getUser_id());
			bundle.putString("orgid", loginUserInfo.getOrg_id());
			intent.putExtras(bundle);
			startActivityForResult(intent, 200);
		}else if(v.getId() == R.id.personalset_back){
			finish();
		}
	}
	/**
	 * Runs on a fresh thread per radio click: shows the wait dialog, posts the sex change, then
	 * closes the wait dialog and shows msg.
	 */
	class getData implements Runnable{

		@Override
		public void run() {
			mHandler.post(new Runnable() {				
				@Override
				public void run() {
					wd.show(PersonalSettingActivity.this, "正在提交数据", false, false);					
				}
			});
			try {
				HttpClient client = HttpClientUtil.getSafeHttpClient(PersonalSettingActivity.this);
				StringBuffer url = new StringBuffer(""); //User-Server定义的设置性别
				String _url = APPUrl.updUserInfo;
				// URL is protocol + IP + ":" + port + server name + the updUserInfo path, with
				// org_id, user_id and sex as query parameters.
				url.append(APPConstants.SERVER_PROTOCOL).
				append(APPConstants.SERVER_IP).append(":").
				append(APPConstants.SERVER_PORT).append(APPConstants.SERVER_NAME);
				url.append(_url).append("?org_id=").append(loginUserInfo.getOrg_id());
				url.append("&user_id=").append(loginUserInfo.getUser_id());
				url.append("&sex=").append(sexFlag);
				HttpPost request = new HttpPost(url.toString());
				// Asks for gzip, which is why the body is read through UnGzip before parsing.
				request.addHeader("Accept-Encoding", "gzip, deflate");
				HttpResponse response = client.execute(request);		
				if (response.getStatusLine().getStatusCode() == 200) {									
						String responseText = UnGzip.getInpustreamAsString(response.getEntity().getContent());
						PersonSettingResult persetResult = per.myPerSetUser(responseText);	
						// Server code "0000" means success, and only then is the new sex stored.
						// Otherwise the server's message is shown, falling back to a fixed failure
						// text when it is null or empty; a non-200 status gets the same fallback.
						if ("0000".equals(persetResult.getCode())) {										
							loginUserInfo.setSex(sexFlag);
							msg = "修改成功！";
						} else {
							if(persetResult.getMessage()!=null&&!"".equals(persetResult.getMessage())){
								msg = persetResult.getMessage();	
							}else{
								msg = "修改性别失败";	
							}
						}				
				} else {
					msg = "修改性别失败";
				}
			}catch(SocketException ex) {
				// SocketTimeoutException is not a SocketException subclass, so each of these
				// catches reaches its own message; anything else falls to the generic busy text.
				msg = "服务器繁忙，请稍后重试";
				ex.printStackTrace();
			}catch(ClientProtocolException e1){
				msg = "通信协议错误";
				e1.printStackTrace();
			}catch(SocketTimeoutException e2){
				msg = "服务器连接超时";
				e2.printStackTrace();
			}catch(BusinessRuntimeException e3){
				// The exception's own message is shown; if it is null, the check below skips the
				// dialog.
				msg = e3.getMessage();
				e3.printStackTrace();
			}catch (Exception e) {
				msg = "服务器繁忙，请稍后重试";
				e.printStackTrace();
				
			}finally{
				// Both posts go to the same Handler queue, so the wait dialog closes before the
				// message dialog opens.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						wd.closeDialog();
					}
				});
				
			    if(msg!=null&&!"".equals(msg)){
			    	mHandler.post(new Runnable() {				
						@Override
						public void run() {
							dialog.show(msg, new View.OnClickListener() {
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
	 * 获得图片文件
	 * @return
	 */
	private File getFile() {
    	// The external storage root is the folder. The fixed name test.jpg means camera output,
    	// crop output and the uploaded file share one path, and each new photo overwrites the
    	// last.
    	File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"");
    	//如果不存在这个目录，就要创建它
    	if(!dir.exists()) dir.mkdir();
    	File oldfile = new File(dir,"/test.jpg");//得到这个文件
    	return oldfile;
	}
	/**
	 * 显示的照片剪切成正方形的代码
	 */
	private void cutImage(Uri uri) {
			// Launches the system crop action on uri with a 1:1 aspect and 180x180 output written
			// to getFile(); the FROM_CUT result is then read from that file, not from returned
			// data.
			Intent intent = new Intent("com.android.camera.action.CROP");  
			intent.setDataAndType(uri, "image/*"); 
			intent.putExtra("output",Uri.fromFile(getFile()));
			intent.putExtra("crop", "true");
			intent.putExtra("return-data", true);

			intent.putExtra("aspectX", 1); // outputX outputY 是剪裁图片的宽高     
		    intent.putExtra("aspectY", 1); 
			intent.putExtra("outputX", 180);
			intent.putExtra("outputY", 180);
			intent.putExtra("return-data", true);
			startActivityForResult(intent, FROM_CUT);	
	}


/**
 * 选择拍照的方式还是本地会图片，显示在imageview上
 */
private View.OnClickListener itemsOnClick = new View.OnClickListener() {
		// Dismisses the popup first. It then sends either a camera intent that writes its picture
		// to getFile() (FROM_CAMERA) or a gallery pick over external images (FROM_LOCAL); other
		// ids only close the popup.
		public void onClick(View v) {
			menuWindow.dismiss();
			switch (v.getId()) {
				//照相
				case R.id.btn_take_photo:
					Intent intent1=new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					intent1.putExtra(MediaStore.EXTRA_OUTPUT,Uri.fromFile(getFile()));
					startActivityForResult(intent1, FROM_CAMERA);
				break;
				case R.id.btn_pick_photo:
					Intent intent = new Intent(Intent.ACTION_PICK, null);
					intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
					startActivityForResult(intent, FROM_LOCAL);
					break;
				default:
					break;
			}
		}
	};

@Override
public void onActivityResult(int requestCode, int resultCode, Intent data) {
	super.onActivityResult(requestCode, resultCode, data);
	// Each step feeds the next: a picked image's URI or the camera file goes to cutImage, and a
	// finished crop is shown and uploaded.
	switch(requestCode){


		case FROM_LOCAL:
			// The gallery case tests for returned data instead of resultCode and crops the URI it
			// carries.
			if (null != data && !"".equals(data)){
				cutImage(data.getData());
			}
			break;

		case FROM_CAMERA:
			if(resultCode == RESULT_OK){
				cutImage(Uri.fromFile(getFile()));
			}
			break;

		case FROM_CUT:
			if(resultCode == RESULT_OK){
				// The cropped image is read back from getFile(); if it cannot be decoded the
				// preview is left as is, but the upload thread still starts.
				Uri uri = Uri.fromFile(getFile());
				Bitmap bitmap;
				bitmap = decodeUriAsBitmap(uri);//解析图片
				if(bitmap!=null){
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							imageView.setImageBitmap(bitmap);
						}
					});
				}
				new Thread(new getPhotoInfo()).start();//上传数据
			}break;
		}		
}

/**
 * 如果要发送照片，就要把得到的Uri转换成bitmap格式的  
 */
 	private Bitmap decodeUriAsBitmap(Uri uri) {
 		// Returns null when the URI cannot be opened; BitmapFactory.decodeStream also yields null
 		// for data it cannot decode.
 		Bitmap bitmap = null;
 		try {
 			bitmap = BitmapFactory.decodeStream(getContentResolver().openInputStream(uri));
 		} catch (FileNotFoundException e) {
 			e.printStackTrace();
 			return null;
 		}
 		return bitmap;
 	}
	/**
	 * Uploads getFile() as a single multipart/form-data part named file1 and stores the photo path
	 * the server returns.
	 */
	class getPhotoInfo implements Runnable {

		@Override
		public void run() {
			mHandler.post(new Runnable() {				
				@Override
				public void run() {
					wd.show(PersonalSettingActivity.this, "正在提交数据", false, false);					
				}
			});	
			try {
				// Cleared first so a message left over from an earlier getData or getPhotoInfo run
				// is not shown again.
				msg = null;
				String end = "\r\n";
				String twoHyphens = "--";
				// With boundary "*****", the body is "--*****\r\n", the Content-Disposition line,
				// a blank line, the file bytes, then "\r\n--*****--\r\n"; the boundary must match
				// the one in the Content-Type header.
				String boundary = "*****";
				String urlServer = APPConstants.SERVER_PROTOCOL+APPConstants.SERVER_IP+":"+APPConstants.SERVER_PORT+APPConstants.SERVER_NAME+APPUrl.uploadTx+"?user_id="+loginUserInfo.getUser_id();
				String urlString = urlServer;
				URL url = new URL(urlString);
				HttpURLConnection httpUrlConnection = (HttpURLConnection) url.openConnection();
				httpUrlConnection.setDoInput(true);
				httpUrlConnection.setDoOutput(true);
				httpUrlConnection.setUseCaches(false); 
				httpUrlConnection.setRequestMethod("POST");
				httpUrlConnection.setRequestProperty("Connection", "Keep-Alive"); 
				httpUrlConnection.setRequestProperty("Charset", "UTF-8"); // 设置编码
				httpUrlConnection.setRequestProperty("Content-Type","multipart/form-data;boundary=" + boundary);
				DataOutputStream ds = new DataOutputStream(httpUrlConnection.getOutputStream());
				ds.writeBytes(twoHyphens + boundary + end);
				ds.writeBytes("Content-Disposition: form-data; "+ "name=\"file1\";filename=\"" + PersonalSettingActivity.this.getFile().getName() + "\"" + end);
				ds.writeBytes(end);
				FileInputStream fStream = new FileInputStream(PersonalSettingActivity.this.getFile());
				/* 设置每次最多写1KB的数据 */  
				int bufferSize = 1024;  
				/* 建立一个新的缓存数组 */  
				byte[] buffer = new byte[bufferSize];  
				/* 从输入流中把字节数读取到缓冲区里面 */  
				int length = -1;  
				// Copies the file in chunks of up to 1024 bytes; read returns -1 at end of file,
				// and only the count actually read is written.
				while((length = fStream.read(buffer)) != -1)  
				{  
				    /* 把读取到的字节数据写入到DataOutputStream的缓冲区中 */  
				    ds.write(buffer, 0, length);  
				}  
				ds.writeBytes(end);
				ds.writeBytes(twoHyphens + boundary + twoHyphens + end);
				fStream.close();
				/* 获取流 */  
	        	InputStream inputStream = httpUrlConnection.getInputStream();
	        	
	        	BufferedReader is = new BufferedReader(new InputStreamReader(inputStream));
	            String inputLine = null;
	            StringBuffer sb = new StringBuffer();
	            
	            // Response lines are joined without separators before being parsed by
	            // myPerSetUser.
	            while ((inputLine = is.readLine()) != null)
	            {
	               sb.append(inputLine);
	            }
	            
	            PersonSettingResult persetResult = per.myPerSetUser(sb.toString());	
				// A successful upload leaves msg cleared, so no dialog is shown on this
				// path.
				if ("0000".equals(persetResult.getCode())) {
					String res  = persetResult.getPhoto();
					BNLog.e("上传后返回的用户头像", res);
					// Same relative-path rule as in initView: one leading slash is dropped and
					// IM_FILE_HTTP_PATH_PREFIX is prepended, so the stored photo is a full URL.
					if(!res.startsWith("http://")&&!res.startsWith("www.")&&!res.startsWith("ftp://")){
						if(res.charAt(0)=='/'){
							res = res.substring(1);
						}
						res = IMConstant.IM_FILE_HTTP_PATH_PREFIX+res;
					}
					BNLog.e("保存到本地的用户头像", res);
					loginUserInfo.setPhoto(res);
				}else{
					if(persetResult.getMessage()!=null&&!"".equals(persetResult.getMessage())){
						msg = persetResult.getMessage();	
					}else{
						msg = "修改头像失败";	
					}
				}
	            ds.close();   
				} catch (SocketException ex) {
					msg = "服务器繁忙，请稍后重试";
					ex.printStackTrace();
				} catch (ClientProtocolException e1) {
					msg = "通信协议错误";
					e1.printStackTrace();
				} catch (SocketTimeoutException e2) {
					msg = "服务器连接超时";
					e2.printStackTrace();
				}catch (Exception e3) {
					msg = "服务器繁忙，请稍后重试";
					e3.printStackTrace();
				} finally {	
					mHandler.post(new Runnable() {						
						@Override
						public void run() {
							wd.closeDialog();
						}
					});	
					// The empty branch means no dialog when msg is null or empty; the wait-dialog
					// close above is queued first, so it runs before any message dialog.
					if(msg==null||"".equals(msg)){}else{
					    	mHandler.post(new Runnable() {				
								@Override
								public void run() {
									dialog.show(msg, new View.OnClickListener() {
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
