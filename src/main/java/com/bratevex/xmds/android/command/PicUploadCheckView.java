/*
 * Shows a full-screen translucent popup, inflated from R.layout.photoselect, with take-photo,
 * pick-photo and cancel buttons. showWindow stores the output file path and shows the popup at the
 * bottom of the given view. Each button dismisses the popup. The photo buttons then start the
 * camera or the gallery picker with startActivityForResult, using request codes 20146 and 20145.
 * The Context must be an Activity that handles those codes, and showWindow must set the path
 * before a photo is taken.
 */
package com.bratevex.xmds.android.command;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.PopupWindow;

import com.bratevex.xmds.android.R;

import java.io.File;

/**
 * 图片上传选择界面
 */
public class PicUploadCheckView implements OnClickListener{
	private Context cxt;
	private PopupWindow ppw;
	private Button pzBtn;
	private Button checkPicBtn;
	private Button cancleBtn;
	
	/**
	 * Set only by showWindow; the camera writes its picture to this file.
	 */
	private String PHOTO_PATH;
	
	public PicUploadCheckView(Context c){
		cxt = c;
		init();
	}
	
	public void init(){
		View convertView = LayoutInflater.from(cxt).inflate(R.layout.photoselect, null);
		pzBtn = (Button) convertView.findViewById(R.id.btn_take_photo);
		pzBtn.setOnClickListener(this);
		checkPicBtn = (Button) convertView.findViewById(R.id.btn_pick_photo);
		checkPicBtn.setOnClickListener(this);
		cancleBtn = (Button) convertView.findViewById(R.id.btn_cancel);
		cancleBtn.setOnClickListener(this);
		
		ppw = new PopupWindow(cxt);
		ppw.setContentView(convertView);
		ppw.setWidth(LayoutParams.FILL_PARENT);
		ppw.setHeight(LayoutParams.FILL_PARENT);
		ppw.setFocusable(true);
		// ARGB value with alpha 0xb0, a translucent black backdrop behind the buttons.
		ColorDrawable dw = new ColorDrawable(0xb0000000);
		ppw.setBackgroundDrawable(dw);
	}
	
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.btn_cancel){
			ppw.dismiss();
		}else if(v.getId() == R.id.btn_take_photo){
			ppw.dismiss();
			//拍照
			Intent camera = new Intent("android.media.action.IMAGE_CAPTURE");
			// The camera is told to save the full image at PHOTO_PATH, so the result must be read
			// from that file rather than from the returned Intent.
			camera.putExtra(MediaStore.EXTRA_OUTPUT, Uri
					.fromFile(new File(PHOTO_PATH)));
			((Activity)cxt).startActivityForResult(camera, 20146);
		}else if(v.getId() == R.id.btn_pick_photo){
			ppw.dismiss();
			//选择相片
			Intent picture = new Intent(Intent.ACTION_PICK,
					android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			((Activity)cxt).startActivityForResult(picture, 20145);
		}
	}
	
	/**
	 * The path must be stored before the window is shown, since taking a photo reads it in
	 * onClick.
	 */
	public void showWindow(View v,String Photo_path){
		PHOTO_PATH = Photo_path;
		ppw.showAtLocation(v, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}
	
	public void closeWindow(){
		ppw.dismiss();
	}

}
