/*
 * Activity for browsing external storage and choosing one file to send. It starts at the external
 * storage root, lists each non-hidden entry as a FileInfo in a list shared with the adapter, and
 * refreshes that list in place as the user opens folders or goes up. Directories are marked by an
 * empty fileType, which is how a tap decides between opening a folder and selecting a file.
 * Selection state (fileInfo and isSend) is set by item taps or by a SEND_FLAG message to the
 * static RefrushHandler. The send button returns the chosen file's path, size and type to the
 * caller through setResult.
 */
package com.bratevex.xmds.android.command;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bratevex.xmds.android.R;
import com.bratevex.xmds.android.adapter.FileSelectAdapter;

import java.io.File;
import java.text.DecimalFormat;
import java.util.LinkedList;

public class FileUploadCheckView extends BratevexActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener {
	/**
	 * The adapter keeps this same instance, so updateFileItems clears and refills it, then calls
	 * notifyDataSetChanged, instead of replacing it.
	 */
	private LinkedList<FileInfo> list;
	private FileSelectAdapter fileAdapter;
	private Handler handler;
	private ListView fileList;
	private TextView cancle_btn, filePath, fileUp, send_btn;
	/**
	 * rootPath is the top level the browser can reach; lastPath is the folder currently shown.
	 */
	private String rootPath, lastPath;
	private FileInfo fileInfo;
	/**
	 * True only once a non-directory entry has been chosen; the send button checks it first.
	 */
	private boolean isSend = false;
	/**
	 * Static and reassigned on every init, so it points at the most recently created screen. Code
	 * holding it can post a FileInfo with what == SEND_FLAG to mark that file as chosen.
	 */
	public static Handler RefrushHandler;
	public static int SEND_FLAG= 20148;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fileselect);
		init();
	}

	public void init() {
		send_btn = (TextView) findViewById(R.id.fileselect_send);
		send_btn.setOnClickListener(this);
		cancle_btn = (TextView) findViewById(R.id.fileselect_cancle);
		cancle_btn.setOnClickListener(this);
		filePath = (TextView) findViewById(R.id.fileselect_path);
		fileList = (ListView) findViewById(R.id.fileselect_lsit);
		fileList.setOnItemClickListener(this);
		fileUp = (TextView) findViewById(R.id.fileselect_up);
		fileUp.setOnClickListener(this);
		list = new LinkedList<FileInfo>();
		
		//用于接收选中文件信息的handler,收到后标记为可发送
		RefrushHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == SEND_FLAG) {
					fileInfo = (FileInfo) msg.obj;
					if (null != fileInfo) {
						isSend = true;
					}
				}
			}
		};
		// Created on the UI thread and used to post label and visibility updates for the path bar
		// and up button.
		handler = new Handler();
		rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		setAdapter(rootPath);
	}

	/**
	 * Called once from init; later folder changes go through updateFileItems only, which reuses
	 * the same adapter.
	 */
	private void setAdapter(String filePath) {
		updateFileItems(filePath);
		fileAdapter = new FileSelectAdapter(this, list);
		fileList.setAdapter(fileAdapter);
		fileList.setOnItemClickListener(this);
		fileList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
	}

	private void updateFileItems(String filePathStr) {
		lastPath = filePathStr;
		handler.post(new Runnable() {

			@Override
			public void run() {
				filePath.setText(lastPath);
			}
		});
		// The up button is shown only below the root, matching the check in onClick that stops
		// going above rootPath.
		if(!rootPath.equals(lastPath)){
			handler.post(new Runnable() {

				@Override
				public void run() {
					fileUp.setVisibility(View.VISIBLE);
				}
			});
		}else{
			handler.post(new Runnable() {

				@Override
				public void run() {
					fileUp.setVisibility(View.GONE);
				}
			});
		}
		if (null == list) {
			list = new LinkedList<FileInfo>();
		}
		if (!list.isEmpty()) {
			list.clear();
		}
		// listFiles returns null when the path is not a readable directory; in that case the list
		// stays cleared and the view is refreshed empty.
		File[] files = folderScan(filePathStr);
		
		if(null!=files){
			for (int i = 0; i < files.length; i++) {
				if (!files[i].isHidden()) {
					String fileAbsolutePath = files[i].getAbsolutePath();
					String fileName = files[i].getName();
	
					String fileType = "";
					String fileSize = "";
					// Directories keep an empty type and size; onItemClick relies on that empty
					// type.
					if (files[i].isDirectory()) {
						fileType = "";
					} else {
						long allSize = files[i].length();
						DecimalFormat df = new DecimalFormat("#.00");
						// Size is in kilobytes with two decimals. For example, 1536 bytes gives
						// "1.50", and 512 bytes gives ".50" because the pattern has no required
						// leading digit.
						fileSize = df.format((double)allSize/1024);
						if(fileName!=null){
							// The type is the text after the last dot: "a.tar.gz" gives "gz". A
							// name with no dot, or one like "file.", splits into a single piece
							// and falls through to "unknow", so a plain file never ends up with an
							// empty type.
							String[] strings = fileName.split("\\.");
							if(strings.length>1){
								fileType = strings[strings.length-1];
							}
						}
						if(fileType==null || "".equals(fileType)){
							fileType = "unknow";
						}
					}
					FileInfo fileInfo = new FileInfo(fileName, fileType,
							fileSize, fileAbsolutePath,
							null);
					list.add(fileInfo);
				}
			}
		}else{
			if (null != fileAdapter) {
				fileAdapter.notifyDataSetChanged();
			}
			return ;
		}
	
		if (null != fileAdapter) {
			fileAdapter.notifyDataSetChanged();
		}
	}

	private File[] folderScan(String path) {
		File file = new File(path);
		File[] files = file.listFiles();
		return files;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.fileselect_cancle) {
			finish();
		} else if (v.getId() == R.id.fileselect_send) {
			if(isSend){
				// Guards against a FileInfo arriving through RefrushHandler without a usable path.
				if(null==fileInfo || null==fileInfo.getFilePath() || "".equals(fileInfo.getFilePath())){
					Toast.makeText(this, "请选择需要发送的文件", Toast.LENGTH_SHORT).show();
				}else{
					Intent intent = new Intent();
					intent.putExtra("filePath", fileInfo.getFilePath());
					intent.putExtra("file_size", fileInfo.getFileSize());
					intent.putExtra("file_type",fileInfo.getFileType());
					// The caller receives result code 20147 with the extras filePath, file_size
					// (in kilobytes, as formatted above) and file_type.
					setResult(20147,intent);
					finish();
				}
			}else{
				Toast.makeText(this, "请选择需要发送的文件", Toast.LENGTH_SHORT).show();
			}
		} else if (v.getId() == R.id.fileselect_up) {
			// At the root this does nothing; otherwise the listing moves to the parent of the
			// current folder.
			if(!lastPath.equals(rootPath)){
				File thisFile = new File(lastPath);
				String parentFilePath = thisFile.getParent();
				updateFileItems(parentFilePath);
			}
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		FileInfo fileInfo_ = (FileInfo) fileList.getAdapter().getItem(position);
		// An empty type means a directory: any earlier selection is cleared and the folder is
		// opened. Any other entry becomes the file to send.
		if("".equals(fileInfo_.getFileType())){
			isSend = false;
			updateFileItems(fileInfo_.getFilePath());
		}else{
			fileInfo = fileInfo_;
			isSend = true;
		}
	}

}
