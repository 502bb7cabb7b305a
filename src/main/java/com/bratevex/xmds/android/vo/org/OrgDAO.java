/*
 * Stores organizations in the local wq_org table, keyed by organization id together with the
 * logged-in user's id from LoginUserInfo. insertOrg calls find first and then either update or a
 * plain insert, while getLocalOrg reads rows back with optional filters. Each method locks on the
 * helper, reopens the database if an earlier call closed it, and closes it in its finally block,
 * so after find inside insertOrg the next step reopens it.
 */
package com.bratevex.xmds.android.vo.org;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bratevex.xmds.android.db.DBHelper;
import com.bratevex.xmds.android.vo.LoginUserInfo;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class OrgDAO {
	private SQLiteDatabase db;
	private DBHelper dbHelper;
	/**
	 * Supplies the user id used both to look for an existing row and to fill user_id on insert.
	 */
	private LoginUserInfo loginUserInfo;

	private Context cxt;

	public OrgDAO(Context context) {
		this.cxt = context;
		this.dbHelper = DBHelper.getInstance(cxt);
		db = dbHelper.getWritableDatabase();
		loginUserInfo = LoginUserInfo.getIntance();
	}

	/**
	 * Null or empty ids are ignored. A row for this org and the current user leads to update;
	 * otherwise a new row is inserted, with user_type set to "1" when the org has none.
	 */
	public void insertOrg(Oragnization org) {
		if (org != null && org.getId() != null	&& !"".equals(org.getId())) {
			boolean is = find(org.getId(), loginUserInfo.getUser_id());
			if (is) {
				update(org);
			} else {
				synchronized (dbHelper) {
					try {
						if (!db.isOpen()) {
							db = dbHelper.getWritableDatabase();
						}
						db.execSQL("insert into wq_org(org_id,org_name,org_info,org_pic,org_site,user_type,user_id)VALUES(?,?,?,?,?,?,?)",
								new Object[] {
										org.getId(),
										org.getName(),
										org.getIntro(),
										org.getPic_url(),
										org.getSite(),
										org.getUser_type() == null ? "1": org.getUser_type(),
										loginUserInfo.getUser_id() });
					} catch (Exception e) {

					} finally {
						if (db != null && db.isOpen()) {
							db.close();
						}
					}
				}
			}
		}
	}

	/**
	 * True when at least one row matches both ids; false when none match or the query throws.
	 */
	public boolean find(String org_id, String user_id) {
		boolean is = false;
		synchronized (dbHelper) {
			try {
				if (!db.isOpen()) {
					db = dbHelper.getWritableDatabase();
				}
				Cursor cursor = db.rawQuery("select * from wq_org t where t.org_id =? and t.user_id=?", new String[] { org_id, user_id });
				while (cursor.moveToNext()) {
					is = true;
				}
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
			} catch (Exception e) {
			} finally {
				if (db != null && db.isOpen()) {
					db.close();
				}
			}
		}
		return is;
	}

	public void update(Oragnization org) {
		// Only non-empty fields are written, so blank ones keep their stored values; the filter is
		// org_id alone, so the rows of that org for every user_id change.
		if (org != null && org.getId() != null	&& !"".equals(org.getId())) {
			synchronized (dbHelper) {
				try {
					if (!db.isOpen()) {
						db = dbHelper.getWritableDatabase();
					}
					ContentValues contentValues = new ContentValues();
					if (org.getName() != null&& !"".equals(org.getName())) {
						contentValues.put("org_name", org.getName());
					}
					if (org.getIntro() != null && !"".equals(org.getIntro())) {
						contentValues.put("org_info", org.getIntro());
					}
					if (org.getPic_url() != null && !"".equals(org.getPic_url())) {
						contentValues.put("org_pic", org.getPic_url());
					}
					if (org.getSite() != null && !"".equals(org.getSite())) {
						contentValues.put("org_site", org.getSite());
					}
					if (org.getUser_type() != null && !"".equals(org.getUser_type())) {
						contentValues.put("user_type", org.getUser_type());
					}
					// With no non-empty field there is nothing to set, so the update is skipped.
					if (contentValues.size() > 0) {
						db.update("wq_org", contentValues, "org_id=?", new String[] { org.getId() });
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

	public LinkedList<Oragnization> getLocalOrg(String org_id, String user_id) {
		LinkedList<Oragnization> list = new LinkedList<Oragnization>();
		synchronized (dbHelper) {
			try {
				if (!db.isOpen()) {
					db = dbHelper.getWritableDatabase();
				}
				// The constant 1=1 lets each optional filter be appended as " and ...": for org_id
				// "7" and a null user_id the query becomes "select * from wq_org where 1=1 and
				// org_id=?" with arguments ["7"].
				String sql = "select * from wq_org where 1=1";
				List<String> parms = new ArrayList<String>();
				if (org_id != null && !"".equals(org_id)) {
					sql = sql + " and org_id=?";
					parms.add(org_id);
				}
				if (user_id != null && !"".equals(user_id)) {
					sql = sql + " and user_id=?";
					parms.add(user_id);
				}
				// Stays null when no filter was added, so the query runs with no bound arguments
				// and returns every row.
				String[] paStrings = null;
				if (parms.size() > 0) {
					paStrings = parms.toArray(new String[parms.size()]);
				}
				Cursor cursor = db.rawQuery(sql, paStrings);
				while (cursor.moveToNext()) {
					Oragnization VO = new Oragnization();
					VO.setId(cursor.getString(cursor.getColumnIndex("org_id")));
					VO.setName(cursor.getString(cursor.getColumnIndex("org_name")));
					VO.setIntro(cursor.getString(cursor.getColumnIndex("org_info")));
					VO.setPic_url(cursor.getString(cursor.getColumnIndex("org_pic")));
					VO.setSite(cursor.getString(cursor.getColumnIndex("org_site")));
					VO.setUser_type(cursor.getString(cursor.getColumnIndex("user_type")));
					VO.setUser_id(cursor.getString(cursor.getColumnIndex("user_id")));
					list.add(VO);
				}
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
			} catch (Exception e) {

			} finally {
				if (db != null && db.isOpen()) {
					db.close();
				}
			}
		}
		// Empty when no row matches or the query fails.
		return list;
	}
}
