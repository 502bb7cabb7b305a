/*
 * Pushes text into TextViews registered by id. DisplayTextView registers a view, and a Message
 * sent to the static REFRESH_Handler with what REFRESH_LOADING and obj a String[]{id, text}
 * reaches updateView. updateView queues the work on a single background thread, which posts it
 * back to the UI thread through the view's Activity. There the view is shown with the text, or,
 * for null or empty text, cleared, hidden and removed from the map.
 */
package com.bratevex.xmds.android.command;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TextViewLoading {
	public static int REFRESH_LOADING = 2015001;
	/**
	 * Each new instance replaces this static handler, so messages reach only the most recently
	 * built instance.
	 */
	public static Handler REFRESH_Handler;

	private Map<String, TextView> textViews = new HashMap<String, TextView>();
	/**
	 * One worker thread, so updates run in the order they were queued.
	 */
	private ExecutorService executorService;

	public TextViewLoading(Context context) {
		executorService = Executors.newSingleThreadExecutor();

		// Created with no Looper argument, so it binds to the constructing thread, which must have
		// one.
		REFRESH_Handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if(msg.what == REFRESH_LOADING){
					String[] message = (String[]) msg.obj;
					if(message != null){
						updateView(message);
					}
				}
			}
		};
	}

	/**
	 * message[0] is the id and message[1] the text; arrays shorter than 2 and ids that are not
	 * registered are ignored.
	 */
	public void updateView(String[] message) {
		if (message == null || message.length <= 1)
			return;
		String msg = message[1];
		String id = message[0];
		
		
		if(id == null || "".equals(id)){
			return;
		}
		
		TextView textView = textViews.get(id);
		if(textView == null){
			return;
		}
		
		TextToLoad textToLoad = new TextToLoad(id, textView,msg);
		executorService.execute(new TextLocalLoader(textToLoad));
	}

	public void DisplayTextView(String id, TextView textView) {
		if (id == null || "".equals(id))
			return;
		if (textView == null)
			return;
		// The first view registered for an id is kept; a later view with the same id is dropped
		// until the first is removed.
		if(!textViews.containsKey(id)){
			textViews.put(id, textView);
			BNLog.e("存放到map中的", textViews.containsKey(id)+"");
		}
		return;
	}

	// Task for the queue
	private class TextToLoad {

		public String id;
		public String content;
		public TextView textView;

		public TextToLoad(String id, TextView textView,String msg) {
			this.id = id;
			this.textView = textView;
			this.content = msg;
		}
	}

	// Used to display textView in the UI thread
	class BitmapDisplayer implements Runnable {
		TextToLoad photoToLoad;

		public BitmapDisplayer(TextToLoad p) {
			photoToLoad = p;
		}

		public void run() {
			if (photoToLoad.content != null && !"".equals(photoToLoad.content)) {
				photoToLoad.textView.setVisibility(View.VISIBLE);
				photoToLoad.textView.setText(photoToLoad.content);
			} else {
				photoToLoad.textView.setText("");
				photoToLoad.textView.setVisibility(View.GONE);
				// Unregistering means later updates for this id are ignored until DisplayTextView
				// is called again.
				textViews.remove(photoToLoad.id);
			}
		}
	}

	// Task for the queue
	class TextLocalLoader implements Runnable {
		TextToLoad photoToLoad;

		TextLocalLoader(TextToLoad photoToLoad) {
			this.photoToLoad = photoToLoad;
		}

		public void run() {
			BitmapDisplayer bd = new BitmapDisplayer(photoToLoad);
			// The view's Context must be an Activity; otherwise this cast throws on the worker
			// thread.
			Activity activity = (Activity) photoToLoad.textView.getContext();
			activity.runOnUiThread(bd);
		}
	}
}
