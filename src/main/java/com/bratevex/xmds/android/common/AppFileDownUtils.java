/*
 * Downloads the app's APK from the server on a background thread and saves it at the root of
 * external storage. It checks the file against the installed app, then reports the outcome to a
 * Handler and through status-bar notifications. The caller builds it with a Context and Handler
 * and calls start(). run sends MSG_DOWNING, lets downloadFile stream the file while refreshing a
 * progress notification, and passes a successful file to hasSameSignatureAsInstalledApp before
 * posting a finished or failed notification. run ends by sending the shared msg field from its
 * finally block.
 */
package com.bratevex.xmds.android.common;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.bratevex.xmds.android.R;
import com.bratevex.xmds.android.command.BNLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;

public class AppFileDownUtils extends Thread {
	private NotificationManager mNotifManager;//通知管理器对象
	private PendingIntent mDownPendingIntent;//等待被执行的Intent
	private Notification mDownNotification;//通知对象
	private RemoteViews mContentView;//通知的模版

	private Context mContext;
	private Handler mHandler;//用于消息的传递
	private String mDownloadUrl;//APK下载地址
	private String mFileName;//本地APK文件名称
	private String packageName = "weiqun";
	private String path = "";
	/**
	 * Built once in the constructor and sent only from run's finally block. Along the way its what
	 * field is set to MSG_FINISH or MSG_FAILURE.
	 */
	private Message msg;
	public static final int MSG_UNDOWN = 0;//APK未开始下载
	public static final int MSG_DOWNING = 1;//APK下载中
	public static final int MSG_FAILURE = 2;//APK下载失败
	public static final int MSG_FINISH = 3;//APK下载完成
	
	//下载APK的构造函数
	public AppFileDownUtils(Context paramContext,Handler paramHandler) {
		mContext = paramContext;
		mHandler = paramHandler;
		// The download address is fixed in the constructor: the server protocol, address, port and
		// name from APPConstants, followed by /uploads/WEIQUNAndroid.apk.
		mDownloadUrl = APPConstants.SERVER_PROTOCOL
				+ APPConstants.SERVER_IP + ":" + APPConstants.SERVER_PORT
				+ APPConstants.SERVER_NAME + "/uploads/WEIQUNAndroid.apk";
		mFileName = "WEIQUNAndroid.apk";
		mNotifManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		msg = new Message();
	}
	
	//该方法会在执行了start()方法之后运行
	@Override
	public void run() {
		try {
			//判断是否在运行的机器上挂载读写数据卡，如果挂载了则MEDIA_MOUNTED，为真
			boolean sdCardExist = Environment.getExternalStorageState()
					.equals(Environment.MEDIA_MOUNTED);
			// Without mounted external storage nothing is downloaded; the code goes to the toast
			// branch and sets MSG_FAILURE, which the finally block still sends.
			if (sdCardExist) {
				
				//发消息给Handler说明正在下载
				Message downingMsg = new Message();
				downingMsg.what = MSG_DOWNING;
				mHandler.sendMessage(downingMsg);
				
				File sdcardDir = Environment.getExternalStorageDirectory();//获取指向最外层SD卡的文件夹
				//在SD卡根目录下创建APK文件
				File saveFilePath = new File(sdcardDir, mFileName);

				if (saveFilePath.exists()) {//如果在根目录下存在相同文件名的文件
					saveFilePath.delete();//删除该文件以便再次重写写入该文件
				}
				BNLog.e("保存APK的路径", saveFilePath.getAbsolutePath());
				mDownNotification = new Notification(android.R.drawable.stat_sys_download, "正在下载", System.currentTimeMillis());//定义通知在状态栏显示的图标、显示提示和消息
				//FLAG_ONGOING_EVENT表示正在进行的任务，FLAG_AUTO_CANCEL表示点击通知后自动取消此通知，后一次赋值会覆盖前一次
				mDownNotification.flags = Notification.FLAG_ONGOING_EVENT;
				mDownNotification.flags = Notification.FLAG_AUTO_CANCEL;
				/*
				 * 通知使用RemoteViews来定义它的内容，
				 * R.layout.download_file_view表示一个包含了进度条和文本信息的自定义View。
				 */
				mContentView = new RemoteViews(mContext.getPackageName(),R.layout.download_file_view);
				mContentView.setImageViewResource(R.id.downLoadIcon,android.R.drawable.stat_sys_download);

				//下载过程中点击通知时执行的Intent
				mDownPendingIntent = PendingIntent.getActivity(mContext, 0,new Intent(), 0);
				boolean downSuc = downloadFile(mDownloadUrl, saveFilePath);
				// A download is kept only if the archive carries this app's package name and the
				// same signatures. Otherwise the file is deleted and the run takes the failure
				// branch, so the install intent below is built only for a matching APK.
				if (downSuc && !hasSameSignatureAsInstalledApp(saveFilePath)) {
					BNLog.e("下载文件", "APK签名与当前应用不一致");
					saveFilePath.delete();
					downSuc = false;
				}
				if (downSuc) {
					msg.what = MSG_FINISH;
					//下载完成通知，定义在状态栏显示的Icon、提示语、和通知的内容（Notification的detal）
					Notification downCompleteNotification = new Notification(android.R.drawable.stat_sys_download_done,
							"纳税服务平台APP下载完成", System.currentTimeMillis());
					downCompleteNotification.flags = Notification.FLAG_ONGOING_EVENT;
					downCompleteNotification.flags = Notification.FLAG_AUTO_CANCEL;
					
					Intent openFileIntent = new Intent(Intent.ACTION_VIEW);
					openFileIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);//在新的task中打开
					openFileIntent.setDataAndType(Uri.fromFile(saveFilePath), "application/vnd.android.package-archive");

					//pIntent的功能：点击通知后打开下载好的APK进行安装
					PendingIntent pIntent = PendingIntent.getActivity(mContext,0, openFileIntent, 0);
					//指定通知的标题和点击时执行的Intent
					downCompleteNotification = Notification.Builder.recoverBuilder(mContext, downCompleteNotification).setContentTitle("纳税服务平台APP下载完成").setContentText(null).setContentIntent(pIntent).build();

					// The success and failure notifications share the id R.drawable.ic_launcher,
					// so a later one replaces an earlier one. The progress notification uses
					// R.id.downLoadIcon and is separate.
					mNotifManager.notify(R.drawable.ic_launcher,downCompleteNotification);
				} else {
					msg.what = MSG_FAILURE;

					Notification downCompleteNotification = new Notification(android.R.drawable.stat_sys_download_done,
							"纳税服务平台APP下载失败", System.currentTimeMillis());
					downCompleteNotification.flags = Notification.FLAG_AUTO_CANCEL;
					
					//下载失败的通知
					PendingIntent pIntent = PendingIntent.getActivity(mContext,0, new Intent(), 0);
					downCompleteNotification = Notification.Builder.recoverBuilder(mContext, downCompleteNotification).setContentTitle("纳税服务平台APP下载失败").setContentText(null).setContentIntent(pIntent).build();
					mNotifManager.notify(R.drawable.ic_launcher,downCompleteNotification);
				}
			} else {
				Toast.makeText(mContext,Environment.getExternalStorageState(),Toast.LENGTH_SHORT).show();
				msg.what = MSG_FAILURE;
			}
		} catch (Exception e) {
			BNLog.e("文件下载","文件下载失败");
			msg.what = MSG_FAILURE;
		} finally{
			// Sending in finally means the Handler gets a result even when an exception interrupts
			// the work, because the catch sets MSG_FAILURE first.
			mHandler.sendMessage(msg);
		}
	}

	//校验下载的APK与当前应用的包名和签名是否一致
	private boolean hasSameSignatureAsInstalledApp(File apkFile) {
		PackageManager pm = mContext.getPackageManager();
		PackageInfo archiveInfo = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
		// An archive the PackageManager cannot parse yields null. It is rejected, as is one with
		// no signatures or with a package name different from this app's.
		if (archiveInfo == null || archiveInfo.signatures == null || archiveInfo.signatures.length == 0
				|| !mContext.getPackageName().equals(archiveInfo.packageName)) {
			return false;
		}
		try {
			PackageInfo installedInfo = pm.getPackageInfo(mContext.getPackageName(), PackageManager.GET_SIGNATURES);
			if (installedInfo.signatures == null || installedInfo.signatures.length == 0) {
				return false;
			}
			// Comparing sets ignores the order and repetition of signatures, so both must hold the
			// same distinct signatures.
			return new HashSet<Signature>(Arrays.asList(installedInfo.signatures))
					.equals(new HashSet<Signature>(Arrays.asList(archiveInfo.signatures)));
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	//下载文件编写
	@SuppressWarnings("deprecation")
	public boolean downloadFile(String downloadUrl, File saveFilePath) {
		boolean downloadSuc = false;
		try {
			BNLog.e("下载APK的URL",downloadUrl);
			URL url = new URL(downloadUrl);
			
			HttpURLConnection hcon = (HttpURLConnection) url.openConnection();
			if (hcon == null) {
				downloadSuc = false;
			} else {
				//设置读取超时的值
				hcon.setReadTimeout(10000);
				//设置http请求的方式为GET
				hcon.setRequestMethod("GET");
				//设置使用HttpURLConnection建立输入流连接
				hcon.setDoInput(true);
				//链接
				hcon.connect();
				//联网的状态码
				int responseCode = hcon.getResponseCode();
				// 表示服务器已成功处理了请求
				if (responseCode == HttpURLConnection.HTTP_OK) {
					//获取APK的文件的大小
					int fileSize = hcon.getContentLength();
					//读取响应内容的输入流
					InputStream inStream = hcon.getInputStream();
					// Only a 200 response reaches this point. Any other response code, or any
					// exception, including a read that stalls past the 10-second timeout, makes
					// the method return false.
					FileOutputStream fs = new FileOutputStream(saveFilePath);
					byte[] buffer = new byte[1024];
					int len;
					// 保存下载量
					int downInputStreamSize = 0;
					int tempProgress = -1;
					int currentProgress = -1;
					while ((len = inStream.read(buffer)) != -1) {
						downInputStreamSize += len;
						// Multiplying by 100.0 makes the product a double, so it cannot overflow
						// int. For example, 512,000 of 2,048,000 bytes gives 25.
						currentProgress = (int) (downInputStreamSize * 100.0 / fileSize);
						fs.write(buffer, 0, len);
						// The notification is re-sent only when the integer percentage changes, so
						// it refreshes at most about a hundred times. When the byte count equals
						// the reported length, the progress notification is cancelled instead.
						synchronized (this) {
							/*
							 * 进度变化时通过RemoteViews更新通知中的文本和进度条，
							 * 再用同一个id重新发出通知来刷新通知栏UI
							 */
							// 判断下载量是否达到了文件大小,下载完成时取消该通知
							if (downInputStreamSize == fileSize) {
								//取消在状态栏的通知，downLoadIcon是要取消的通知的id
								mNotifManager.cancel(R.id.downLoadIcon);
							} else if (tempProgress != currentProgress) {
								//modify the UI
								mContentView.setTextViewText(R.id.progressPercent, currentProgress + "%");
								mContentView.setProgressBar(R.id.downLoadProgress, 100, currentProgress, false);
								
								//fire the notification显示正在下载的通知
								mDownNotification.contentView = mContentView;
								mDownNotification.contentIntent = mDownPendingIntent;//关联点击通知时执行的Intent
								mNotifManager.notify(R.id.downLoadIcon,mDownNotification);
								tempProgress = currentProgress;
							}
						}
					}
					fs.flush();
					fs.close();
					inStream.close();
					// Reached only after the stream hit end of input and both streams were closed.
					downloadSuc = true;
				} else {
					downloadSuc = false;
				}
			}
		} catch (Exception e) {
			downloadSuc = false;
			BNLog.e("下载文件", "下载文件出现异常");
		}
		return downloadSuc;
	}
}
