/*
 * Uploads an image file to the server as a multipart POST, and resolves gallery Uris to file
 * paths. upload writes one form part named "file1" holding the file bytes and reads the whole
 * reply as text. It parses the reply with UploadPicService and takes the "photo" value when "code"
 * is "0000"; otherwise it shows a BNDialog through the caller's Handler. getAbsoluteImagePath asks
 * the ContentResolver for the MediaStore DATA column and falls back to the Uri's own path.
 */
package com.bratevex.xmds.android.command;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.View;
import android.view.View.OnClickListener;

import com.bratevex.xmds.android.common.APPConstants;
import com.bratevex.xmds.android.common.APPUrl;
import com.bratevex.xmds.android.service.uploadpic.UploadPicService;
import com.bratevex.xmds.android.vo.LoginUserInfo;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

public class UpLoadPicUtil {
	/**
	 * Reused for the failure notice; built from the same Context in the constructor.
	 */
	private BNDialog dia;
	private Context cxt;
	
	public UpLoadPicUtil(Context c){
		this.cxt = c;
		dia = new BNDialog(c);
	}
	
	/**
	 * 返回上传图片的url
	 * @param path
	 * @param filename
	 * @param mHandler
	 * @return
	 */
	public String upload(String path, String filename,final Handler mHandler) {
		// Returns the photo URL on code "0000", and null when the server reports a failure or the
		// upload fails with an exception. It returns "" when a success reply has no "photo".
		String picSaveurl = "";
		LoginUserInfo.getIntance().getUser_id();
		
		try {
			String end = "\r\n";
			String twoHyphens = "--";
			String boundary = "*****";
			// The endpoint is put together from the APPConstants server parts plus the upload
			// path.
			String urlString = APPConstants.SERVER_PROTOCOL+ APPConstants.SERVER_IP + ":" + APPConstants.SERVER_PORT+  APPConstants.SERVER_NAME  + APPUrl.uploadImgUrl;

			URL url = new URL(urlString);
			HttpURLConnection con = (HttpURLConnection) url.openConnection();

			con.setDoInput(true); // 允许输入
			con.setDoOutput(true); // 允许输出
			con.setUseCaches(false); // 不允许使用缓存
			con.setRequestMethod("POST");
			con.setRequestProperty("Connection", "Keep-Alive");
			con.setRequestProperty("Charset", "UTF-8");
			// The boundary here must match the one written between parts below.
			con.setRequestProperty("Content-Type","multipart/form-data;" + "boundary=" + boundary);

			DataOutputStream ds = new DataOutputStream(con.getOutputStream());
			ds.writeBytes(twoHyphens + boundary + end);
			ds.writeBytes("Content-Disposition: form-data; name=\"file1\";" + "filename=\"" + filename + "\"" + end);
			// Part layout: boundary line, disposition header with the file name, then a blank line
			// before the raw bytes.
			ds.writeBytes(end);

			FileInputStream fStream = new FileInputStream(new File(path));
			int bufferSize = 1024;
			byte[] buffer = new byte[bufferSize];

			int length = -1;

			// Copies the file in 1024-byte chunks straight into the request body.
			while ((length = fStream.read(buffer)) != -1) {
				ds.write(buffer, 0, length);
			}
			ds.writeBytes(end);
			// A trailing "--" after the boundary marks the end of the multipart body.
			ds.writeBytes(twoHyphens + boundary + twoHyphens + end);

			fStream.close();

			// Reading the response sends the request; an HTTP error status makes this throw, and
			// the catch turns that into null.
			InputStream is = con.getInputStream();
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			String line = null;
			StringBuffer b = new StringBuffer();

			while((line = br.readLine()) != null){
				b.append(line);
			}
			BNLog.e("上传返回", b.toString() + "");
			
			HashMap<String, Object> resMap = new UploadPicService().getResult(b.toString());
			String resCode = "";
			if(resMap.containsKey("code")){
				resCode = (String) resMap.get("code");
			}
			// resCode stays "" when the reply has no "code", so that case is also treated as a
			// failure.
			if(resCode.equals("0000")){
				if(resMap.containsKey("photo")){
					picSaveurl = (String) resMap.get("photo");
				}
			}else{
				//提示上传失败
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						dia.show("动态发送失败", new OnClickListener() {
							@Override
							public void onClick(View v) {
								dia.close();
							}
						});
					}
				});
				return null;
			}
			
			ds.close();
		} catch (Exception e) {
			e.printStackTrace();
			// Any exception, including a missing file or a network error, makes the result null.
			picSaveurl = null;
		}
		return picSaveurl;
	}
	/**
	 * 获取图片文件的绝对路径
	 * @param uri
	 * @return
	 */
	public String getAbsoluteImagePath(Uri uri) {
		String[] proj = { MediaStore.Images.Media.DATA };
		ContentResolver cr = cxt.getContentResolver();
		Cursor cursor = cr.query(uri, proj, null, null, null);
		String picPath = "";
		// A null cursor, for example for a Uri the resolver cannot query, falls back to the Uri's
		// own path.
		if (cursor != null) {
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			picPath = cursor.getString(column_index);
		} else {
			picPath = uri.getPath();
		}
		return picPath;
	}
	
}
