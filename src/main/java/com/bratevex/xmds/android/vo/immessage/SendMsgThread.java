/*
 * Sends one IMMessageVo through the MessageOperator singleton and reports the outcome. run()
 * builds a SendOption from the VO and sends it, then writes "1" or "0" back as isSend. It then
 * posts a refresh (carrying the VO) or an error (carrying the operator's text) to
 * GroupTalkActivity.RefrushHandler, and stores the status through MessageBean.
 */
package com.bratevex.xmds.android.vo.immessage;

import android.content.Context;

import com.bratevex.im.IMConstant;
import com.bratevex.im.message.MessageOperator;
import com.bratevex.im.message.SendOption;
import com.bratevex.xmds.android.activity.GroupTalkActivity;

public class SendMsgThread implements Runnable{

	private IMMessageVo VO;
	
	private Context cxt;
	
	private MessageBean bean;
	
	private boolean isFirstSend;
	
	//默认单聊
	private String sendType = "1";
	
	private String error_tips = "";
	
	private boolean SAVE_FLAG = false;
	
	public SendMsgThread(IMMessageVo VO,Context cxt,MessageBean bean,String sendType
			,boolean isFirstSend,String error_tips){
		this.VO = VO;
		this.cxt = cxt;
		this.bean = bean;
		this.sendType = sendType;
		this.isFirstSend = isFirstSend;
		this.error_tips = error_tips;
	}
	
	@Override
	public void run() {
		MessageOperator mo = MessageOperator.getInstance();
		SendOption o = new SendOption();
		o.msgContent = VO.getContent();
		o.msgTitle = VO.getTitle();
		o.targetType = sendType;
		o.msgTitle = VO.getTitle();
		//等级--紧急加急
		String sLevel = VO.getLevel();
		// Any level other than URGENT, including null, goes out as NORMAL because the comparison
		// ignores case.
		if("URGENT".equalsIgnoreCase(sLevel)){
			o.level = IMConstant.LEVEL.URGENT;
		}else{
			o.level = IMConstant.LEVEL.NORMAL;
		}
		//类型--普通、指令、多部分消息
		if("COMMAND".equals(VO.getType())){
			o.msgType = IMConstant.TYPE.COMMAND;
		}else if("MULTIPART".equals(VO.getType())){
			o.msgType = IMConstant.TYPE.MULTIPART;
		}
		// All four known sendType values use the receive code as target; any other value leaves
		// targetId unset.
		if("4".equals(sendType)){
			o.targetId = VO.getReceive_code();//群聊
		}else if("1".equals(sendType)){
			o.targetId = VO.getReceive_code();//个人
		}else if("2".equals(sendType)){
			o.targetId = VO.getReceive_code();//公告
		}else if("3".equals(sendType)){
			o.targetId = VO.getReceive_code();//应用
		}
		
		if(null != VO.getReceivers() && !"".equals(VO.getReceivers())){
			String receivers = VO.getReceivers();
			String temp = "";
			
			String[] ss = receivers.split(",");
			
			if(null!=ss&&ss.length>0){
				for(String s:ss){
					if(!"".equals(s)){
						if(!"".equals(temp)){
							//按完整的接收者去重
							if((","+temp).indexOf(","+s+",")<=-1){
								temp += s+",";
							}
						}else{
							temp += s+",";
						}
					}
				}
			}
			if(temp.indexOf(",")>-1){
				temp = temp.substring(0,temp.length());
			}
			// Each kept receiver keeps its trailing comma, so "a,b,a" yields "a,b,".
			o.receiver = temp;
		}
		
		if(null!=VO.getAppid() && !"".equals(VO.getAppid())){
			o.appId = VO.getAppid();
		}
		if(null!=VO.getAppDetail() && !"".equals(VO.getAppDetail())){
			o.appDetail = VO.getAppDetail();
		}
		boolean success = mo.send(o);
		VO.setIsSend(success?"1":"0");
		if(success){//成功
			if(!"COMMAND".equals(VO.getType())){//指令消息不刷新
				// On success only a resend posts the refreshed VO, and command messages never do.
				if(!isFirstSend){
					//更新该条消息的发送状态
					if(GroupTalkActivity.RefrushHandler!=null){
						android.os.Message msgObj = new android.os.Message();
						msgObj.what = GroupTalkActivity.refreshVOFlag;
						msgObj.obj = VO;
						GroupTalkActivity.RefrushHandler.sendMessage(msgObj);
					}
				}
			}
		}else{//失败
			// Commands post this text only when it is non-empty; other messages post it as is,
			// even null.
			error_tips = mo.getMessage();
			if("COMMAND".equals(VO.getType())){//指令发送失败
				if(null!=error_tips && !"".equals(error_tips)){
					if(GroupTalkActivity.RefrushHandler!=null){
						android.os.Message msgObj = new android.os.Message();
						msgObj.what = GroupTalkActivity.SEND_ERROR;
						msgObj.obj = error_tips;
						GroupTalkActivity.RefrushHandler.sendMessage(msgObj);
					}
				}
			}else{
				//将错误信息传递
				if(GroupTalkActivity.RefrushHandler!=null){
					android.os.Message msgObj = new android.os.Message();
					msgObj.what = GroupTalkActivity.SEND_ERROR;
					msgObj.obj = error_tips;
					GroupTalkActivity.RefrushHandler.sendMessage(msgObj);
				}
				
				// A failed first send also posts the VO so its "0" status reaches the handler.
				if(isFirstSend){//第一次发送
					if(GroupTalkActivity.RefrushHandler!=null){
						android.os.Message msgObj = new android.os.Message();
						msgObj.what = GroupTalkActivity.refreshVOFlag;
						msgObj.obj = VO;
						GroupTalkActivity.RefrushHandler.sendMessage(msgObj);
					}
				}
			}
		}
		
		//是否已经存过
		if(!SAVE_FLAG){
			//更新本地数据库中该消息的发送状态
			if(!"COMMAND".equals(VO.getType())){//指令消息不写入数据库
				// Stores the same "1" or "0" set on the VO above.
				bean.updMsg(VO.getId(), success?"1":"0", null, null);
			}
		}
	
	}

}
