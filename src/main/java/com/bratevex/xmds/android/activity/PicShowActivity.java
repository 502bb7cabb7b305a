/*
 * Shows a full-screen Gallery of images whose addresses arrive as one comma-separated string in
 * the "urls" intent extra. onCreate reads the extra and starts LoadPics, which splits the string
 * into list on a background thread and then posts the adapter creation to the UI thread through
 * mHandler. The back key closes the screen.
 */
package com.bratevex.xmds.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Gallery;

import com.bratevex.xmds.android.R;
import com.bratevex.xmds.android.adapter.GalleryShowPicAdapter;
import com.bratevex.xmds.android.command.BNLog;
import com.bratevex.xmds.android.command.BratevexActivity;

import java.util.LinkedList;

/**
 * 显示图片的activity
 * 
 */
public class PicShowActivity extends BratevexActivity{

	private Handler mHandler = new Handler();
	private Gallery gallery;
	private LinkedList<String> list;
	private String allPics; //所有需要显示的图片
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//全屏显示
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.show_pic_activity);
		Intent it = this.getIntent();
		if(it.hasExtra("urls")){
			this.allPics = it.getStringExtra("urls");
		}else{
			// finish() does not stop the rest of onCreate; allPics stays null, so LoadPics returns
			// at once.
			finish();
		}
		BNLog.e("显示的图片的URLS",""+this.allPics);
		this.list = new LinkedList<String>();
		gallery = (Gallery)findViewById(R.id.show_pic_activity_gallery);
		gallery.setVerticalFadingEdgeEnabled(false);  //设置垂直边框的边框渐变，属性是true,表示能渐变，false不行。 
		gallery.setHorizontalFadingEdgeEnabled(false); //设置水平滚动边框渐变，与上面属性对应  
		new Thread(new LoadPics()).start();
	}

	@Override
	public void onClick(View v) {}
	
	/**
	 * 加载图片到Gallery上去
	 */
	class LoadPics implements Runnable{
		@Override
		public void run() {
			if(allPics == null || "".equals(allPics))return;
			// split drops trailing empty entries, so "a,b," gives two URLs, while an empty middle
			// entry as in "a,,b" is kept.
			final String[] urls = PicShowActivity.this.allPics.split(",");
			if(urls == null || urls.length <= 0)return;
			PicShowActivity.this.list.clear();
			for(int i =0;i < urls.length;i ++){
				PicShowActivity.this.list.add(urls[i]);
			}
			PicShowActivity.this.mHandler.post(new Runnable(){
				@Override
				public void run() {
					// The adapter is created only after list is fully filled, and on the UI
					// thread.
					PicShowActivity.this.gallery.setAdapter(new GalleryShowPicAdapter(PicShowActivity.this,PicShowActivity.this.list));
				}
			});
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is always consumed and finishes the activity; other keys keep the default handling.
		boolean isExitSys = false; //按键是否已处理
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.finish();
			isExitSys = true;
		}else{
			isExitSys = super.onKeyDown(keyCode, event);
		}
		return isExitSys;
	}
}
