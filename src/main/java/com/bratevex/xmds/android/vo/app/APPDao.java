/*
 * Keeps the local app list (wq_app) and app relations (wq_app_relation) in the SQLite database
 * obtained from DBHelper, with methods to write, query and delete rows in those two tables. Every
 * method locks on the helper, reopens the shared db field if an earlier call left it closed, and
 * closes it again before returning, so no connection stays open between calls. Writes that touch
 * several rows run in one transaction, and failures are logged and turned into a
 * BusinessRuntimeException. saveApps empties both tables, so relations have to be saved after it,
 * through saveAppRelation or batchSaveAppRelation.
 */
package com.bratevex.xmds.android.vo.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.bratevex.xmds.android.db.DBHelper;
import com.bratevex.xmds.android.exception.bnexception.BusinessRuntimeException;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * @Title:APPDao.java
 * @Package com.bratevex.xmds.android.vo.app
 * @Description:应用本地操作Dao
 */
public class APPDao {
	/**
	 * Lock object for every method, so callers sharing the same helper instance do their database
	 * work one at a time.
	 */
	private DBHelper helper;
	/**
	 * Replaced with a fresh writable database at the start of each method, because each method
	 * closes it on the way out.
	 */
	private SQLiteDatabase db;
	public APPDao(Context cxt){
		helper=DBHelper.getInstance(cxt);
		db=helper.getWritableDatabase();
	}
	
	/**
	 * Removes the relation row with id 1 inside a transaction when that row exists, and closes the
	 * database afterwards in every case.
	 */
	public void savePdjApp() throws BusinessRuntimeException {
		synchronized(helper) {
			try {
				if(!db.isOpen()){
					db=helper.getWritableDatabase();
				}
				boolean is=false;
				db.beginTransaction();
				String sql_="select * from wq_app_relation where id=?";
				Cursor cursor=db.rawQuery(sql_, new String[]{"1"});
				while(cursor.moveToNext()){
					is=true;
				}
				cursor.close();
				// The delete runs only after the query found the row, so a missing row leaves the
				// table unchanged.
				if(is){
					db.delete("wq_app_relation", "id=?", new String[]{"1"});
				}
				sql_="select * from wq_app where app_id=?";
				cursor=db.rawQuery(sql_, new String[]{"104014"});
				while(cursor.moveToNext()){
					continue;
				}
				cursor.close();
				db.setTransactionSuccessful();
			} catch(Exception e){
				Log.e("Exception:","Exception:"+ Log.getStackTraceString(e));
				throw new BusinessRuntimeException("本地数据库操作异常");
			} finally {
				db.endTransaction();
				if(db!=null && db.isOpen()){
					db.close();
				}
			}
		}
	}

	/**
	 * Removes relation row 2 when it is present, then removes relation row 3 when app 103013 is in
	 * wq_app or row 3 itself exists, all in one transaction.
	 */
	public void saveSjApp() throws BusinessRuntimeException {
		synchronized(helper) {
			try {
				if(!db.isOpen()){
					db=helper.getWritableDatabase();
				}
				boolean is=false;
				db.beginTransaction();
				String sql_="select * from wq_app_relation where id=?";
				Cursor cursor=db.rawQuery(sql_, new String[]{"2"});
				while(cursor.moveToNext()){
					is=true;
				}
				cursor.close();
				if(is){
					db.delete("wq_app_relation", "id=?", new String[]{"2"});
				}
				// The flag is reset here so that the second decision depends only on the two
				// queries below and not on row 2.
				is=false;
				sql_="select * from wq_app where app_id=?";
				cursor=db.rawQuery(sql_, new String[]{"103013"});
				while(cursor.moveToNext()){
					is=true;
				}
				cursor.close();
				sql_="select * from wq_app_relation where id=?";
				cursor=db.rawQuery(sql_, new String[]{"3"});
				while(cursor.moveToNext()){
					is=true;
				}
				cursor.close();
				if(is){
					db.delete("wq_app_relation", "id=?", new String[]{"3"});
				}
				db.setTransactionSuccessful();
			} catch(Exception e){
				Log.e("Exception:","Exception:"+ Log.getStackTraceString(e));
				throw new BusinessRuntimeException("本地数据库操作异常");
			} finally {
				db.endTransaction();
				if(db!=null && db.isOpen()){
					db.close();
				}
			}
		}
	}	
	
	
	/**
	 * @Title: saveAppRelation
	 * @Description: 保存应用关联对象
	 * @param appRelation
	 * @throws BusinessRuntimeException
	 */
	public void saveAppRelation(AppRelation appRelation) throws BusinessRuntimeException {
		// Replaces any relation with the same id by deleting and then inserting in one
		// transaction, so a failed insert also restores the deleted row. A null relation writes
		// nothing, but the database is still closed.
		synchronized(helper) {
			try {
				if(!db.isOpen()){
					db=helper.getWritableDatabase();
				}
				if(appRelation!=null){
					boolean is=false;
					db.beginTransaction();
					String sql_="select * from wq_app_relation where id=?";
					Cursor cursor=db.rawQuery(sql_, new String[]{appRelation.getId()});
					while(cursor.moveToNext()){
						is=true;
					}
					cursor.close();
					if(is){
						db.delete("wq_app_relation", "id=?", new String[]{appRelation.getId()});
					}
					String sql="insert into wq_app_relation(id,app_id,xuhao,istj,org_type,target_type,target_id)VALUES(?,?,?,?,?,?,?)";
					db.execSQL(sql, new Object[]{appRelation.getId(),appRelation.getApp_id(),appRelation.getXuhao(),appRelation.getIstj(),
							appRelation.getOrg_type(),appRelation.getTarget_type(),appRelation.getTarget_id()});
					db.setTransactionSuccessful();
				}
			} catch(Exception e){
				Log.e("Exception:","Exception:"+ Log.getStackTraceString(e));
				throw new BusinessRuntimeException("本地数据库操作异常");
			} finally {
				// A transaction is begun only for a non-null relation, so the inTransaction check
				// keeps this from ending one that never started.
				if(db.isOpen() && db.inTransaction()) db.endTransaction();
				if(db!=null && db.isOpen()){
					db.close();
				}
			}
		}
	}
	
	/**
	 * @Title: batchSaveAppRelation
	 * @Description: 保存APP关联对象列表
	 * @param apps
	 * @throws BusinessRuntimeException
	 */
	public void batchSaveAppRelation(LinkedList<AppRelation> apps) throws BusinessRuntimeException {
		// Writes the whole list in one transaction, so one failing insert rolls back every entry;
		// a null or empty list does nothing. If the list holds the same id twice, the later entry
		// wins, because its delete removes the row inserted for the earlier one.
		synchronized(helper) {
			try {
				if(apps!=null && apps.size()>0){
					if(!db.isOpen()){
						db=helper.getWritableDatabase();
					}
					db.beginTransaction();
					
					for (AppRelation app : apps) {
						boolean is=false;
						String sql_="select * from wq_app_relation where id=?";
						Cursor cursor=db.rawQuery(sql_, new String[]{app.getId()});
						while(cursor.moveToNext()){
							is=true;
						}
						cursor.close();
						if(is){
							db.delete("wq_app_relation", "id=?", new String[]{app.getId()});
						}
						String sql="insert into wq_app_relation(id,app_id,xuhao,istj,org_type,target_type,target_id)VALUES(?,?,?,?,?,?,?)";
						db.execSQL(sql, new Object[]{app.getId(),app.getApp_id(),app.getXuhao(),app.getIstj(),
								app.getOrg_type(),app.getTarget_type(),app.getTarget_id()});
					}
					
					db.setTransactionSuccessful();
				}
			} catch(Exception e){
				Log.e("Exception:","Exception:"+ Log.getStackTraceString(e));
				throw new BusinessRuntimeException("本地数据库操作异常");
			} finally {
				// A null or empty list begins no transaction, which is why ending one is guarded
				// by inTransaction.
				if(db.isOpen() && db.inTransaction()) db.endTransaction();
				if(db!=null && db.isOpen()){
					db.close();
				}
			}
		}
	}
	
	/**
	 * @Title: saveApps
	 * @Description: 保存APP对象列表
	 * @param apps
	 * @throws BusinessRuntimeException
	 */
	public void saveApps(LinkedList<AppVO> apps) throws BusinessRuntimeException {
		// Replaces the whole local app list by emptying both tables and inserting each AppVO, all
		// in one transaction, so a failure keeps the previous contents. A null or empty list
		// leaves both tables as they were.
		synchronized(helper) {
			try {
				if(apps!=null && apps.size()>0){
					if(!db.isOpen()){
						db=helper.getWritableDatabase();
					}
					db.beginTransaction();
					
					// Relations are cleared along with the apps, so any relation saved before this
					// call is lost.
					db.delete("wq_app", null, null);
					db.delete("wq_app_relation", null, null);
					
					for (int i=0; i<apps.size(); i++) {
						AppVO app = apps.get(i);
						String sql="insert into wq_app(app_id,app_name,app_remark,photo,group_url,persional_url,forward_url,type,type_id)VALUES(?,?,?,?,?,?,?,?,?)";
						// A null type_id is stored as "-1". For example, an app with no type_id
						// gets "-1" and is matched by the type_id filter of getAppJoinRelations
						// only when that filter is "-1".
						db.execSQL(sql, new String[]{app.getId(),app.getApp_name(),app.getApp_remark(),app.getPhoto(),
								app.getGroup_url(),app.getPersional_url(),app.getForward_url(),app.getType(),
								app.getType_id()==null?"-1":app.getType_id()});
					}
					
					db.setTransactionSuccessful();
				}
			} catch(Exception e){
				Log.e("Exception:","Exception:"+ Log.getStackTraceString(e));
				throw new BusinessRuntimeException("本地数据库操作异常");
			} finally {
				if(db.isOpen() && db.inTransaction()) db.endTransaction();
				if(db!=null && db.isOpen()){
					db.close();
				}
			}
		}
	}
	
	/**
	 * Writes to the wq_app row with the app's id only those fields among name, remark, forward,
	 * personal and group URLs and photo that are non-null and non-empty; type and type_id are
	 * never changed here. For example, an AppVO with only id "7" and a photo set updates just the
	 * photo column. No transaction is used.
	 */
	public void update(AppVO app){
		synchronized(helper) {
			if(!db.isOpen()){
				db=helper.getWritableDatabase();
			}
			ContentValues contentValues=new ContentValues();
			if(app.getApp_name()!=null && !"".equals(app.getApp_name())){
				contentValues.put("app_name", app.getApp_name());
			}
			if(app.getApp_remark()!=null && !"".equals(app.getApp_remark())){
				contentValues.put("app_remark", app.getApp_remark());
			}
			if(app.getForward_url()!=null && !"".equals(app.getForward_url())){
				contentValues.put("forward_url", app.getForward_url());
			}
			if(app.getPersional_url()!=null && !"".equals(app.getPersional_url())){
				contentValues.put("persional_url", app.getPersional_url());
			}
			if(app.getGroup_url()!=null && !"".equals(app.getGroup_url())){
				contentValues.put("group_url", app.getGroup_url());
			}
			if(app.getPhoto()!=null && !"".equals(app.getPhoto())){
				contentValues.put("photo", app.getPhoto());
			}
			// Nothing is written when no field qualified or when the id is null or empty.
			if(contentValues.size()>0 && app.getId()!=null && !"".equals(app.getId())){
				db.update("wq_app", contentValues, "app_id=?", new String[]{app.getId()});
			}
			if(db!=null && db.isOpen()){
				db.close();
			}
		}
	}
	
	/**
	 * Returns true when at least one wq_app row has this app_id.
	 */
	public boolean find(String app_id){
		boolean is=false;
		synchronized(helper) {
			if(!db.isOpen()){
				db=helper.getWritableDatabase();
			}
			String sql="select * from wq_app where app_id=?";
			Cursor cursor=db.rawQuery(sql, new String[]{app_id});
			while(cursor.moveToNext()){
				is=true;
			}
			if(cursor!=null && !cursor.isClosed()){
				cursor.close();
			}
			if(db!=null && db.isOpen()){
				db.close();
			}
		}
		return is;
	}
	
	/**
	 * @Title: deleteAppRelation
	 * @Description: 删除应用关联对象
	 * @param map
	 */
	public void deleteAppRelation(Map map){
		// Builds the WHERE clause from whichever of id, app_id, target_type, target_id and
		// org_type the map holds, then deletes the matching relations.
		if(map!=null && !"".equals(map)){
			synchronized(helper) {
				if(!db.isOpen()){
					db=helper.getWritableDatabase();
				}
				List<String> paramList=new ArrayList<String>();
				// Starting from "1=1" lets each filter append " and ...=?" without checking
				// whether it comes first, so a map with none of the keys deletes every relation.
				// For {app_id: 5, org_type: 2} the clause becomes "1=1 and app_id=? and
				// org_type=?" with the arguments ["5", "2"].
				String param="1=1";
				if(map.containsKey("id")){
					// String.valueOf turns a null value into the text "null", which is then
					// compared as a literal.
					paramList.add(String.valueOf(map.get("id")));
					param+=" and id=?";
				} 
				if(map.containsKey("app_id")){
					paramList.add(String.valueOf(map.get("app_id")));
					param+=" and app_id=?";
				}
				if(map.containsKey("target_type")){
					paramList.add(String.valueOf(map.get("target_type")));
					param+=" and target_type=?";
				}
				if(map.containsKey("target_id")){
					paramList.add(String.valueOf(map.get("target_id")));
					param+=" and target_id=?";
				}
				if(map.containsKey("org_type")){
					paramList.add(String.valueOf(map.get("org_type")));
					param+=" and org_type=?";
				}
				db.delete("wq_app_relation", param, paramList.toArray(new String[paramList.size()]));
				if(db!=null && db.isOpen()){
					db.close();
				}
			}
		}
	}
	
	/**
	 * Deletes the app and all its relations in one transaction; a null or empty id does nothing.
	 */
	public void deleteApp(String app_id) throws BusinessRuntimeException{
		if(app_id!=null && !"".equals(app_id)){
			synchronized(helper) {
				try {
					if(!db.isOpen()){
						db=helper.getWritableDatabase();
					}
					db.beginTransaction();
					db.delete("wq_app", "app_id=?", new String[]{app_id});
					db.delete("wq_app_relation", "app_id=?", new String[]{app_id});
					db.setTransactionSuccessful();
				} catch(Exception e){
					Log.e("Exception:","Exception:"+ Log.getStackTraceString(e));
					throw new BusinessRuntimeException("本地数据库操作出现异常");
				} finally {
					db.endTransaction();
					if(db!=null && db.isOpen()){
						db.close();
					}
				}
			}
		}
	}
	
	/**
	 * Joins each relation with its app and filters by whichever of id, app_id, org_type,
	 * target_type, target_id and type_id the map holds, ordered by xuhao descending. A null map
	 * fails inside the try and comes out as a BusinessRuntimeException.
	 */
	public LinkedList<AppRelation> getAppJoinRelations(Map map) throws BusinessRuntimeException{
		Cursor cursor=null;
		synchronized(helper) {
			LinkedList<AppRelation> list=null;
			try {
				if(!db.isOpen()){
					db=helper.getWritableDatabase();
				}
				String sql="select t.id,t.istj,t.xuhao,t.app_id,t.org_type,t.target_type,t.target_id," +
						"p.app_name,p.app_remark,p.photo,p.forward_url,p.group_url,p.persional_url,p.type,p.type_id from wq_app_relation t,wq_app p " +
						 "where t.app_id=p.app_id";
				List<String> paramList=new ArrayList<String>();
				if(map.containsKey("id")){
					paramList.add(String.valueOf(map.get("id")));
					sql+=" and t.id=?";
				}
				if(map.containsKey("app_id")){
					paramList.add(String.valueOf(map.get("app_id")));
					sql+=" and t.app_id=?";
				}
				if(map.containsKey("org_type")){
					paramList.add(String.valueOf(map.get("org_type")));
					sql+=" and t.org_type=?";
				}
				if(map.containsKey("target_type")){
					paramList.add(String.valueOf(map.get("target_type")));
					sql+=" and t.target_type=?";
				}
				if(map.containsKey("target_id")){
					paramList.add(String.valueOf(map.get("target_id")));
					sql+=" and t.target_id=?";
				}
				if(map.containsKey("type_id")){
					paramList.add(String.valueOf(map.get("type_id")));
					sql+=" and p.type_id=?";
				}
				sql+=" order by t.xuhao desc";
				// The arguments line up with the placeholders because each key adds its value and
				// its clause in the same step above.
				cursor=db.rawQuery(sql, paramList.toArray(new String[paramList.size()]));
				list=new LinkedList<AppRelation>();
				while(cursor.moveToNext()){
					AppRelation appRelation=new AppRelation();
					appRelation.setId(cursor.getString(cursor.getColumnIndex("id")));
					appRelation.setIstj(cursor.getString(cursor.getColumnIndex("istj")));
					appRelation.setXuhao(cursor.getString(cursor.getColumnIndex("xuhao")));
					appRelation.setTarget_type(cursor.getString(cursor.getColumnIndex("target_type")));
					appRelation.setTarget_id(cursor.getString(cursor.getColumnIndex("target_id")));
					appRelation.setApp_id(cursor.getString(cursor.getColumnIndex("app_id")));
					appRelation.setPhoto(cursor.getString(cursor.getColumnIndex("photo")));
					appRelation.setForward_url(cursor.getString(cursor.getColumnIndex("forward_url")));
					appRelation.setApp_name(cursor.getString(cursor.getColumnIndex("app_name")));
					appRelation.setApp_remark(cursor.getString(cursor.getColumnIndex("app_remark")));
					appRelation.setGroup_url(cursor.getString(cursor.getColumnIndex("group_url")));
					appRelation.setOrg_type(cursor.getString(cursor.getColumnIndex("org_type")));
					appRelation.setPersional_url(cursor.getString(cursor.getColumnIndex("persional_url")));
					appRelation.setType(cursor.getString(cursor.getColumnIndex("type")));
					appRelation.setType_id(cursor.getString(cursor.getColumnIndex("type_id")));
					list.add(appRelation);
				}

				cursor.close();
				db.close();
			} catch(Exception e){
				Log.e("Exception:","Exception:"+ Log.getStackTraceString(e));
				throw new BusinessRuntimeException("本地数据库操作异常");
			} finally {
				if(cursor!=null && !cursor.isClosed()){
					cursor.close();
				}
				if(db!=null && db.isOpen()){
					db.close();
				}
			}
			// An empty list means nothing matched; null is never returned, because any failure
			// throws instead.
			return list;
		}
	}
	
	/**
	 * Returns the wq_app row whose app_name equals the given name, or null when none matches, the
	 * name is null or empty, or a database error occurs; errors are only logged. When several rows
	 * match, the last one read wins, since each row replaces app.
	 */
	public AppVO qryAppByName(String name){
		Cursor cursor=null;
		synchronized(helper) {
			AppVO app = null;
			try {
				if(!db.isOpen()){
					db=helper.getWritableDatabase();
				}
				if(name!=null && !"".equals(name)){
					String sql="select t.* from wq_app t where t.app_name=?";
					cursor=db.rawQuery(sql, new String[]{name});
					while(cursor.moveToNext()){
						app=new AppVO();
						app.setId(cursor.getString(cursor.getColumnIndex("app_id")));
						app.setPhoto(cursor.getString(cursor.getColumnIndex("photo")));
						app.setForward_url(cursor.getString(cursor.getColumnIndex("forward_url")));
						app.setApp_name(cursor.getString(cursor.getColumnIndex("app_name")));
						app.setApp_remark(cursor.getString(cursor.getColumnIndex("app_remark")));
						app.setGroup_url(cursor.getString(cursor.getColumnIndex("group_url")));
						app.setPersional_url(cursor.getString(cursor.getColumnIndex("persional_url")));
						app.setType(cursor.getString(cursor.getColumnIndex("type")));
						app.setType_id(cursor.getString(cursor.getColumnIndex("type_id")));
					}
	
					cursor.close();
					db.close();
				}
			} catch(Exception e){
				Log.e("Exception:","Exception:"+ Log.getStackTraceString(e));
				e.printStackTrace();
			} finally {
				if(cursor!=null && !cursor.isClosed()){
					cursor.close();
				}
				if(db!=null && db.isOpen()){
					db.close();
				}
			}
			return app;
		}
	}
}
