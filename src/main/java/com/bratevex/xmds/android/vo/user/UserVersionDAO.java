/*
 * Keeps one row of version strings per user in wq_userversion. Each method locks on the shared
 * DBHelper, reopens the cached database if a previous call closed it, and closes it in finally.
 * add acts as an upsert: find decides between upd and a plain insert, and upd writes only the
 * non-empty values it is given.
 */
package com.bratevex.xmds.android.vo.user;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bratevex.xmds.android.db.DBHelper;

public class UserVersionDAO
{
	private DBHelper dbHelper;

	private SQLiteDatabase db;

	public UserVersionDAO(Context cxt)
	{
		dbHelper = DBHelper.getInstance(cxt);
		db = dbHelper.getWritableDatabase();
	}

	/**
	 * 查询用户的版本号
	 * 
	 * @param user_id
	 *            用户id
	 * @return UserVersion对象
	 */
	public UserVersion qryUserVersion(String user_id)
	{
		UserVersion userVersion = null;
		// Only a null or empty id returns null. Otherwise an instance is created before the query,
		// so a missing row or a failed query yields a UserVersion whose fields are all null.
		if (user_id != null && !"".equals(user_id))
		{
			// 实例化UserVersion对象
			userVersion = new UserVersion();
			String sql = "select * from wq_userversion where user_id = ?";
			synchronized (dbHelper)
			{
				try
				{
					if (!db.isOpen())
					{
						db = dbHelper.getWritableDatabase();
					}

					Cursor cursor = db.rawQuery(sql, new String[] { user_id });
					// If several rows match, the values of the last one read are kept.
					while (cursor.moveToNext())
					{
						// 获取版本号
						userVersion.setUser_id(cursor.getString(cursor
								.getColumnIndex("user_id")));
						userVersion.setGroup_user(cursor.getString(cursor
								.getColumnIndex("group_user")));
						userVersion.setUser_txl(cursor.getString(cursor
								.getColumnIndex("user_txl")));
						userVersion.setOrg_txl(cursor.getString(cursor
								.getColumnIndex("org_txl")));
					}

					if (cursor != null && !cursor.isClosed())
					{
						cursor.close();
					}
				}
				catch (Exception e)
				{
				}
				finally
				{
					if (db != null && db.isOpen())
					{
						db.close();
					}
				}
			}
		}
		return userVersion;
	}

	/**
	 * 增加
	 * 
	 * @param user_id
	 *            用户id
	 * 
	 * @param group_user
	 *            组人员版本号
	 * 
	 * @param user_txl
	 *            人员版本号
	 * 
	 * @param org_txl
	 *            组织结构版本号
	 * 
	 */
	public void add(String user_id, String group_user, String user_txl,
			String org_txl)
	{
		// The check and the write each take the lock separately. On insert, null or empty versions
		// are stored as given, whereas on update they leave the old column value in place.
		if (this.find(user_id))
		{
			this.upd(user_id, group_user, user_txl, org_txl);
		}
		else
		{
			synchronized (dbHelper)
			{
				try
				{
					if (!db.isOpen())
					{
						db = dbHelper.getWritableDatabase();
					}
					db.execSQL(
							"insert into wq_userversion(user_id,group_user,user_txl,org_txl) values(?,?,?,?)",
							new Object[] { user_id, group_user, user_txl,
									org_txl });
				}
				catch (Exception e)
				{
				}
				finally
				{
					if (db != null && db.isOpen())
					{
						db.close();
					}
				}
			}
		}
	}

	/**
	 * 更新
	 * 
	 * @param user_id
	 *            用户id
	 * 
	 * @param group_user
	 *            组人员版本号
	 * 
	 * @param user_txl
	 *            人员版本号
	 * 
	 * @param org_txl
	 *            组织结构版本号
	 */
	public void upd(String user_id, String group_user, String user_txl,
			String org_txl)
	{
		synchronized (dbHelper)
		{
			try
			{
				if (!db.isOpen())
				{
					db = dbHelper.getWritableDatabase();
				}
				ContentValues cv = new ContentValues();
				// Example: upd("u1", "", "5", null) puts only user_txl. The row keeps its old
				// group_user and org_txl, and user_txl becomes "5".
				if (group_user != null && !"".equals(group_user))
				{
					cv.put("group_user", group_user);
				}
				if (user_txl != null && !"".equals(user_txl))
				{
					cv.put("user_txl", user_txl);
				}
				if (org_txl != null && !"".equals(org_txl))
				{
					cv.put("org_txl", org_txl);
				}
				// With every value null or empty there is nothing to write, and the update is
				// skipped.
				if (cv.size() > 0)
				{
					db.update("wq_userversion", cv, "user_id=?",
							new String[] { user_id });
				}
			}
			catch (Exception e)
			{
			}
			finally
			{
				if (db != null && db.isOpen())
				{
					db.close();
				}
			}
		}
	}

	/**
	 * 查询
	 * 
	 * @param user_id
	 *            用户id
	 * @return
	 */
	public boolean find(String user_id)
	{
		// Unlike qryUserVersion, no empty check is made here. String.valueOf turns a null id into
		// the text "null", which is looked up like any other id, and any exception leaves the
		// result false.
		boolean is = false;
		synchronized (dbHelper)
		{
			try
			{

				if (!db.isOpen())
				{
					db = dbHelper.getWritableDatabase();
				}

				String sql = "select * from wq_userversion where user_id = ?";
				Cursor cursor = db.rawQuery(sql,
						new String[] { String.valueOf(user_id) });
				while (cursor.moveToNext())
				{
					is = true;
				}

				if (cursor != null && !cursor.isClosed())
				{
					cursor.close();
				}
			}
			catch (Exception e)
			{
			}
			finally
			{
				if (db != null && db.isOpen())
				{
					db.close();
				}
			}
		}
		return is;
	}

	/**
	 * 删除
	 * 
	 * @param user_id
	 *            用户id
	 */
	public void del(String user_id)
	{
		synchronized (dbHelper)
		{
			try
			{
				if (!db.isOpen())
				{
					db = dbHelper.getWritableDatabase();
				}
				// Removes every row for this id. Any failure is caught and ignored, and nothing
				// reports how many rows were removed.
				db.delete("wq_userversion", "user_id=?",
						new String[] { user_id });
			}
			catch (Exception e)
			{
			}
			finally
			{
				if (db != null && db.isOpen())
				{
					db.close();
				}
			}
		}
	}
}
