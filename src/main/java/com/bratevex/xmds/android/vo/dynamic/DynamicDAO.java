/*
 * Stores feed entries in a local SQLite table named dynamic, with one insert, a read by
 * organisation, two deletes and three count updates. Each method locks on the shared helper,
 * reopens the writable database if an earlier call closed it, runs its SQL and closes the database
 * in finally. As a result every call leaves the connection closed and the next call reopens it.
 * Exceptions are swallowed, so a failed write or read shows up to the caller only as unchanged
 * data or a shorter list. Counts and the transfer flag are stored as text.
 */
package com.bratevex.xmds.android.vo.dynamic;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bratevex.xmds.android.db.DBHelper;

import java.util.LinkedList;

/**
 * 动态消息表的dao
 * 
 */
public class DynamicDAO {
	
	/**
	 * Supplies the database and is also the lock object that makes calls holding this same helper
	 * run one at a time.
	 */
	private DBHelper helper ;
	private SQLiteDatabase db;
	
	/**
	 * The database opened here is closed by the first method call, which is why each method checks
	 * isOpen and reopens it.
	 */
	public DynamicDAO(Context cxt){
		helper = DBHelper.getInstance(cxt);
		db = helper.getWritableDatabase();
	}
	
	/**
	 * 保存到数据库中。
	 * @param VO
	 */
	public void saveDynamic(DynamicVO VO) {
		synchronized (helper) {
			if(!db.isOpen()){
				db = helper.getWritableDatabase();//重新获取一个实例
			}

			try {
				String sql = "insert into dynamic(dynamic_id,content,addtime,org_id,pic_url,user_id,realname,photo,author_message_id,transmit_msg_id,istrans,transmsguser,transcontent,transmsgpic,zannum,plnum,zfnum)VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
				// The boolean transfer flag is stored as the text "1" or "0" in istrans, and
				// getAllDynamic treats only "1" as true.
				String transFlag = "0";
				if(VO.isIS_TRANS_MSG()){
					transFlag = "1";
				}
				// The order must match the 17 columns named in the insert. The praise, comment and
				// transfer counts go to zannum, plnum and zfnum.
				Object objs[] = { VO.getId(), VO.getContent(), VO.getAddtime(),VO.getOrg_id() , VO.getPic_url(),
						VO.getUser_id(), VO.getRealName(), VO.getPhoto(), VO.getAuthor_message_id(),
						VO.getTransmit_msg_id(), transFlag, VO.getTRANS_USER(), VO.getTRANS_CONTENT(),VO.getTRANS_PIC_URL() ,     
						VO.getPraise_num(),VO.getComment_num() , VO.getTran_num()};
				db.execSQL(sql, objs);
			} catch (Exception e) {

			} finally {
				if (db != null && db.isOpen()) {
					db.close();
				}
			}

		}
		
	}
	
	/**
	 * 读取某企业下的全部动态
	 * @return
	 */
	public LinkedList<DynamicVO> getAllDynamic(String org_id) {
		LinkedList<DynamicVO> list = new LinkedList<DynamicVO>();
		String sql = "";
		synchronized (helper) {
			try {
				if(!db.isOpen()){
					db = helper.getWritableDatabase();
				}
				sql = "select * from dynamic where org_id=?";
				// The organisation id is bound as a parameter rather than joined into the SQL
				// text.
				Cursor cursor = db.rawQuery(sql, new String[]{org_id});
				while(cursor.moveToNext()){
					DynamicVO VO = new DynamicVO();
					VO.setId(cursor.getString(cursor.getColumnIndex("dynamic_id")));
					VO.setContent(cursor.getString(cursor.getColumnIndex("content")));
					VO.setAddtime(cursor.getString(cursor.getColumnIndex("addtime")));
					VO.setAuthor_message_id(cursor.getString(cursor.getColumnIndex("author_message_id")));
					VO.setUser_id(cursor.getString(cursor.getColumnIndex("user_id")));
					VO.setPic_url(cursor.getString(cursor.getColumnIndex("pic_url")));
					VO.setPhoto(cursor.getString(cursor.getColumnIndex("photo")));
					VO.setRealName(cursor.getString(cursor.getColumnIndex("realname")));
					VO.setPraise_num(cursor.getString(cursor.getColumnIndex("zannum")));
					VO.setComment_num(cursor.getString(cursor.getColumnIndex("plnum")));
					VO.setTran_num(cursor.getString(cursor.getColumnIndex("zfnum")));
					
					// Any istrans value other than "1", including null, gives false and leaves the
					// three transfer fields unset.
					String transFlag = cursor.getString(cursor.getColumnIndex("istrans"));
					if("1".equals(transFlag)){
						VO.setIS_TRANS_MSG(true);
						VO.setTRANS_USER(cursor.getString(cursor.getColumnIndex("transmsguser")));
						VO.setTRANS_CONTENT(cursor.getString(cursor.getColumnIndex("transcontent")));
						VO.setTRANS_PIC_URL(cursor.getString(cursor.getColumnIndex("transmsgpic")));
					}else{
						VO.setIS_TRANS_MSG(false);
					}
					list.add(VO);
				}
				
				if(cursor != null && !cursor.isClosed()){
					cursor.close();
				}
				
				
			} catch (Exception e) {
				
			}finally{
				if(db != null && db.isOpen()){
					db.close();
				}
			}
			
			// Returned even after an exception, holding whatever rows were read before the
			// failure, or nothing at all.
			return list;
		}
	}
	
	/**
	 * Removes every row for every organisation, not just one.
	 */
	public void delete(){
		synchronized (helper) {
			try {
				if(!db.isOpen()){
					db = helper.getWritableDatabase();
				}
				String sql= "delete from dynamic";
				db.execSQL(sql);
			} catch (Exception e) {
				
			}finally{
				if(db != null && db.isOpen()){
					db.close();
				}
			}
			
		}
		
	}
	
	/**
	 * Deletes the row whose dynamic_id matches; an unknown id changes nothing.
	 */
	public void deleteById(String dynamicID){
		synchronized (helper) {
			try {
				if(!db.isOpen()){
					db = helper.getWritableDatabase();
				}
				String sql= "delete from dynamic where dynamic_id=?";
				db.execSQL(sql, new Object[]{dynamicID});
			} catch (Exception e) {
				
			}finally{
				if(db != null && db.isOpen()){
					db.close();
				}
			}
			
		}
	}
	
	/**
	 * Overwrites the comment count with the given string rather than adding to it; an unknown id
	 * updates no row.
	 */
	public void updatePlNum(String dynamicId , String num){
		synchronized (helper) {
			try {
				if(!db.isOpen()){
					db = helper.getWritableDatabase();
				}
				String updateSql = "update dynamic set plnum=? where dynamic_id=?";
				db.execSQL(updateSql, new Object[]{num, dynamicId});
			} catch (Exception e) {
				
			}finally{
				if(db != null && db.isOpen()){
					db.close();
				}
			}
			
		}

	}
	
	/**
	 * Overwrites the transfer count in zfnum with the given string; it does not increment the
	 * stored value.
	 */
	public void updateZFNum(String dynamicId , String num){
		synchronized (helper) {
			try {
				if(!db.isOpen()){
					db = helper.getWritableDatabase();
				}
				String updateSql = "update dynamic set zfnum=? where dynamic_id=?";
				db.execSQL(updateSql, new Object[]{num, dynamicId});
			} catch (Exception e) {
				
			}finally{
				if(db != null && db.isOpen()){
					db.close();
				}
			}
			
		}

	}
	
	/**
	 * Overwrites the praise count in zannum with the given string, the same way as the other two
	 * update methods.
	 */
	public void updatezanNum(String dynamicId , String num){
		synchronized (helper) {
			try {
				if(!db.isOpen()){
					db = helper.getWritableDatabase();
				}
				String updateSql = "update dynamic set zannum=? where dynamic_id=?";
				db.execSQL(updateSql, new Object[]{num, dynamicId});
			} catch (Exception e) {
				
			}finally{
				if(db != null && db.isOpen()){
					db.close();
				}
			}
			
		}

	}
	
	
	
	
}
