/*
 * Reads and writes a per-user settings row in wq_user_config. Every method locks on the shared
 * DBHelper, reopens the cached database if a previous call closed it, and closes it again in
 * finally. getConfigByUserId creates and saves a default row when none is found, and save picks
 * update or insert by calling find first.
 */
package com.bratevex.xmds.android.vo.user;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bratevex.xmds.android.db.DBHelper;

public class UserConfigDAO
{
	private DBHelper helper;

	/**
	 * Closed at the end of each method, which is why each method checks isOpen and reopens it
	 * before use.
	 */
	private SQLiteDatabase db;

	public UserConfigDAO(Context cxt)
	{
		helper = DBHelper.getInstance(cxt);
		db = helper.getWritableDatabase();
	}

	/**
	 * 获取UserConfig，不存在则新建并保存
	 * 
	 * @param user_id
	 * @return
	 */
	public UserConfig getConfigByUserId(String user_id)
	{
		UserConfig VO = null;

		// A null or empty id skips the database and returns null without creating a default.
		if (user_id != null && !"".equals(user_id))
		{
			synchronized (helper)
			{
				// If the query throws, the exception is dropped and VO stays null, so a default is
				// created below.
				try
				{
					if (!db.isOpen())
					{
						db = helper.getWritableDatabase();
					}
					String sql = "select * from wq_user_config where user_id=?";

					Cursor cursor = db.rawQuery(sql, new String[] { user_id });

					// Each row overwrites VO, so with several matches the last one read wins.
					while (cursor.moveToNext())
					{
						VO = new UserConfig();
						VO.setIs_xxtx(cursor.getString(cursor
								.getColumnIndex("xxtx")));
						VO.setIs_xxtx_tzl(cursor.getString(cursor
								.getColumnIndex("xxtx_tzl")));
						VO.setIs_xxtx_sy(cursor.getString(cursor
								.getColumnIndex("xxtx_sy")));
						VO.setIs_xxtx_zd(cursor.getString(cursor
								.getColumnIndex("xxtx_zd")));
						VO.setUser_id(cursor.getString(cursor
								.getColumnIndex("user_id")));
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
			// 如果为空则建一个
			if (VO == null)
			{
				// Runs after the lock is released. For "u1" with no row, save finds nothing and
				// inserts "u1" with the four "1" values.
				VO = new UserConfig(user_id, "1", "1", "1", "1");
				this.save(VO);
			}
		}
		return VO;
	}

	/**
	 * 保存
	 * 
	 * @param userConfig
	 */
	public void save(UserConfig userConfig)
	{

		// userConfig must not be null, since its id is read before any lock. The existence check
		// and the write each take the lock separately.
		if (find(userConfig.getUser_id()))
		{
			this.upd(userConfig);
		}
		else
		{
			synchronized (helper)
			{
				try
				{
					if (!db.isOpen())
					{
						db = helper.getWritableDatabase();
					}

					// Binds the values as given, so null flags are stored as null here, while upd
					// writes them as "1".
					String sql = "insert into wq_user_config(user_id,xxtx,xxtx_tzl,xxtx_sy,xxtx_zd)VALUES(?,?,?,?,?)";
					db.execSQL(
							sql,
							new Object[] { userConfig.getUser_id(),
									userConfig.getIs_xxtx(),
									userConfig.getIs_xxtx_tzl(),
									userConfig.getIs_xxtx_sy(),
									userConfig.getIs_xxtx_zd() });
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
	 * 查询
	 * 
	 * @param id
	 * @return
	 */
	public boolean find(String id)
	{
		boolean is = false;
		// A null or empty id returns false without a query. One or more matching rows make it
		// true.
		if (id != null && !"".equals(id))
		{
			synchronized (helper)
			{
				try
				{
					if (!db.isOpen())
					{
						db = helper.getWritableDatabase();
					}
					Cursor cursor = db
							.rawQuery(
									"select * from wq_user_config t where t.user_id =?",
									new String[] { id });
					while (cursor.moveToNext())
					{
						// 用户配置存在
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
		}
		return is;
	}

	/**
	 * 更新
	 * 
	 * @param userConfig
	 */
	public void upd(UserConfig userConfig)
	{
		synchronized (helper)
		{
			try
			{

				if (!db.isOpen())
				{
					db = helper.getWritableDatabase();
				}

				ContentValues cv = new ContentValues();
				cv.put("xxtx", userConfig.getIs_xxtx() == null ? "1"
						: userConfig.getIs_xxtx());
				cv.put("xxtx_tzl",
						userConfig.getIs_xxtx_tzl() == null ? "1"
								: userConfig.getIs_xxtx_tzl());
				cv.put("xxtx_sy", userConfig.getIs_xxtx_sy() == null ? "1"
						: userConfig.getIs_xxtx_sy());
				cv.put("xxtx_zd", userConfig.getIs_xxtx_zd() == null ? "1"
						: userConfig.getIs_xxtx_zd());

				// The update is skipped for a null or empty user id.
				if (cv.size() > 0 && userConfig.getUser_id() != null
						&& !"".equals(userConfig.getUser_id()))
					db.update("wq_user_config", cv, "user_id=?",
							new String[] { userConfig.getUser_id() });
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
