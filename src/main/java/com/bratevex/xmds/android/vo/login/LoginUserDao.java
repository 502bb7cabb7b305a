/*
 * Reads and updates the stored login record in the loginuser table. Both methods lock on the
 * helper, reopen the database if an earlier call closed it, and close it again in their finally
 * block, so each call stands alone and they can be called in any order.
 */
package com.bratevex.xmds.android.vo.login;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bratevex.xmds.android.db.DBHelper;

public class LoginUserDao {
	/**
	 * @Descripton 登陆表相关操作
	 */
	private DBHelper helper;
	/**
	 * Reopened on demand, because each method closes it when it finishes.
	 */
	private SQLiteDatabase db;
	
	
	public LoginUserDao(Context cxt) {
		helper = DBHelper.getInstance(cxt);
		db = helper.getWritableDatabase();
	}
	
	/**
	 * Every row read replaces the previous object, so with several rows the last one wins; null is
	 * returned when the table is empty or the query throws.
	 */
	public LoginUserVO getLoginUser() {
		LoginUserVO VO = null;
		synchronized (helper) {
			try {
				if(!db.isOpen()){
					db = helper.getWritableDatabase();
				}
				String sql = "select * from loginuser";
				Cursor cursor = db.rawQuery(sql, null);
				while (cursor.moveToNext()) {
					VO = new LoginUserVO();
					VO.setUsername(cursor.getString(cursor.getColumnIndex("username")));
					VO.setPassword(cursor.getString(cursor.getColumnIndex("password")));
					VO.setGroup_user(cursor.getString(cursor.getColumnIndex("group_user")));
					VO.setOrg_txl(cursor.getString(cursor.getColumnIndex("org_txl")));
					VO.setUser_txl(cursor.getString(cursor.getColumnIndex("user_txl")));
				}
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
			} catch (Exception e) {
			}finally{
				if(db!=null&&db.isOpen()){
					db.close();
				}
			}
		}
		return VO;
	}

	/**
	 * Null or empty values are left out, so those columns keep their stored values; rows are
	 * matched by username, and nothing is written when username is null or empty.
	 */
	public void update(String username, String user_txl, String org_txl,
			String group_user) {
		synchronized (helper) {
			try {
				if (!db.isOpen()) {
					db = helper.getWritableDatabase();
				}
				ContentValues contentValues = new ContentValues();
				if (user_txl != null && !"".equals(user_txl)) {
					contentValues.put("user_txl", user_txl);
				}
				if (org_txl != null && !"".equals(org_txl)) {
					contentValues.put("org_txl", org_txl);
				}
				if (group_user != null && !"".equals(group_user)) {
					contentValues.put("group_user", group_user);
				}
				if (username != null && !"".equals(username)) {
					db.update("loginuser", contentValues, "username=?",
							new String[] { username });
				}
			} catch (Exception e) {
			} finally {
				if (db != null && db.isOpen()) {
					db.close();
				}
			}
		}
	}
}
