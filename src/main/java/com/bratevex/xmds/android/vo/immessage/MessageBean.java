/*
 * Thin front for reading and writing chat messages: each method builds a new MessageDao from the
 * stored Context and passes its arguments through unchanged. It returns the DAO's result where
 * there is one and keeps no other state.
 */
package com.bratevex.xmds.android.vo.immessage;

import android.content.Context;

import java.util.LinkedList;

/**
 * 聊天消息的本地读写
 *
 */
public class MessageBean {
   
    private Context cxt;
    
    public MessageBean(Context c){
        this.cxt= c;
    };
    
    /**
     * 得到本地的消息记录
     * @return
     */
    public LinkedList<IMMessageVo> getLocalMsg(String receive_code,int pageNo,String org_id,String appid,String appdetail){
    	// A fresh DAO per call means nothing is cached here between calls.
    	MessageDao dao = new MessageDao(cxt);
		LinkedList<IMMessageVo> list = dao.getLocationMessage(receive_code, pageNo,org_id,appid,appdetail);
		return list;
    }
    
    /**
     * 保存到本地。
     * @param VO
     */
    public int saveMsg(IMMessageVo VO){
    	MessageDao dao = new MessageDao(cxt);
    	// Passes back whatever int saveMessage returns, without interpreting it.
    	return dao.saveMessage(VO);
    }
    
    /**
     * 更新消息的状态
     * @param id
     * @param isSend
     * @param isRead
     * @param isUpload
     */
    public void updMsg(String id,String isSend,String isRead,String isUpload){
    	MessageDao dao = new MessageDao(cxt);
    	dao.updMsg(id, isSend, isRead, isUpload);
    }

	public void clearByGroup(String groupId,String org_id) {
		MessageDao dao = new MessageDao(cxt);
    	dao.clearByGroup(groupId,org_id);
	}
    
    
  
}
