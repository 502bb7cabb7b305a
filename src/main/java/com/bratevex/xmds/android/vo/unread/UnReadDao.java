/*
 * Reads and writes the conversation list table through one SQLiteDatabase obtained from DBHelper.
 * Every method locks the helper instance, reopens the database if an earlier call closed it, runs
 * one statement and closes it again in finally. Writes build their values with toValues, which
 * drops null and empty fields, and reads map rows in qry. Exceptions are caught inside each
 * method: a failed write changes nothing visible, and a failed read returns the rows gathered so
 * far.
 */
package com.bratevex.xmds.android.vo.unread;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bratevex.xmds.android.db.DBHelper;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * 会话列表表 wq_unreadmessage 操作类。一行为一个会话，以 id 与 user_id 区分；org_id 为空的会话（如私信）属于每个组织。
 */
public class UnReadDao {
	private DBHelper dbHelper;
	/**
	 * Shared by all methods and closed at the end of each one, so it must be checked with isOpen
	 * and reopened before use.
	 */
	private SQLiteDatabase db;

	public UnReadDao(Context cxt) {
		dbHelper = DBHelper.getInstance(cxt);
		db = dbHelper.getWritableDatabase();
	}

	public void add(UnReadMessageVO VO) {
		// Locking the helper object rather than this DAO makes every object that locks the same
		// helper wait, so one caller's close cannot cut off another's statement.
		synchronized (dbHelper) {
			try {
				if (!db.isOpen()) {
					db = dbHelper.getWritableDatabase();
				}
				ContentValues values = toValues(VO);
				// id and user_id are put even when null or empty, unlike the fields toValues
				// filters, because they are the keys that upd and del match on later.
				values.put("id", VO.getId());
				values.put("user_id", VO.getUser_id());
				db.insert("wq_unreadmessage", null, values);
			} catch (Exception e) {
			} finally {
				if (db != null && db.isOpen()) {
					db.close();
				}
			}
		}
	}

	// 只写入非空的值
	public void upd(UnReadMessageVO VO) {
		// A field cannot be cleared through this method: a VO with name "" leaves the stored name
		// as it was, and a VO holding only id and user_id gives an empty value set, so no update
		// runs.
		synchronized (dbHelper) {
			try {
				if (!db.isOpen()) {
					db = dbHelper.getWritableDatabase();
				}
				ContentValues values = toValues(VO);
				if (values.size() > 0) {
					db.update("wq_unreadmessage", values, "id=? and user_id=?", new String[] { VO.getId(), VO.getUser_id() });
				}
			} catch (Exception e) {
			} finally {
				if (db != null && db.isOpen()) {
					db.close();
				}
			}
		}
	}

	public void del(String id, String user_id, String org_id) {
		synchronized (dbHelper) {
			try {
				if (!db.isOpen()) {
					db = dbHelper.getWritableDatabase();
				}
				if (org_id == null) {
					// A null org_id matches only rows without an org. With an org_id given,
					// del("5", "u1", "o2") removes that id and user's rows of org o2 and its
					// org-less rows, but not a row of org o3.
					db.delete("wq_unreadmessage", "id=? and user_id=? and org_id is null", new String[] { id, user_id });
				} else {
					db.delete("wq_unreadmessage", "id=? and user_id=? and (org_id=? or org_id is null)", new String[] { id, user_id, org_id });
				}
			} catch (Exception e) {
			} finally {
				if (db != null && db.isOpen()) {
					db.close();
				}
			}
		}
	}

	public LinkedList<UnReadMessageVO> getList(String user_id, String org_id) {
		return getListSelect(user_id, org_id, null);
	}

	// name 不为空时按会话名称模糊查询
	public LinkedList<UnReadMessageVO> getListSelect(String user_id, String org_id, String name) {
		// args grows in step with the ? placeholders added to sql, so each condition must add its
		// argument in the same order it appears.
		List<String> args = new ArrayList<String>();
		String sql = "select * from wq_unreadmessage where user_id=?";
		args.add(user_id);
		if (org_id == null) {
			sql += " and org_id is null";
		} else {
			sql += " and (org_id=? or org_id is null)";
			args.add(org_id);
		}
		if (name != null && !"".equals(name)) {
			sql += " and name like ?";
			// Empty and null names both skip the filter. A name such as "Li" becomes "%Li%", and
			// any % or _ inside it acts as a LIKE wildcard.
			args.add("%" + name + "%");
		}
		return qry(sql + " order by add_time desc", args.toArray(new String[args.size()]));
	}

	public LinkedList<UnReadMessageVO> getListByGroupType(String user_id, String group_type) {
		return qry("select * from wq_unreadmessage where user_id=? and group_type=? order by add_time desc",
				new String[] { user_id, group_type });
	}

	/**
	 * id and user_id are left out, so upd can reuse these values without rewriting the key; add
	 * supplies the keys itself.
	 */
	private ContentValues toValues(UnReadMessageVO VO) {
		ContentValues values = new ContentValues();
		put(values, "lastmsg", VO.getLastmsg());
		put(values, "name", VO.getName());
		put(values, "add_time", VO.getAddtime());
		put(values, "send_user_realname", VO.getSend_user_realname());
		put(values, "org_id", VO.getOrg_id());
		put(values, "pic", VO.getPic());
		put(values, "isread", VO.getIsread());
		put(values, "isloadserver", VO.getIsUploadServer());
		put(values, "group_type", VO.getGroup_type());
		put(values, "level", VO.getLevel());
		return values;
	}

	private void put(ContentValues values, String column, String value) {
		if (value != null && !"".equals(value)) {
			values.put(column, value);
		}
	}

	private LinkedList<UnReadMessageVO> qry(String sql, String[] args) {
		LinkedList<UnReadMessageVO> list = new LinkedList<UnReadMessageVO>();
		synchronized (dbHelper) {
			try {
				if (!db.isOpen()) {
					db = dbHelper.getWritableDatabase();
				}
				Cursor cursor = db.rawQuery(sql, args);
				while (cursor.moveToNext()) {
					UnReadMessageVO VO = new UnReadMessageVO();
					VO.setId(cursor.getString(cursor.getColumnIndex("id")));
					VO.setLastmsg(cursor.getString(cursor.getColumnIndex("lastmsg")));
					VO.setName(cursor.getString(cursor.getColumnIndex("name")));
					VO.setAddtime(cursor.getString(cursor.getColumnIndex("add_time")));
					VO.setSend_user_realname(cursor.getString(cursor.getColumnIndex("send_user_realname")));
					VO.setOrg_id(cursor.getString(cursor.getColumnIndex("org_id")));
					VO.setUser_id(cursor.getString(cursor.getColumnIndex("user_id")));
					VO.setPic(cursor.getString(cursor.getColumnIndex("pic")));
					VO.setIsread(cursor.getString(cursor.getColumnIndex("isread")));
					VO.setIsUploadServer(cursor.getString(cursor.getColumnIndex("isloadserver")));
					VO.setGroup_type(cursor.getString(cursor.getColumnIndex("group_type")));
					VO.setLevel(cursor.getString(cursor.getColumnIndex("level")));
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
