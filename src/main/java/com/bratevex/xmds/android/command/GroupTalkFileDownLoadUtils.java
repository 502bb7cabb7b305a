/*
 * Downloads the file attached to a chat message on a background thread and saves it in the app's
 * download folder. downloadFile(VO, handler) checks that the message has a URL and a file name,
 * then queues a downLoad task on a cached thread pool. That task checks storage, builds the save
 * path, confines it to the download folder, and renames it on a name clash. It then calls the
 * stream-copying downloadFile, which sends percentage updates to TextViewLoading.REFRESH_Handler.
 * Once it finishes, the task sends one MSG_FINISH or MSG_FAILURE message to the caller's handler.
 */
package com.bratevex.xmds.android.command;

import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.bratevex.xmds.android.imgcache.FileManager;
import com.bratevex.xmds.android.vo.immessage.IMMessageVo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 下载文件的工具类
 */
public class GroupTalkFileDownLoadUtils {

	public static final int MSG_UNDOWN = 0x00;
	public static final int MSG_DOWNING = 0x01;// 正在下载
	public static final int MSG_FAILURE = 0x02;// 下载失败
	public static final int MSG_FINISH = 0x03;// 下载完成

	/**
	 * A cached pool runs each queued download on its own pooled thread, so several downloads can
	 * run at the same time.
	 */
	private ExecutorService executorService = Executors.newCachedThreadPool();

	public GroupTalkFileDownLoadUtils() {
	}

	/**
	 * If VO is null or the URL or file name is empty, no task is queued and the handler receives
	 * no message.
	 */
	public void downloadFile(IMMessageVo VO, Handler mhHandler) {
		if (VO != null) {
			String fileName = VO.getFile_name();
			String downloadUrl = VO.getUrl().trim();
			if (downloadUrl != null && !"".equals(downloadUrl)
					&& fileName != null && !"".equals(fileName)) {
				downLoad thread = new downLoad(VO, mhHandler);
				executorService.execute(thread);
			}

		}
	}

	/**
	 * 下载文件
	 * 
	 * @param downloadUrl
	 *            下载路径
	 * @param saveFilePath
	 *            保存文件路径
	 * @param VO
	 *            消息对象，用于发送下载进度
	 * @return 是否下载成功
	 */
	public boolean downloadFile(String downloadUrl, File saveFilePath,
			IMMessageVo VO) {
		try {
			BNLog.e("下载附件的URL", downloadUrl);
			URL url = new URL(downloadUrl);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			if (null == conn) {
				return false;
			} else {
				conn.setReadTimeout(10 * 1000);
				conn.setRequestMethod("GET");
				conn.setDoInput(true);
				conn.connect();
				int response = conn.getResponseCode();// 取得下载的状态

				// Only HTTP 200 counts as success; any other status returns false without reading
				// the body.
				if (response == 200) {
					int fileSize = conn.getContentLength();
					int downFileSize = 0;// 记录已下载的文件大小
					int tempProgress = -1;// 临时下载进度
					int progress = 0;// 已下载的百分比
					InputStream is = conn.getInputStream();
					FileOutputStream fos = new FileOutputStream(saveFilePath);
					byte[] buffer = new byte[1024];
					int bytesRead = -1;
					while ((bytesRead = is.read(buffer)) != -1) {
						downFileSize += bytesRead;
						// Percentage of the Content-Length received so far. For example, with
						// fileSize 2048, the first 1024-byte read gives 50.
						progress = (int) ((double) downFileSize * 100 / fileSize);
						fos.write(buffer, 0, bytesRead);
						synchronized(this){
						// A progress message is sent only when the percent changes. Its obj is
						// {message id, "NN%"} for TextViewLoading.
						if (tempProgress == progress) {
							continue;
						} else {
							tempProgress = progress;
							String[] msg = new String[] { VO.getId(),
									progress + "%" };
							Message message = new Message();
							message.what = TextViewLoading.REFRESH_LOADING;
							message.obj = msg;
							TextViewLoading.REFRESH_Handler
									.sendMessage(message);
						}
						}
					}
					fos.flush();
					fos.close();
					is.close();
					// True is returned only after the stream reaches its end and the file is
					// flushed and closed.
					return true;
				}
				return false;
			}
		} catch (Exception e) {
			BNLog.e("下载文件", "下载文件出现异常");
			// Any exception, such as a malformed URL or an I/O error, is logged and reported as
			// false.
			return false;
		}
	}

	/**
	 * Background task for one message; the file name and trimmed URL are captured when the task is
	 * created.
	 */
	class downLoad implements Runnable {

		private String mFileName = null;
		private String mDownloadUrl = null;
		private Handler mHandler = null;
		private IMMessageVo VO;

		public downLoad(IMMessageVo messageVo, Handler handler) {
			VO = messageVo;
			mFileName = VO.getFile_name();
			mDownloadUrl = VO.getUrl().trim();
			mHandler = handler;
		}

		@Override
		public void run() {
			boolean downSuc;
			// Nothing is written unless external storage is mounted; otherwise the task reports
			// MSG_FAILURE.
			boolean sdCardExist = Environment.getExternalStorageState().equals(
					android.os.Environment.MEDIA_MOUNTED);
			Message msg = new Message();
			try {
				if (sdCardExist) {
					File file = new File(
							FileManager.getDownloadPath());
					// 判断下载目录是否存在
					if (!file.exists()) {
						file.mkdirs();
					}
					File saveFilePath = new File(
							FileManager.getDownloadPath(),
							VO.getFile_name());
					// Rejects names whose canonical path leaves the download folder, for example
					// names containing "..". The return still runs the finally block, so
					// MSG_FAILURE is sent.
					if (!isInsideFolder(file, saveFilePath)) {
						msg.what = MSG_FAILURE; // 下载失败
						return;
					}
					if (saveFilePath.exists()) {
						// 文件重名的话，变换名字
						int pos = mFileName.indexOf(".");
						String fileName = mFileName.substring(0, pos) + "(1)";
						String fileType = mFileName.substring(pos + 1,
								mFileName.length());
						mFileName = fileName + "." + fileType;
						saveFilePath = new File(FileManager.getDownloadPath(), mFileName);
					}
					BNLog.e("保存下载附件的路径", saveFilePath.getAbsolutePath());
					downSuc = downloadFile(mDownloadUrl, saveFilePath, VO);
					if (downSuc) {
						msg.what = MSG_FINISH; // 下载成功
					} else {
						msg.what = MSG_FAILURE; // 下载失败
					}

				} else {
					msg.what = MSG_FAILURE; // 下载失败
				}
			} catch (Exception e) {
				BNLog.e("文件下载", "文件下载失败");
				msg.what = MSG_FAILURE; // 下载失败
			} finally {
				// Every path through the task sets msg.what, so the handler gets exactly one
				// result message for each run.
				mHandler.sendMessage(msg);
			}
		}

		private boolean isInsideFolder(File folder, File target)
				throws IOException {
			String base = folder.getCanonicalPath();
			// The trailing separator makes sure a sibling folder such as "/dl2" does not pass as
			// being inside "/dl".
			if (!base.endsWith(File.separator)) {
				base = base + File.separator;
			}
			return target.getCanonicalPath().startsWith(base);
		}
	}
}
