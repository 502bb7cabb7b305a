/*
 * Reads and writes wq_latter rows for the logged-in user, whose id from the LoginUserInfo
 * singleton is part of every query, insert, update and delete. Each method locks on the shared
 * DBHelper and reopens the database if an earlier call closed it. It closes the database again
 * when done, so calls start and end with a closed connection. Exceptions inside the lock are
 * caught and dropped, so callers only see an empty or partial result. add() relies on find() to
 * choose between insert and update, and delSession() also clears unread state through UnReadDao.
 */
package com.bratevex.xmds.android.vo.latter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bratevex.xmds.android.db.DBHelper;
import com.bratevex.xmds.android.vo.LoginUserInfo;
import com.bratevex.xmds.android.vo.unread.UnReadDao;

import java.util.LinkedList;

public class LatterDAO
{
	private Context context;
	private DBHelper dbHelper;
	/**
	 * Opened in the constructor but closed by each method, so every method checks isOpen() and
	 * reopens it before use.
	 */
	private SQLiteDatabase db;
	private LoginUserInfo loginUserInfo;

	public LatterDAO(Context context)
	{
		this.context = context;
		dbHelper = DBHelper.getInstance(context);
		db = dbHelper.getWritableDatabase();
		loginUserInfo = LoginUserInfo.getIntance();
	}

	// 查询会话消息
	public LinkedList<Latter> qry(String session_id)
	{
		LinkedList<Latter> list = null;
		// Returns null for a null or empty session id, but an empty list when the session just has
		// no rows.
		if (session_id != null && !"".equals(session_id))
		{
			list = new LinkedList<Latter>();
			synchronized (dbHelper)
			{
				try
				{
					if (!db.isOpen())
					{
						db = dbHelper.getWritableDatabase();
					}
					// Rows come newest first by send_time, the same order qrySessionLast relies
					// on.
					Cursor cursor = db.rawQuery("select * from wq_latter where session_id=? and user_id=? order by send_time desc",
							new String[] { session_id, loginUserInfo.getUser_id() });
					while (cursor.moveToNext())
					{
						Latter latter = new Latter();
						latter.setId(cursor.getString(cursor.getColumnIndex("id")));
						latter.setContent(cursor.getString(cursor.getColumnIndex("content")));
						latter.setReceive_id(cursor.getString(cursor.getColumnIndex("receive_id")));
						latter.setSend_id(cursor.getString(cursor.getColumnIndex("send_id")));
						latter.setSend_nick(cursor.getString(cursor.getColumnIndex("send_nick")));
						latter.setSend_photo(cursor.getString(cursor.getColumnIndex("send_photo")));
						latter.setSend_time(cursor.getString(cursor.getColumnIndex("send_time")));
						latter.setSession_id(cursor.getString(cursor.getColumnIndex("session_id")));
						latter.setSned_realname(cursor.getString(cursor.getColumnIndex("sned_realname")));
						latter.setUser_id(cursor.getString(cursor.getColumnIndex("user_id")));
						latter.setIsRead(cursor.getString(cursor.getColumnIndex("isread")));
						list.add(latter);
					}
					// If reading a row throws, the catch skips this close and the list keeps the
					// rows read so far.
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
					// Because of this close, the next DAO call reopens the database through its
					// isOpen() check.
					if (db != null && db.isOpen())
					{
						db.close();
					}
				}
			}
		}
		return list;
	}

	// 查询消息 最后一条
	public Latter qrySessionLast(String session_id)
	{
		// Stays null when the session has no rows or the query fails.
		Latter latter = null;
		synchronized (dbHelper)
		{
			try
			{
				if (!db.isOpen())
				{
					db = dbHelper.getWritableDatabase();
				}
				Cursor cursor = db.rawQuery("select * from wq_latter where session_id=? and user_id=? order by send_time desc",
						new String[] { session_id, loginUserInfo.getUser_id() });
				// 按时间倒序，第一行即最新一条
				if (cursor.moveToNext())
				{
					latter = new Latter();
					latter.setId(cursor.getString(cursor.getColumnIndex("id")));
					latter.setContent(cursor.getString(cursor.getColumnIndex("content")));
					latter.setReceive_id(cursor.getString(cursor.getColumnIndex("receive_id")));
					latter.setSend_id(cursor.getString(cursor.getColumnIndex("send_id")));
					latter.setSend_nick(cursor.getString(cursor.getColumnIndex("send_nick")));
					latter.setSend_photo(cursor.getString(cursor.getColumnIndex("send_photo")));
					latter.setSend_time(cursor.getString(cursor.getColumnIndex("send_time")));
					latter.setSession_id(cursor.getString(cursor.getColumnIndex("session_id")));
					latter.setSned_realname(cursor.getString(cursor.getColumnIndex("sned_realname")));
					latter.setUser_id(cursor.getString(cursor.getColumnIndex("user_id")));
					latter.setIsRead(cursor.getString(cursor.getColumnIndex("isread")));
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
		return latter;
	}

	// 新增数据
	public void add(Latter latter)
	{
		// find() closes the database before returning, so the insert branch reopens it. An
		// existing id goes to upd() instead, so adding the same id twice leaves one row.
		if (find(latter.getId()))
		{
			upd(latter);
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
					// user_id comes from the logged-in user rather than the Latter, so inserted
					// rows always match the filter the reads use.
					db.execSQL("insert into wq_latter(id,content,receive_id,send_id,send_nick,send_photo," +
							"send_time,sned_realname,session_id,user_id,isread) values(?,?,?,?,?,?,?,?,?,?,?)",
							new Object[] { latter.getId(), latter.getContent(), latter.getReceive_id(), latter.getSend_id(),
									latter.getSend_nick(), latter.getSend_photo(), latter.getSend_time(),
									latter.getSned_realname(), latter.getSession_id(), loginUserInfo.getUser_id(),
									latter.getIsRead() });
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

	// 根据ID是否存在
	public boolean find(String id)
	{
		// A null or empty id returns false without touching the database.
		boolean is = false;
		if (id != null && !"".equals(id))
		{
			synchronized (dbHelper)
			{
				try
				{
					if (!db.isOpen())
					{
						db = dbHelper.getWritableDatabase();
					}
					Cursor cursor = db.rawQuery("select * from wq_latter where id=? and user_id=?", new String[] { id,
							loginUserInfo.getUser_id() });
					// Any matching row sets the flag; the loop only drains the cursor.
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
		}
		return is;
	}

	// 更新数据
	public void upd(Latter latter)
	{
		synchronized (dbHelper)
		{
			try
			{
				if (!db.isOpen())
				{
					db = dbHelper.getWritableDatabase();
				}
				ContentValues contentValues = new ContentValues();
				// id is not put; it is used only in the where clause below.
				contentValues.put("content", latter.getContent());
				contentValues.put("receive_id", latter.getReceive_id());
				contentValues.put("send_id", latter.getSend_id());
				contentValues.put("send_nick", latter.getSend_nick());
				contentValues.put("send_photo", latter.getSend_photo());
				contentValues.put("send_time", latter.getSend_time());
				contentValues.put("sned_realname", latter.getSned_realname());
				contentValues.put("session_id", latter.getSession_id());
				if (contentValues.size() > 0)
				{
					// Like the other methods, this matches on the logged-in user's id. isread and
					// user_id are never changed.
					db.update("wq_latter", contentValues, "id=? and user_id=?",
							new String[] { latter.getId(), loginUserInfo.getUser_id() });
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

	// 移除会话 wq_latter session_id
	public void delSession(String session_id)
	{
		synchronized (dbHelper)
		{
			try
			{
				if (!db.isOpen())
				{
					db = dbHelper.getWritableDatabase();
				}
				// Removes only the current user's rows for this session.
				db.delete("wq_latter", "session_id=? and user_id=?",
						new String[] { session_id, loginUserInfo.getUser_id() });
				// The close sits inside the try, so if the delete throws, both this close and the
				// unread cleanup below are skipped.
				if (db != null && db.isOpen())
				{
					db.close();
				}
				// Clears the session's unread record, keyed by user id and org id as well, after
				// the database is closed.
				new UnReadDao(context).del(session_id, loginUserInfo.getUser_id(), loginUserInfo.getOrg_id());
			}
			catch (Exception e)
			{
			}
		}
	}
}
