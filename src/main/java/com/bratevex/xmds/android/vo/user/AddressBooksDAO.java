/*
 * Reads and writes address book entries through a SQLiteDatabase obtained from DBHelper, using one
 * pattern throughout: lock the helper instance, reopen the database if it was closed, run one
 * statement, and close it in finally. List reads go through qry, which maps rows to AddressBooks
 * and returns what it read even if an exception stops it. qryAddressList instead hands back a live
 * Cursor and leaves the database open for it.
 */
package com.bratevex.xmds.android.vo.user;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bratevex.xmds.android.db.DBHelper;
import com.bratevex.xmds.android.vo.LoginUserInfo;

import java.util.LinkedList;

/**
 * 通讯录表 wq_addressbooks 操作类。show_type：1 组织，2 群，3 个人；show_id 为组织id、群id或本人user_id。
 */
public class AddressBooksDAO {
	private DBHelper dbHelper;
	private SQLiteDatabase db;
	/**
	 * Taken once in the constructor; findParam reads the current user's id from this object at
	 * each call.
	 */
	private LoginUserInfo loginUserInfo;

	public AddressBooksDAO(Context context) {
		this.dbHelper = DBHelper.getInstance(context);
		this.db = dbHelper.getWritableDatabase();
		this.loginUserInfo = LoginUserInfo.getIntance();
	}

	public LinkedList<AddressBooks> qryList(String show_type, String show_id) {
		// BID is never written by save, so this order comes from however the table itself fills
		// that column.
		return qry("select * from wq_addressbooks where show_type=? and show_id=? order by BID",
				new String[] { show_type, show_id });
	}

	public LinkedList<AddressBooks> qryListByName(String name, String show_type, String show_id) {
		// The name is concatenated into the pattern, so null becomes "%null%", and any % or _ in a
		// name acts as a LIKE wildcard.
		return qry("select * from wq_addressbooks where show_type=? and show_id=? and username like ? order by BID",
				new String[] { show_type, show_id, "%" + name + "%" });
	}

	// 返回的游标供 CursorTreeAdapter 使用，所以不关闭数据库；_id 为通讯录id
	public Cursor qryAddressList(String show_type, String show_id) {
		// The caller owns the cursor and must close it, and null comes back on any failure; the
		// _id alias supplies the column name that Android's CursorAdapter classes require.
		synchronized (dbHelper) {
			try {
				if (!db.isOpen()) {
					db = dbHelper.getWritableDatabase();
				}
				Cursor cursor = db.rawQuery("select id as _id,username,mobile,mail,user_id from wq_addressbooks where show_type=? and show_id=? order by BID",
						new String[] { show_type, show_id });
				// 在锁内执行查询，以免其他线程先关闭了数据库
				cursor.getCount();
				return cursor;
			} catch (Exception e) {
				return null;
			}
		}
	}

	public AddressBooks getAddressbook(String id) {
		LinkedList<AddressBooks> list = qry("select * from wq_addressbooks where id=?", new String[] { id });
		// With no order by, duplicates of one id return whichever row SQLite yields first; when no
		// row matches, the result is null.
		return list.isEmpty() ? null : list.getFirst();
	}

	// 该用户是否已在当前登录者的个人通讯录中
	public boolean findParam(String user_id) {
		// For a logged-in user "u1", findParam("u7") is true only when a row has show_type '3',
		// show_id "u1" and user_id "u7".
		return !qry("select * from wq_addressbooks where show_type='3' and show_id=? and user_id=?",
				new String[] { loginUserInfo.getUser_id(), user_id }).isEmpty();
	}

	public void delBatch(String show_type, String show_id) {
		synchronized (dbHelper) {
			try {
				if (!db.isOpen()) {
					db = dbHelper.getWritableDatabase();
				}
				db.delete("wq_addressbooks", "show_type=? and show_id=?", new String[] { show_type, show_id });
			} catch (Exception e) {
			} finally {
				if (db != null && db.isOpen()) {
					db.close();
				}
			}
		}
	}

	public void save(AddressBooks VO) {
		synchronized (dbHelper) {
			try {
				if (!db.isOpen()) {
					db = dbHelper.getWritableDatabase();
				}
				ContentValues values = new ContentValues();
				values.put("id", VO.getId());
				values.put("user_id", VO.getUser_id());
				values.put("username", VO.getUsername());
				values.put("user_photo", VO.getUser_photo());
				values.put("mobile", VO.getMobile());
				values.put("mail", VO.getMail());
				values.put("show_type", VO.getShow_type());
				values.put("show_id", VO.getShow_id());
				values.put("show_name", VO.getShow_name());
				// insert reports a row the schema rejects by returning -1, which is not checked
				// here, so in that case the call adds nothing.
				db.insert("wq_addressbooks", null, values);
			} catch (Exception e) {
			} finally {
				if (db != null && db.isOpen()) {
					db.close();
				}
			}
		}
	}

	// 修改联系人的姓名、手机和邮箱
	public void upd(AddressBooks VO) {
		// Unlike UnReadDao.upd, null values are written too, so a null mobile clears the stored
		// one; the row is matched by id alone, whatever its show_type.
		synchronized (dbHelper) {
			try {
				if (!db.isOpen()) {
					db = dbHelper.getWritableDatabase();
				}
				ContentValues values = new ContentValues();
				values.put("username", VO.getUsername());
				values.put("mobile", VO.getMobile());
				values.put("mail", VO.getMail());
				db.update("wq_addressbooks", values, "id=?", new String[] { VO.getId() });
			} catch (Exception e) {
			} finally {
				if (db != null && db.isOpen()) {
					db.close();
				}
			}
		}
	}

	private LinkedList<AddressBooks> qry(String sql, String[] args) {
		LinkedList<AddressBooks> list = new LinkedList<AddressBooks>();
		synchronized (dbHelper) {
			try {
				if (!db.isOpen()) {
					db = dbHelper.getWritableDatabase();
				}
				// Columns are mapped by name, so any query passed here must select all nine. A
				// missing column makes getColumnIndex return -1 and the read stop there, returning
				// only the rows already mapped.
				Cursor cursor = db.rawQuery(sql, args);
				while (cursor.moveToNext()) {
					AddressBooks VO = new AddressBooks();
					VO.setId(cursor.getString(cursor.getColumnIndex("id")));
					VO.setUser_id(cursor.getString(cursor.getColumnIndex("user_id")));
					VO.setUsername(cursor.getString(cursor.getColumnIndex("username")));
					VO.setUser_photo(cursor.getString(cursor.getColumnIndex("user_photo")));
					VO.setMobile(cursor.getString(cursor.getColumnIndex("mobile")));
					VO.setMail(cursor.getString(cursor.getColumnIndex("mail")));
					VO.setShow_type(cursor.getString(cursor.getColumnIndex("show_type")));
					VO.setShow_id(cursor.getString(cursor.getColumnIndex("show_id")));
					VO.setShow_name(cursor.getString(cursor.getColumnIndex("show_name")));
					list.add(VO);
				}
				cursor.close();
			} catch (Exception e) {
			} finally {
				if (db != null && db.isOpen()) {
					db.close();
				}
			}
		}
		return list;
	}
}
