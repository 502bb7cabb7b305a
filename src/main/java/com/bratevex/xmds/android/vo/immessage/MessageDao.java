/*
 * Stores and reads chat messages in the local wq_message table for the logged-in user. Each
 * inserted row is tagged with that user's id as belong_user_id, and every read and delete filters
 * on it. All methods share one SQLiteDatabase field and lock on the DBHelper instance. Each call
 * reopens the database if it is closed and closes it in its finally block, so no call relies on a
 * connection left open by an earlier one. getLocationMessage reads a page and then calls updMsg
 * for each row to mark it read. Exceptions inside each locked section are caught and dropped,
 * leaving the method's default result.
 */
package com.bratevex.xmds.android.vo.immessage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bratevex.xmds.android.command.BNLog;
import com.bratevex.xmds.android.db.DBHelper;
import com.bratevex.xmds.android.vo.LoginUserInfo;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * 本地消息表操作类
 *
 */
public class MessageDao {

	private DBHelper dbHelper;
	private SQLiteDatabase db;
	private LoginUserInfo loginUserInfo;
	/**
	 * Rows per page in getLocationMessage; page n skips pageSize*(n-1) rows.
	 */
	private int pageSize=10;
	/**
	 * Opens the writable database once up front; later methods reopen it when needed, because each
	 * of them closes it when done.
	 */
	public MessageDao(Context cxt){
		dbHelper=DBHelper.getInstance(cxt);
		db=dbHelper.getWritableDatabase();
		loginUserInfo=LoginUserInfo.getIntance();
	}
	/**
	 * 消息保存,返回新插入记录的id
	 */
	public int saveMessage(IMMessageVo VO) {
		// Stays 0 when the message is skipped as a duplicate or an exception occurs, so 0 means no
		// row was inserted.
		int newId=0;
		synchronized(dbHelper){
			try {
		    	if(!db.isOpen()){
		    		db=dbHelper.getWritableDatabase();
		    	}
		    	// The duplicate checks and the insert share one transaction.
		    	// setTransactionSuccessful is reached only if nothing threw, so a failure rolls
		    	// the insert back in endTransaction.
		    	db.beginTransaction();
		    	// Cleared by any duplicate check that finds a matching row. A null send_user_id
		    	// makes the sender check below throw; that is caught, nothing is inserted and 0 is
		    	// returned.
		    	boolean is=true;
		    	//方法一------消息id存在就不保存
			    if(VO.getMessage_id()!=null && !"".equals(VO.getMessage_id())){
			    	String sql_="select * from wq_message where message_id=?";
			    	Cursor cursor_=db.rawQuery(sql_,new String[]{VO.getMessage_id()});
			    	while(cursor_.moveToNext()){
			    		is=false;
			    	}
			    	cursor_.close();
			    }
			    //方法二--------发送方发出去的消息,如果没有messageid,且内容一致,日期一致,就不保存
			    if(is && VO.getSend_user_id().equals(loginUserInfo.getUser_id())){
			    	// For messages sent by the logged-in user that passed the message_id check
			    	// above, the content checks below decide.
			    	if(VO.getMessage_id()!=null && !"".equals(VO.getMessage_id())){
			    		// A row with an empty, null or literal 'null' message_id that matches
			    		// sender, target and content counts as the same message, so the copy
			    		// carrying an id is not stored a second time.
			    		String sql_="select * from wq_message where send_user_id=? and receive_type=? and receive_code=? and content=? and (message_id='' or message_id is null or message_id='null')";
				    	Cursor cursor_=db.rawQuery(sql_,new String[]{VO.getSend_user_id(),VO.getReceive_type(),VO.getReceive_code(),VO.getContent()});
				    	while(cursor_.moveToNext()){
				    		is=false;
				    	}
				    	cursor_.close();
			    	}else{
			    		// Without a message_id, only an exact match on sender, target, content and
			    		// add_time counts as a duplicate, so the same text sent at a different
			    		// time is kept.
			    		String temp="select * from wq_message where send_user_id=? and receive_type=? and receive_code=? and content=? and add_time=?";
				    	Cursor cursor_=db.rawQuery(temp,new String[]{VO.getSend_user_id(),VO.getReceive_type(),VO.getReceive_code(),VO.getContent(),VO.getAdd_time()});
				    	while(cursor_.moveToNext()){
				    		is=false;
				    	}
				    	cursor_.close();
			    	}
			    }
			    if(is){
			    	// org_id falls back to the logged-in user's org when null; belong_user_id is
			    	// always the logged-in user.
			    	db.execSQL("INSERT INTO wq_message(message_id,content, url, add_time,send_user_id,receive_type,receive_code,org_id,realname,pic,isread,issend,type,level,appid,appdetail,actlink,file_name,file_type,file_size,isupload,belong_user_id) " +
			    		"VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
			    		new Object[]{VO.getMessage_id(),VO.getContent(),VO.getUrl(),
			    			VO.getAdd_time(),VO.getSend_user_id(),VO.getReceive_type(),
			    			VO.getReceive_code(),VO.getOrg_id()==null?loginUserInfo.getOrg_id():VO.getOrg_id(),
			    			VO.getRealname(),VO.getPic(),VO.getIsread(),
			    			VO.getIsSend(),VO.getType(),VO.getLevel(),
			    			VO.getAppid(),VO.getAppDetail(),VO.getActLink(),
			    			VO.getFile_name(),VO.getFile_type(),VO.getFile_size(),
			    			VO.getIsUpload(),loginUserInfo.getUser_id()
			    		});
			    	  
			    	//取出插入的新id
			        String sql_id="Select seq from sqlite_sequence  where name = 'wq_message'";
			        // sqlite_sequence holds the AUTOINCREMENT counter for wq_message, so within
			        // this transaction and lock its seq is the id just assigned by the insert.
			        Cursor cursor=db.rawQuery(sql_id, null);   
			        while (cursor.moveToNext()) {
			        	int id=cursor.getInt(cursor.getColumnIndex("seq"));
			        	newId=id;
			        }
			        if(cursor!=null&&!cursor.isClosed()) cursor.close();
			    }
			    db.setTransactionSuccessful();
			} catch (Exception e) {
			}finally{
				// endTransaction runs before the close, so the work is committed or rolled back on
				// the still-open connection.
				db.endTransaction();
				if(db!=null && db.isOpen()){
					db.close();
				}
			}
			return newId;
		}
	}
	/**
	 * 分页获取本地消息,并将取出的消息标记为已读
	 */
	public LinkedList<IMMessageVo> getLocationMessage(String receive_code,int pageNo,String org_id,String appId,String appDetail){
		// Page 0 is treated as page 1. Example: pageNo 3 gives offset 10*(3-1)=20, which selects
		// the 21st to 30th newest rows.
		pageNo=pageNo==0?1:pageNo;
		int offset_num=pageSize*(pageNo-1);
		LinkedList<IMMessageVo> list =new LinkedList<IMMessageVo>();
		LinkedList<IMMessageVo> temp=new LinkedList<IMMessageVo>();
		synchronized(dbHelper){
			try {
		    	if(!db.isOpen()){
		    		db=dbHelper.getWritableDatabase();
		    	}
				List<String> parms=new ArrayList<String>();
		    	// The inner query sorts newest first; the outer limit and offset then cut one page
		    	// from that order.
		    	String sql="select a.* from (select * from wq_message where receive_code=?  and belong_user_id=?";
		    	parms.add(receive_code);
		    	parms.add(loginUserInfo.getUser_id());
		    	// org_id filters whenever it is non-null, even if empty, while appId and appDetail
		    	// filter only when non-empty.
		    	if(org_id!=null){
		    		sql+=" and org_id=? ";
		    		parms.add(org_id);
		    	}
		    	if(appId!=null && !"".equals(appId)){
		    		sql+=" and appid=?";
		    		parms.add(appId);
		    	}
		    	if(appDetail!=null && !"".equals(appDetail)){
		    		sql+=" and appdetail=?";
		    		parms.add(appDetail);
		    	}
		    	sql+=" order by id desc,add_time desc) a limit "+pageSize+" offset "+offset_num;
				Cursor cursor=db.rawQuery(sql, parms.toArray(new String[parms.size()]));
				BNLog.e("sql", sql);
				while (cursor.moveToNext()) {
					IMMessageVo VO=new IMMessageVo();
					VO.setId(cursor.getString(cursor.getColumnIndex("id")));
					VO.setMessage_id(cursor.getString(cursor.getColumnIndex("message_id")));
					VO.setContent(cursor.getString(cursor.getColumnIndex("content")));
					VO.setUrl(cursor.getString(cursor.getColumnIndex("url")));
					VO.setAdd_time(cursor.getString(cursor.getColumnIndex("add_time")));
					VO.setSend_user_id(cursor.getString(cursor.getColumnIndex("send_user_id")));
					VO.setReceive_type(cursor.getString(cursor.getColumnIndex("receive_type")));
					VO.setReceive_code(cursor.getString(cursor.getColumnIndex("receive_code")));
					VO.setOrg_id(cursor.getString(cursor.getColumnIndex("org_id")));
					VO.setRealname(cursor.getString(cursor.getColumnIndex("realname")));
					VO.setIsread(cursor.getString(cursor.getColumnIndex("isread")));
					VO.setIsSend(cursor.getString(cursor.getColumnIndex("issend")));
					VO.setType(cursor.getString(cursor.getColumnIndex("type")));
					VO.setLevel(cursor.getString(cursor.getColumnIndex("level")));
					VO.setAppid(cursor.getString(cursor.getColumnIndex("appid")));
					VO.setAppDetail(cursor.getString(cursor.getColumnIndex("appdetail")));
					VO.setActLink(cursor.getString(cursor.getColumnIndex("actlink")));
					VO.setPic(cursor.getString(cursor.getColumnIndex("pic")));
					VO.setFile_name(cursor.getString(cursor.getColumnIndex("file_name")));
					VO.setFile_type(cursor.getString(cursor.getColumnIndex("file_type")));
					VO.setFile_size(cursor.getString(cursor.getColumnIndex("file_size")));
					VO.setIsUpload(cursor.getString(cursor.getColumnIndex("isupload")));
					VO.setBelong_user_id(cursor.getString(cursor.getColumnIndex("belong_user_id")));
					temp.add(VO);
				}
				if(cursor!=null&&!cursor.isClosed()) cursor.close();
			} catch (Exception e) {
			} finally {
				if(db!=null && db.isOpen()){
					db.close();
				}
			}
		}
		// temp holds the page newest first; walking it backwards builds list oldest first. Each
		// row is then marked read through updMsg, which runs outside this lock and reopens and
		// closes the database once per row.
		if(temp!=null){
			for(int index=temp.size()-1;index>=0;index--){
				IMMessageVo VO=temp.get(index);
				list.add(VO);
				this.updMsg(VO.getId(), null, "1", null);
			}
		}
	    return list;
	}
	//获取群组里消息会话列表的最后一条消息
		public IMMessageVo getByGroupIdLast(String groupId){
			// Returns null for an empty group id or when the group has no rows for this user.
			IMMessageVo VO=null;
			if(groupId==null || "".equals(groupId)) return VO;
			synchronized (dbHelper) {
				try {
					if(!db.isOpen()){
			    		db=dbHelper.getWritableDatabase();
			    	}
					// Sorting by id ascending and moving to the last row picks the highest id.
					// Only content, realname, add_time, isread and issend are filled in.
					String sql="select * from wq_message where receive_code=? and belong_user_id=? order by id asc";
					Cursor cursor=db.rawQuery(sql, new String[] {groupId,loginUserInfo.getUser_id()});
					if (cursor.moveToLast()) {
						VO=new IMMessageVo();
						VO.setContent(cursor.getString(cursor.getColumnIndex("content")));
						VO.setRealname(cursor.getString(cursor.getColumnIndex("realname")));
						VO.setAdd_time(cursor.getString(cursor.getColumnIndex("add_time")));
						VO.setIsread(cursor.getString(cursor.getColumnIndex("isread")));
						VO.setIsSend(cursor.getString(cursor.getColumnIndex("issend")));
					}
					if(cursor!=null&&!cursor.isClosed()) cursor.close();
					
				} catch (Exception e) {
				}finally{
					if(db!=null && db.isOpen()){
						db.close();
					}
				}
			}
			return VO;
		}
	//清空消息列表的对应消息
	public void clearByGroup(String receive_code,String org_id){
		// Does nothing unless both receive_code and org_id are non-empty.
		if(receive_code!=null && !"".equals(receive_code) && 
				org_id!=null && !"".equals(org_id)){
			synchronized(dbHelper){
				try {
			    	if(!db.isOpen()){
			    		db=dbHelper.getWritableDatabase();
			    	}
			    	// Becomes true if receive_code is a wq_group of type '6' or a wq_unreadmessage
			    	// entry of group_type '3' or '7'. In that case the delete ignores org_id and
			    	// removes this user's rows for the group from every org.
			    	boolean is_kw=false;
			    	//属于特定类型的组时,删除不限组织
			    	String sql_group="select * from wq_group where id=? and type='6'";
			    	Cursor cursor=db.rawQuery(sql_group, new String[]{receive_code});
			    	while (cursor.moveToNext()) {
			    		is_kw=true;
			    	}
			    	cursor.close();
			    	sql_group="select * from wq_unreadmessage where id=? and group_type in ('3','7')";
			    	Cursor cursor_=db.rawQuery(sql_group, new String[]{receive_code});
			    	while (cursor_.moveToNext()) {
			    		is_kw=true;
			    	}
			    	cursor_.close();
					// Default delete, limited to the given org and the logged-in user.
					String sql="delete from wq_message where receive_code=? and org_id=? and belong_user_id=?";
					if(is_kw){
						sql="delete from wq_message where receive_code=? and belong_user_id=?";
						db.execSQL(sql, new String[]{receive_code,loginUserInfo.getUser_id()});
					}else{
						db.execSQL(sql, new String[]{receive_code,org_id,loginUserInfo.getUser_id()});
					}
				} catch (Exception e) {
				} finally {
					if(db!=null && db.isOpen()){
						db.close();
					}
				}
			}
		}
	}
    /**
     * 修改消息发送状态、是否已读、是否上传
     * @param id
     * @param issend 发送状态
     * @param isread 是否已读
     * @param isupload 是否上传
     */
	public void updMsg(String id,String issend,String isread,String isupload){
		synchronized(dbHelper){
			try {
		    	if(!db.isOpen()){
		    		db=dbHelper.getWritableDatabase();
		    	}
		    	// Only non-empty arguments become columns, so a null argument leaves that column
		    	// unchanged; for example updMsg(id, null, "1", null) sets only isread. No update
		    	// runs when no column is set or id is empty.
		    	ContentValues contentValues=new ContentValues();
		    	if(issend!=null && !"".equals(issend)){
		    		contentValues.put("issend", issend);
		    	}
		    	if(isread!=null && !"".equals(isread)){
		    		contentValues.put("isread", isread);
		    	}
		    	if(isupload!=null && !"".equals(isupload)){
		    		contentValues.put("isupload", isupload);
		    	}
		    	if(contentValues.size()>0 && id!=null && !"".equals(id)){
		    		db.update("wq_message", contentValues, "id=?", new String[]{id});
		    	}
			} catch (Exception e) {
			}finally{
				if(db!=null && db.isOpen()){
					db.close();
				}
			}
		}
	}
    /**
     * 修改消息realname
     * @param id
     * @param realname 
     */
	public void updMsgRealname(String id,String realname){
		synchronized(dbHelper){
			try {
		    	if(!db.isOpen()){
		    		db=dbHelper.getWritableDatabase();
		    	}
		    	// A null or empty realname or id leaves the row unchanged.
		    	ContentValues contentValues=new ContentValues();
		    	if(realname!=null && !"".equals(realname)){
		    		contentValues.put("realname", realname);
		    	}
		    	if(contentValues.size()>0 && id!=null && !"".equals(id)){
		    		db.update("wq_message", contentValues, "id=?", new String[]{id});
		    	}
			} catch (Exception e) {
			}finally{
				if(db!=null && db.isOpen()){
					db.close();
				}
			}
		}
	}
	
}
