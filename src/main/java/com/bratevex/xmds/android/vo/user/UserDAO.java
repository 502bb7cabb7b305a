/*
 * Loads and stores rows of the user table keyed by USER_ID. It uses the shared DBHelper as a lock
 * and reopens the cached database at the start of each call, because every call closes it in
 * finally.
 */
package com.bratevex.xmds.android.vo.user;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bratevex.xmds.android.command.BNLog;
import com.bratevex.xmds.android.db.DBHelper;

public class UserDAO
{
	private DBHelper helper;

	private SQLiteDatabase db;

	public UserDAO(Context cxt)
	{
		helper = DBHelper.getInstance(cxt);
		db = helper.getWritableDatabase();
	}

	/**
	 * 根据userId获取用户信息
	 * 
	 * @param UserId
	 * @return
	 */
	public User getUserByUserId(String UserId)
	{
		User VO = null;
		synchronized (helper)
		{
			try
			{
				if (!db.isOpen())
				{
					db = helper.getWritableDatabase();
				}

				String sql = "select * from user where USER_ID=?";
				// String.valueOf turns a null id into the text "null", so a null id searches for
				// that literal value instead of failing.
				Cursor cursor = db.rawQuery(sql,
						new String[] { String.valueOf(UserId) });

				while (cursor.moveToNext())
				{
					VO = new User();

					// The id comes from the argument, not the column. With no matching row, or on
					// any exception, the method returns null.
					VO.setUser_id(UserId);
					VO.setRealname(cursor.getString(cursor
							.getColumnIndex("REALNAME")));
					VO.setPhoto(cursor.getString(cursor.getColumnIndex("PHOTO")));
					VO.setKouhao(cursor.getString(cursor
							.getColumnIndex("KOUHAO")));
					VO.setMail(cursor.getString(cursor.getColumnIndex("MAIL")));
					VO.setMobile(cursor.getString(cursor
							.getColumnIndex("MOBILE")));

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
		return VO;
	}

	/**
	 * 保存用户信息
	 */
	public void saveUser(User user)
	{
		if (user != null)
		{
			synchronized (helper)
			{
				try
				{
					if (!db.isOpen())
					{
						db = helper.getWritableDatabase();
					}

					// Null kouhao, mail and mobile are stored as empty strings. Id, realname and
					// photo pass through String.valueOf below, so a null one becomes the text
					// "null".
					String kouhao = "";
					String mail = "";
					String mobile = "";
					if (user.getKouhao() == null)
					{
						kouhao = "";
					}
					else
					{
						kouhao = user.getKouhao();
					}
					if (user.getMail() == null)
					{
						mail = "";
					}
					else
					{
						mail = user.getMail();
					}
					if (user.getMobile() == null)
					{
						mobile = "";
					}
					else
					{
						mobile = user.getMobile();
					}

					// Always inserts without first checking for an existing row, unlike the save
					// and add methods of the other DAOs here.
					String sql = "insert into user(USER_ID,REALNAME,PHOTO,KOUHAO,MAIL,MOBILE)VALUES(?,?,?,?,?,?)";
					BNLog.e("insert user", sql);
					db.execSQL(sql, new Object[] {
							String.valueOf(user.getUser_id()),
							String.valueOf(user.getRealname()),
							String.valueOf(user.getPhoto()), kouhao, mail,
							mobile });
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
}
