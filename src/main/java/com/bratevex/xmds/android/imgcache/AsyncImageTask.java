/*
 * Loads drawables from URLs. When a soft-referenced copy is still held, it is returned at once;
 * otherwise a new thread downloads the image and loadImage returns null. The result then reaches
 * ImageCallback on the thread that created the Handler. The cache map is shared between the
 * calling thread and the worker threads, so it is synchronized.
 */
package com.bratevex.xmds.android.imgcache;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class AsyncImageTask {
	
	private Map<String,SoftReference<Drawable>> imageMap = Collections.synchronizedMap(new HashMap<String,SoftReference<Drawable>>());
	
	public Drawable loadImage(final int id,final String imageUrl,final ImageCallback callback){
		if(imageMap.containsKey(imageUrl)){
			SoftReference<Drawable> softReference = imageMap.get(imageUrl);
			Drawable drawable = softReference.get();
			if(drawable != null){
				return drawable;
			}
		}
		
		// The Handler binds to the calling thread's Looper, so loadImage must be called from a
		// thread that has one, such as the main thread. The callback gets null when the download
		// failed.
		final Handler handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				callback.imageLoaded((Drawable)msg.obj,id);
			}
		};
		
		new Thread(){
			@Override
			public void run() {
				Drawable drawable = loadImageByUrl(imageUrl);
				// A failed download stores a reference to null, so the next call for that URL
				// finds no drawable and downloads it again.
				imageMap.put(imageUrl, new SoftReference<Drawable>(drawable));
				Message message = handler.obtainMessage(0, drawable);
				handler.sendMessage(message);
			}
		}.start();
		
		return null;
	}
	
	/**
	 * Returns null on any failure, including a malformed URL or content that cannot be decoded as
	 * an image.
	 */
	public static Drawable loadImageByUrl(String imageUrl){
		URL url = null;
		InputStream is = null;
		try {
			url = new URL(imageUrl);
			is = (InputStream) url.getContent();
			Drawable d = Drawable.createFromStream(is,"src");
			return d;
		} catch (Exception e) {
			e.printStackTrace();
		} finally{
			if(is != null){
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}
	
	public static interface ImageCallback{
		public void imageLoaded(Drawable Imagedrawable,int id);
	}
}
