/*
 * Sends one file message through MessageOperator and reports its progress and outcome. run builds
 * a SendOption from the IMMessageVo and attaches the file when the path exists. Upload progress is
 * posted as [message id, text] pairs to TextViewLoading.REFRESH_Handler. After the send, run sets
 * the message's isSend flag and, depending on type, success and isFirstSend, notifies
 * GroupTalkActivity.RefrushHandler or shows a toast. Finally it records the send status through
 * the MessageBean.
 */
package com.bratevex.xmds.android.vo.immessage;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.bratevex.im.IMConstant;
import com.bratevex.im.file.FileLoadListener;
import com.bratevex.im.message.MessageOperator;
import com.bratevex.im.message.SendOption;
import com.bratevex.xmds.android.activity.GroupTalkActivity;
import com.bratevex.xmds.android.command.BNLog;
import com.bratevex.xmds.android.command.TextViewLoading;
import com.bratevex.xmds.android.vo.LoginUserInfo;

import java.io.File;

//文件消息发送
public class SendFileMsgThread implements Runnable  {
	private IMMessageVo VO;
	private LoginUserInfo loginUser;
	private String sendType="1";
	private Context cxt;
	private MessageBean bean;
	private boolean isFirstSend;
    private boolean SAVE_FLAG=false;
	public SendFileMsgThread(IMMessageVo VO,Context cxt,MessageBean bean,String type,boolean isFirstSend){
		this.VO=VO;
		loginUser=LoginUserInfo.getIntance();
		this.sendType=type;
		this.cxt=cxt;
		this.bean=bean;
		this.isFirstSend=isFirstSend;
	}
	@Override
	public void run() {
		MessageOperator messageOperator=MessageOperator.getInstance();
		SendOption sendOption=new SendOption();
		sendOption.msgContent=VO.getContent();
		sendOption.msgTitle=VO.getTitle();
		sendOption.targetType=sendType;
		sendOption.msgTitle=VO.getTitle();
		//消息级别
		String sLevel=VO.getLevel();
		//紧急
		if("URGENT".equalsIgnoreCase(sLevel)){
			sendOption.level=IMConstant.LEVEL.URGENT;
		}else{//正常
			sendOption.level=IMConstant.LEVEL.NORMAL;
		}
		//命令消息
		if("COMMAND".equals(VO.getType())) sendOption.msgType=IMConstant.TYPE.COMMAND;
		//接收目标id
		if("4".equals(sendType)){
			sendOption.targetId=VO.getReceive_code();
		}else if("1".equals(sendType)){
			sendOption.targetId=VO.getReceive_code();
		}else if("2".equals(sendType)){
			sendOption.targetId=VO.getReceive_code();
		}else if("3".equals(sendType)){
			sendOption.targetId=VO.getReceive_code();
		}
		//接收人,去重后以逗号拼接
		if(VO.getReceivers()!=null && !"".equals(VO.getReceivers())){
			String receivers=VO.getReceivers();
			String temp="";
			String [] temps=receivers.split(",");
			if(temps!=null && temps.length>0){
				for(String temp_:temps){
					if(!"".equals(temp_)){
						if(!"".equals(temp)){
							if((","+temp).indexOf(","+temp_+",")>-1){
								
							}else{
								temp+=temp_+",";
							}
						}else{
							temp+=temp_+",";
						}
					}
				}
			}
			if(temp.indexOf(",")>-1){
				temp=temp.substring(0, temp.length());
			}
			sendOption.receiver=temp;
		}
		//应用id和应用详情
		if(VO.getAppid()!=null && !"".equals(VO.getAppid())){
			sendOption.appId=VO.getAppid();
		}
		if(VO.getAppDetail()!=null && !"".equals(VO.getAppDetail())){
			sendOption.appDetail=VO.getAppDetail();
		}
		//上传文件
		File file=new File(VO.getUrl());
			// The file is attached only if it exists on disk; the listener is set either way.
			if(file.exists()){
				sendOption.file=file;
		    }
			// Each callback posts the message id with text for the loading view: the percentage
			// during upload, the error text on failure and an empty string on completion.
			sendOption.fileLoadListener=new FileLoadListener(){
				@Override
				public void onProcess(String fileId, int part) {
					String [] msg=new String[2];
					msg[0]=VO.getId();
					msg[1]=String.valueOf(part) + "%";
					Message message=new Message();
					message.what=TextViewLoading.REFRESH_LOADING;
					message.obj=msg;
					TextViewLoading.REFRESH_Handler.sendMessage(message);
				}
				@Override
				public void onError(String msgId, String error) {
					//上传失败
					String [] msg=new String[2];
					msg[0]=VO.getId();
					msg[1]=error;
					Message message=new Message();
					message.what=TextViewLoading.REFRESH_LOADING;
					message.obj=msg;
					TextViewLoading.REFRESH_Handler.sendMessage(message);
				}
				@Override
				public void onComplete(String id, String filePath) {
					String [] msg=new String[2];
					msg[0]=VO.getId();
					msg[1]="";
					Message message=new Message();
					message.what=TextViewLoading.REFRESH_LOADING;
					message.obj=msg;
					TextViewLoading.REFRESH_Handler.sendMessage(message);
				}
			};
		
		// Shows 0% before the send starts.
		String [] msg=new String[2];
		msg[0]=VO.getId();
		msg[1]="0%";
		Message message=new Message();
		message.what=TextViewLoading.REFRESH_LOADING;
		message.obj=msg;
		TextViewLoading.REFRESH_Handler.sendMessage(message);
		//上传服务器
		boolean success=messageOperator.send(sendOption);
		if(messageOperator.getMessage()!=null && !"".equals(messageOperator)){
			BNLog.e("上传文件返回的信息", messageOperator.getMessage());
		}
		// isSend becomes "1" or "0" on the same VO that is handed to the chat view below.
		if(success){
			VO.setIsSend("1");
		}else{
			VO.setIsSend("0");
		}
		//控制台信息不刷新界面
		if(success){
			if(!"COMMAND".equals(VO.getType())){
				if(isFirstSend==false){
					//通知界面刷新
					if(GroupTalkActivity.RefrushHandler!=null){
						Message msg_=new Message();
						msg_.what=GroupTalkActivity.refreshVOFlag;
						msg_.obj=VO;
						GroupTalkActivity.RefrushHandler.sendMessage(msg_);
					}
				}
			}
		}else{
			if("COMMAND".equals(VO.getType())){
				final String errText=messageOperator.getMessage();
				// The toast is posted to the main looper because run may execute off the main
				// thread, and Toast needs a thread with a Looper.
				new Handler(Looper.getMainLooper()).post(new Runnable(){
					@Override
					public void run() {
						Toast.makeText(cxt, errText, Toast.LENGTH_LONG).show();
					}
				});
			}else{
				if(isFirstSend){
					//通知界面刷新
					if(GroupTalkActivity.RefrushHandler!=null){
						Message msg_=new Message();
						msg_.what=GroupTalkActivity.refreshVOFlag;
						msg_.obj=VO;
						GroupTalkActivity.RefrushHandler.sendMessage(msg_);
					}
				}
			}
		}
		//记录
		if(SAVE_FLAG==false){
			if(!"COMMAND".equals(VO.getType())){
				//更新消息发送状态
				bean.updMsg(VO.getId(), success?"1":"0", null, null);
			}
		}
	}

}
