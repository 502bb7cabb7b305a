/*
 * Reads and writes the wq_group table, plus wq_group_user and user, through one SQLite database
 * obtained from a DBHelper instance. Every method locks on that helper object and reopens the
 * database if an earlier call closed it. It then runs its SQL and usually closes the database
 * again in a finally block, so the db handle is normally closed between calls. qryGroupListByParms
 * is the exception: it leaves the database open and returns its cursor. Readers map each row onto
 * a Group or GroupUser and catch exceptions without rethrowing, returning an empty or partial
 * collection, null, false or a default string, and several queries add the user's type '6' groups
 * from any org through a UNION.
 */
package com.bratevex.xmds.android.vo.group;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bratevex.xmds.android.command.BNLog;
import com.bratevex.xmds.android.db.DBHelper;
import com.bratevex.xmds.android.vo.LoginUserInfo;
import com.bratevex.xmds.android.vo.immessage.MessageDao;
import com.bratevex.xmds.android.vo.unread.UnReadDao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class GroupDAO {
	/**
	 * Serves both as the source of the database and as the lock object, so calls only exclude each
	 * other when they synchronize on this same helper object.
	 */
	private DBHelper dbHelper = null;

	/**
	 * Opened in the constructor and closed at the end of most methods, which is why each method
	 * first checks isOpen and reopens it through dbHelper.
	 */
	private SQLiteDatabase db = null;
	/**
	 * Kept so that del can construct UnReadDao and MessageDao for its cleanup.
	 */
	private Context context;
	/**
	 * Captured once at construction; qry filters by its user id, and del passes its user and org
	 * ids to the unread cleanup.
	 */
	private LoginUserInfo loginUserInfo = null;

	/**
	 * Opens a writable database up front; methods still test and reopen it because each one closes
	 * it when done.
	 */
	public GroupDAO(Context context) {
		this.dbHelper = DBHelper.getInstance(context);
		this.db = dbHelper.getWritableDatabase();
		this.loginUserInfo = LoginUserInfo.getIntance();
		this.context = context;
	}

	/**
	 * Returns the login user's groups whose name contains name, optionally limited to a
	 * comma-separated list of types, each bound through its own ? placeholder. Example: type "1,3"
	 * and name "ab" give ... current_user_id=? and t.type in (?,?) and t.name like ? with [userId,
	 * "1", "3", "%ab%"]. A null name becomes the pattern %null% by string concatenation. No ORDER
	 * BY is applied, and a failure returns the rows read so far.
	 */
	public LinkedList<Group> qry(String name, String type) {
		LinkedList<Group> list = new LinkedList<Group>();
		synchronized (dbHelper) {
			try {
				if (!db.isOpen()) {
					db = dbHelper.getWritableDatabase();
				}
				List<String> paramList = new ArrayList<String>();
				String sql = "select * from wq_group t where current_user_id=?";
				paramList.add(String.valueOf(loginUserInfo.getUser_id()));

				// type
				if (type != null && !"".equals(type)) {
					String[] types = type.split(",");
					if (types.length > 0) {
						String type_parms = "";
						for (int i = 0; i < types.length; i++) {
							if (i == types.length - 1) {
								type_parms += "?";
							} else {
								type_parms += "?,";
							}
							paramList.add(types[i]);
						}

						sql += " and t.type in (" + type_parms + ")";
					}
				}

				sql += " and t.name like ?";
				paramList.add("%" + name + "%");

				Cursor cursor = db.rawQuery(sql,
						paramList.toArray(new String[paramList.size()]));

				Group VO = null;
				while (cursor.moveToNext()) {
					VO = new Group();
					VO.setId(cursor.getString(cursor.getColumnIndex("id")));
					VO.setPhoto(cursor.getString(cursor
							.getColumnIndex("photo")));
					VO.setName(cursor.getString(cursor.getColumnIndex("name")));
					VO.setTx(cursor.getString(cursor.getColumnIndex("tx")));
					VO.setOrg_id(cursor.getString(cursor
							.getColumnIndex("org_id")));
					VO.setType(cursor.getString(cursor.getColumnIndex("type")));
					VO.setCurrent_user_id(cursor.getString(cursor
							.getColumnIndex("current_user_id")));
					// yxj is read as an integer and stored on the Group as its string form.
					VO.setYxj(String.valueOf(cursor.getInt(cursor
							.getColumnIndex("yxj"))));
					list.add(VO);
				}
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
				cursor.close();
			} catch (Exception e) {
			} finally {
				// Closing here forces the next call on this DAO to reopen the database through the
				// isOpen check.
				if (db != null && db.isOpen()) {
					db.close();
				}
			}
		}
		return list;
	}

	// 判断某个入组信息是否存在
	public boolean find(String id, String current_user_id) {
		// Both ids must be non-null and non-empty, otherwise false is returned without a query;
		// the result is true when at least one row matches the pair, and false also when the query
		// throws.
		boolean is = false;
		if (id != null && !"".equals(id) && current_user_id != null
				&& !"".equals(current_user_id)) {
			synchronized (dbHelper) {
				try {
					if (!db.isOpen()) {
						db = dbHelper.getWritableDatabase();
					}
					String sql = "select * from wq_group t where t.id = ? and t.current_user_id=? ";
					Cursor cursor = db.rawQuery(sql, new String[] { id,
							current_user_id });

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
		}
		return is;
	}

	/**
	 * Loads every wq_group row of every user into a map keyed by group id; when several rows share
	 * an id, for example the same group stored for two users, the row read last replaces the
	 * earlier one.
	 */
	public Map<String, Object> getList() {
		Map<String, Object> map = new HashMap<String, Object>();
		synchronized (dbHelper) {
			try {
				if (!db.isOpen()) {
					db = dbHelper.getWritableDatabase();
				}
				Cursor cursor = db.rawQuery("select * from wq_group ", null);

				Group VO = null;
				while (cursor.moveToNext()) {
					VO = new Group();
					VO.setId(cursor.getString(cursor.getColumnIndex("id")));
					VO.setPhoto(cursor.getString(cursor
							.getColumnIndex("photo")));
					VO.setName(cursor.getString(cursor.getColumnIndex("name")));
					VO.setTx(cursor.getString(cursor.getColumnIndex("tx")));
					VO.setOrg_id(cursor.getString(cursor
							.getColumnIndex("org_id")));
					VO.setType(cursor.getString(cursor.getColumnIndex("type")));
					VO.setCurrent_user_id(cursor.getString(cursor
							.getColumnIndex("current_user_id")));
					VO.setYxj(String.valueOf(cursor.getInt(cursor
							.getColumnIndex("yxj"))));
					map.put(cursor.getString(cursor.getColumnIndex("id")), VO);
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
		return map;
	}

	/**
	 * Adds a condition only for each argument that is non-null and non-empty, so all three empty
	 * matches every row; where 1=1 lets every condition begin with and. VO is overwritten on each
	 * row, so the last row read is returned, and null means no match or a failure.
	 */
	public Group qryGroupOne(String id, String org_id, String current_user_id) {
		Group VO = null;
		synchronized (dbHelper) {
			try {
				if (!db.isOpen()) {
					db = dbHelper.getWritableDatabase();
				}
				String sql = "select * from wq_group where 1=1";

				List<String> paramList = new ArrayList<String>();
				if (id != null && !"".equals(id)) {
					paramList.add(id);
					sql += " and id=?";
				}

				if (org_id != null && !"".equals(org_id)) {
					paramList.add(org_id);
					sql += " and org_id=?";
				}

				if (current_user_id != null && !"".equals(current_user_id)) {
					paramList.add(current_user_id);
					sql += " and current_user_id=?";
				}

				Cursor cursor = db.rawQuery(sql,
						paramList.toArray(new String[paramList.size()]));
				while (cursor.moveToNext()) {
					VO = new Group();
					VO.setId(cursor.getString(cursor.getColumnIndex("id")));
					VO.setPhoto(cursor.getString(cursor
							.getColumnIndex("photo")));
					VO.setName(cursor.getString(cursor.getColumnIndex("name")));
					VO.setTx(cursor.getString(cursor.getColumnIndex("tx")));
					VO.setOrg_id(cursor.getString(cursor
							.getColumnIndex("org_id")));
					VO.setType(cursor.getString(cursor.getColumnIndex("type")));
					VO.setCurrent_user_id(cursor.getString(cursor
							.getColumnIndex("current_user_id")));
					VO.setYxj(String.valueOf(cursor.getInt(cursor
							.getColumnIndex("yxj"))));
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
		return VO;
	}

	// 获取当前登录人员所有入组信息
	public HashMap<String, Group> getAllGroups(String user_id, String org_id,
			String type) {
		// Combines the user's groups in org_id with the user's type '6' groups from any org. UNION
		// drops only rows identical in every column, and rows that still share an id collapse in
		// the map to the one read last.
		HashMap<String, Group> map = new HashMap<String, Group>();
		synchronized (dbHelper) {
			try {
				if (!db.isOpen()) {
					db = dbHelper.getWritableDatabase();
				}
				String sql = "select * from wq_group where current_user_id=? and org_id=? union select * from wq_group where current_user_id=? and type='6'";
				Cursor cursor = db.rawQuery(sql, new String[] { user_id,
						org_id, user_id });

				Group VO = null;
				while (cursor.moveToNext()) {
					VO = new Group();
					VO.setId(cursor.getString(cursor.getColumnIndex("id")));
					VO.setPhoto(cursor.getString(cursor
							.getColumnIndex("photo")));
					VO.setName(cursor.getString(cursor.getColumnIndex("name")));
					VO.setTx(cursor.getString(cursor.getColumnIndex("tx")));
					VO.setOrg_id(cursor.getString(cursor
							.getColumnIndex("org_id")));
					VO.setType(cursor.getString(cursor.getColumnIndex("type")));
					VO.setCurrent_user_id(cursor.getString(cursor
							.getColumnIndex("current_user_id")));
					VO.setYxj(String.valueOf(cursor.getInt(cursor
							.getColumnIndex("yxj"))));
					map.put(cursor.getString(cursor.getColumnIndex("id")), VO);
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
		return map;
	}

	/**
	 * Builds a filter from the optional keys type, tx, org_id, current_user_id and yxj, turning
	 * comma-separated values into IN lists. When type contains 6, a second SELECT for type '6'
	 * rows is unioned on. That arm repeats only the tx, current_user_id and yxj filters, not type
	 * or org_id, so the user's type '6' groups appear whatever their org. A failure, such as a
	 * non-numeric yxj, returns the rows read so far.
	 */
	public LinkedList<Group> qryListByParms(Map<String, String> map) {
		LinkedList<Group> list = new LinkedList<Group>();
		synchronized (dbHelper) {
			try {
				if (!db.isOpen()) {
					db = dbHelper.getWritableDatabase();
				}
				String sql = "select * from wq_group t where 1=1";

				// The union text and unionParamList are filled alongside the main filter even when
				// no union follows. They are attached only when is_union is set, which keeps
				// placeholders and values in the same order.
				String union_sql = "";
				boolean is_union = false;
				List<String> paramList = new ArrayList<String>();
				List<String> unionParamList = new ArrayList<String>();
				// 以组织type值为条件的组
				if (map.containsKey("type")) {
					String type = (String) map.get("type");
					String[] types = type.split(",");
					if (types.length > 0) {
						String type_parms = "";
						for (int i = 0; i < types.length; i++) {
							if (i == types.length - 1) {
								type_parms += "?";
							} else {
								type_parms += "?,";
							}
							paramList.add(types[i]);
						}

						sql += " and t.type in (" + type_parms + ")";
					}

					// 查询条件中若含有"6"(表示查询条件中包括全体联系人)
					// 则需要将所有type=6的组包括在内(全体联系人组只有一个)
					if (type.indexOf("6") != -1) {
						// The check is a substring test on the raw type string, so "6" and "1,6"
						// both turn the union on. This assignment replaces union_sql before any
						// tx, user or yxj condition is appended to it.
						is_union = true;
						union_sql = " union select * from wq_group where type='6'";
					}
				}

				// 以组织类型为条件的组
				if (map.containsKey("tx")) {
					String tx = (String) map.get("tx");
					String[] txs = tx.split(",");
					if (txs.length > 0) {
						String tx_parms = "";
						for (int i = 0; i < txs.length; i++) {
							if (i == txs.length - 1) {
								tx_parms += "?";
							} else {
								tx_parms += "?,";
							}
							// Each tx value is bound twice, once for each arm, because paramList
							// and unionParamList are concatenated in that order before the query
							// runs.
							paramList.add(txs[i]);
							unionParamList.add(txs[i]);
						}

						sql += " and t.tx in (" + tx_parms + ")";

						// 针对全体联系人的条件
						union_sql += " and tx in(" + tx_parms + ")";
					}
				}

				// 以组织id为条件的组
				if (map.containsKey("org_id")) {
					String org_id = (String) map.get("org_id");
					sql += " and t.org_id=?";
					paramList.add(String.valueOf(org_id));
				}

				// 所属者条件
				if (map.containsKey("current_user_id")) {
					String current_user_id = (String) map
							.get("current_user_id");
					sql += " and t.current_user_id=?";
					paramList.add(String.valueOf(current_user_id));

					union_sql += " and current_user_id=?";
					unionParamList.add(String.valueOf(current_user_id));
				}

				// 优先级条件
				if (map.containsKey("yxj")) {
					String yxj = (String) map.get("yxj");

					String[] yxjs = yxj.split(",");
					if (yxjs.length > 0) {
						String yxj_parms = "";
						for (int i = 0; i < yxjs.length; i++) {
							if (i == yxjs.length - 1) {
								// yxj values are parsed as integers and written into the SQL text
								// rather than bound; a value that is not a number throws
								// NumberFormatException before the query, and the catch below
								// leaves the list empty.
								yxj_parms += Integer.parseInt(yxjs[i]);
							} else {
								yxj_parms += Integer.parseInt(yxjs[i]) + ",";
							}
						}

						sql += " and t.yxj in (" + yxj_parms + ")";
						union_sql += " and yxj in(" + yxj_parms + ")";
					}
				}

				// 排序
				union_sql += " order by yxj asc";

				// 当查询条件包含了"全体联系人"时，将对应数据加进来
				if (is_union) {
					// Because order by yxj asc lives in union_sql, rows are sorted only when the
					// union is added, and in SQLite that trailing ORDER BY sorts the whole
					// compound result. Example: type "1,6", tx "2", current_user_id "u" give where
					// 1=1 and t.type in (?,?) and t.tx in (?) and t.current_user_id=? union select
					// * from wq_group where type='6' and tx in(?) and current_user_id=? order by
					// yxj asc, with [1, 6, 2, u, 2, u].
					sql += union_sql;
					paramList.addAll(unionParamList);
				}

				Cursor cursor = db.rawQuery(sql,
						paramList.toArray(new String[paramList.size()]));

				Group VO = null;
				while (cursor.moveToNext()) {
					VO = new Group();
					VO.setId(cursor.getString(cursor.getColumnIndex("id")));
					VO.setPhoto(cursor.getString(cursor
							.getColumnIndex("photo")));
					VO.setName(cursor.getString(cursor.getColumnIndex("name")));
					VO.setTx(cursor.getString(cursor.getColumnIndex("tx")));
					VO.setOrg_id(cursor.getString(cursor
							.getColumnIndex("org_id")));
					VO.setType(cursor.getString(cursor.getColumnIndex("type")));
					VO.setCurrent_user_id(cursor.getString(cursor
							.getColumnIndex("current_user_id")));
					VO.setYxj(String.valueOf(cursor.getInt(cursor
							.getColumnIndex("yxj"))));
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
		return list;
	}

	/**
	 * Applies the same filter and union rules as qryListByParms, plus an optional name LIKE filter
	 * on both arms. It returns the open Cursor instead of mapping rows, and it does not close the
	 * database, since closing it would cut the cursor off from its data. The caller owns the
	 * cursor, and the next method of this DAO still finds the database open.
	 */
	public Cursor qryGroupListByParms(Map<String, String> map) {
		synchronized (dbHelper) {
			Cursor cursor = null;
			try {
				if (!db.isOpen()) {
					db = dbHelper.getWritableDatabase();
				}

				// The group id is exposed under the column name _id, not id, and the union arm
				// selects the same columns in the same order so the two SELECTs line up.
				String sql = "select id as _id,name,photo,tx,org_id,yxj,current_user_id,type from wq_group t where 1=1";
				String union_sql = "";
				boolean is_union = false;
				List<String> paramList = new ArrayList<String>();
				List<String> unionParamList = new ArrayList<String>();
				// 以组织type值为条件的组
				if (map.containsKey("type")) {
					String type = (String) map.get("type");
					String[] types = type.split(",");
					if (types.length > 0) {
						String type_parms = "";
						for (int i = 0; i < types.length; i++) {
							if (i == types.length - 1) {
								type_parms += "?";
							} else {
								type_parms += "?,";
							}
							paramList.add(types[i]);
						}

						sql += " and t.type in (" + type_parms + ")";
					}

					// 查询条件中若含有"6"(表示查询条件中包括全体联系人)
					// 则需要将所有type=6的组包括在内(全体联系人组只有一个)
					if (type.indexOf("6") != -1) {
						is_union = true;
						union_sql = " union select id as _id,name,photo,tx,org_id,yxj,current_user_id,type from wq_group where type='6'";
					}
				}

				// 以组织类型为条件的组
				if (map.containsKey("tx")) {
					String tx = (String) map.get("tx");
					String[] txs = tx.split(",");
					if (txs.length > 0) {
						String tx_parms = "";
						for (int i = 0; i < txs.length; i++) {
							if (i == txs.length - 1) {
								tx_parms += "?";
							} else {
								tx_parms += "?,";
							}
							paramList.add(txs[i]);
							unionParamList.add(txs[i]);
						}

						sql += " and t.tx in (" + tx_parms + ")";

						// 针对全体联系人的条件
						union_sql += " and tx in(" + tx_parms + ")";
					}
				}

				// 以组织id为条件的组
				if (map.containsKey("org_id")) {
					String org_id = (String) map.get("org_id");
					sql += " and t.org_id=?";
					paramList.add(String.valueOf(org_id));
				}

				// 所属者条件
				if (map.containsKey("current_user_id")) {
					String current_user_id = (String) map
							.get("current_user_id");
					sql += " and t.current_user_id=?";
					paramList.add(String.valueOf(current_user_id));

					union_sql += " and current_user_id=?";
					unionParamList.add(String.valueOf(current_user_id));
				}

				// 优先级条件
				if (map.containsKey("yxj")) {
					String yxj = (String) map.get("yxj");

					String[] yxjs = yxj.split(",");
					if (yxjs.length > 0) {
						String yxj_parms = "";
						for (int i = 0; i < yxjs.length; i++) {
							if (i == yxjs.length - 1) {
								yxj_parms += Integer.parseInt(yxjs[i]);
							} else {
								yxj_parms += Integer.parseInt(yxjs[i]) + ",";
							}
						}

						sql += " and t.yxj in (" + yxj_parms + ")";
						union_sql += " and yxj in(" + yxj_parms + ")";
					}
				}

				// 组名称
				if (map.containsKey("name")) {
					String name = (String) map.get("name");
					// The name pattern is bound once per arm, in step with the order in which
					// paramList and unionParamList are joined.
					sql += " and t.name like ?";
					paramList.add("%" + name + "%");
					union_sql += " and name like ?";
					unionParamList.add("%" + name + "%");
				}

				// 排序
				union_sql += " order by yxj asc";

				// 当查询条件包含了"全体联系人"时，将对应数据加进来
				if (is_union) {
					sql += union_sql;
					paramList.addAll(unionParamList);
				}

				cursor = db.rawQuery(sql,
						paramList.toArray(new String[paramList.size()]));
				// Runs the query now, while no other thread can close the shared database.
				cursor.getCount();
			} catch (Exception e) {
				// A failure yields null rather than an empty cursor, so callers have to check for
				// null before reading.
				cursor = null;
			}
			return cursor;
		}
	}

	// 通过id伙着其他条件获取组信息（若入组信息不属于当前登录者，则查寻不出来）
	public Group qryGroup(String group_id, String user_id, String org_id) {
		// Requires a non-empty group_id, while user_id and org_id are only compared with "". It
		// matches the group in the given org, or a type '6' group with that id held by the user in
		// any org. With several rows the last one read wins, and unlike the other readers it
		// prints the stack trace of a failure.
		Group VO = null;
		if (group_id != null && !"".equals(group_id) && !"".equals(user_id)
				&& !"".equals(org_id)) {
			synchronized (dbHelper) {
				try {
					if (!db.isOpen()) {
						db = dbHelper.getWritableDatabase();
					}
					String sql = "select * from wq_group where id=? and current_user_id=? and org_id=?";
					String union_sql = " union select * from wq_group where id=? and current_user_id=? and type='6'";

					sql += union_sql;
					Cursor cursor = db.rawQuery(sql, new String[] { group_id,
							user_id, org_id, group_id, user_id });
					while (cursor.moveToNext()) {
						VO = new Group();
						VO.setId(cursor.getString(cursor.getColumnIndex("id")));
						VO.setPhoto(cursor.getString(cursor
								.getColumnIndex("photo")));
						VO.setName(cursor.getString(cursor
								.getColumnIndex("name")));
						VO.setTx(cursor.getString(cursor.getColumnIndex("tx")));
						VO.setOrg_id(cursor.getString(cursor
								.getColumnIndex("org_id")));
						VO.setType(cursor.getString(cursor
								.getColumnIndex("type")));
						VO.setCurrent_user_id(cursor.getString(cursor
								.getColumnIndex("current_user_id")));
						VO.setYxj(String.valueOf(cursor.getInt(cursor
								.getColumnIndex("yxj"))));
					}
					if (cursor != null && !cursor.isClosed()) {
						cursor.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (db != null && db.isOpen()) {
						db.close();
					}
				}
			}
		}

		return VO;
	}

	/**
	 * Update-or-insert keyed on the pair checked by find. An existing row goes through upd, which
	 * receives null for tx and yxj, so those columns, and any null or empty name, photo, org_id or
	 * type, keep their stored values. Otherwise a new row is inserted with yxj parsed to an
	 * integer. A null or non-numeric yxj throws inside the try, and no row is written.
	 */
	public void add(String group_id, String group_name, String photo,
			String tx, String org_id, String yxj, String current_user_id,
			String type) {
		// find takes the lock, queries and closes the database before this method locks again for
		// the insert, so the check and the insert run under separate holds of the lock.
		if (find(group_id, current_user_id)) {
			upd(group_id, group_name, photo, null, org_id, null,
					current_user_id, type);
		} else {
			synchronized (dbHelper) {
				try {
					if (!db.isOpen()) {
						db = dbHelper.getWritableDatabase();
					}
					db.execSQL(
							"insert into wq_group(id,name,photo,tx,org_id,yxj,current_user_id,type) values(?,?,?,?,?,?,?,?)",
							new Object[] {
									group_id,
									group_name,
									photo,
									tx,
									org_id,
									Integer.parseInt(yxj),
									current_user_id,
									type});
				} catch (Exception e) {
				} finally {
					if (db != null && db.isOpen()) {
						db.close();
					}
				}
			}
		}
	}
	
	/**
	 * Runs exactly the same find, then update or insert, steps as add with the same parameters.
	 */
	public void addGroup(String group_id, String group_name, String photo,
			String tx, String org_id, String yxj, String current_user_id,
			String type) {
		if (find(group_id, current_user_id)) {
			upd(group_id, group_name, photo, null, org_id, null,
					current_user_id, type);
		} else {
			synchronized (dbHelper) {
				try {
					if (!db.isOpen()) {
						db = dbHelper.getWritableDatabase();
					}
					db.execSQL(
							"insert into wq_group(id,name,photo,tx,org_id,yxj,current_user_id,type) values(?,?,?,?,?,?,?,?)",
							new Object[] {
									group_id,
									group_name,
									photo,
									tx,
									org_id,
									Integer.parseInt(yxj),
									current_user_id,
									type});
				} catch (Exception e) {
				} finally {
					if (db != null && db.isOpen()) {
						db.close();
					}
				}
			}
		}
	}

	/**
	 * Deletes every wq_group row with this id, whatever its user. It then clears unread counts for
	 * the current login user's user id and org id, and clears the group's messages for the given
	 * org_id.
	 */
	public void del(String group_id, String org_id) {
		synchronized (dbHelper) {
			try {
				if (!db.isOpen()) {
					db = dbHelper.getWritableDatabase();
				}
				db.delete("wq_group", "id=?", new String[] { group_id });

				// 清除组后将对应未读消息的个数进行清理(必须做)
				if (db != null && db.isOpen()) {
					db.close();
				}

				// These calls run while this method still holds the dbHelper lock, after the
				// database has been closed above, and they are given the context stored at
				// construction.
				new UnReadDao(context).del(group_id,
						loginUserInfo.getUser_id(), loginUserInfo.getOrg_id());
				new MessageDao(context).clearByGroup(group_id, org_id);
			} catch (Exception e) {

			}
		}
	}

	/**
	 * Updates only the columns whose argument is non-null and non-empty, so no argument can blank
	 * a column, and no statement runs when none qualify. The row is chosen by id alone, so every
	 * stored copy of that group id, for any current_user_id, changes. Example: upd("g1", "New",
	 * null, null, null, "3", null, null) sets name='New' and yxj=3 on all rows with id g1.
	 */
	public void upd(String group_id, String group_name, String photo,
			String tx, String org_id, String yxj, String current_user_id,
			String type) {
		synchronized (dbHelper) {
			try {
				if (!db.isOpen()) {
					db = dbHelper.getWritableDatabase();
				}
				ContentValues contentValues = new ContentValues();
				if (group_name != null && !"".equals(group_name)) {
					contentValues.put("name", group_name);
				}

				if (photo != null && !"".equals(photo)) {
					contentValues.put("photo", photo);
				}

				if (tx != null && !"".equals(tx)) {
					contentValues.put("tx", tx);
				}

				if (org_id != null && !"".equals(org_id)) {
					contentValues.put("org_id", org_id);
				}

				if (yxj != null && !"".equals(yxj)) {
					// A non-numeric yxj throws here before the update runs, so none of the other
					// collected columns change either.
					contentValues.put("yxj", Integer.parseInt(yxj));
				}

				if (current_user_id != null && !"".equals(current_user_id)) {
					contentValues.put("current_user_id", current_user_id);
				}

				if (type != null && !"".equals(type)) {
					contentValues.put("type", type);
				}

				// 若不为空则到数据库中更新
				if (contentValues.size() > 0) {
					db.update("wq_group", contentValues, "id=?",
							new String[] { group_id });
				}
			} catch (Exception e) {

			} finally {
				if (db != null && db.isOpen()) {
					db.close();
				}
			}
		}
	}

	// 查询该用户所有组
	public LinkedList<Group> getAllGroup(String user_id, String org_id) {
		// Returns the user's groups in org_id plus the user's type '6' groups from any org, sorted
		// by yxj across both arms because the ORDER BY follows the last SELECT. Only id, photo and
		// name are filled. String.valueOf turns a null user_id or org_id into the text "null",
		// which is then matched literally.
		LinkedList<Group> list = new LinkedList<Group>();
		synchronized (dbHelper) {
			try {
				if (!db.isOpen()) {
					db = dbHelper.getWritableDatabase();
				}
				String sql = "select * from wq_group where current_user_id =? and org_id=?";
				sql += " union select * from wq_group where current_user_id=? and type='6' order by yxj asc";

				Cursor cursor = db.rawQuery(sql, new String[] {
						String.valueOf(user_id), String.valueOf(org_id),
						String.valueOf(user_id) });

				Group VO = null;
				while (cursor.moveToNext()) {
					VO = new Group();
					VO.setId(cursor.getString(cursor.getColumnIndex("id")));
					VO.setPhoto(cursor.getString(cursor
							.getColumnIndex("photo")));
					VO.setName(cursor.getString(cursor.getColumnIndex("name")));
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
		return list;
	}

	public LinkedList<Group> getAllGroupMsg(String user_id, String org_id) {
		// Keeps only the user's groups in org_id that have at least one message row whose
		// receive_code equals the group id, sorted by yxj; no type '6' union is added, and only
		// id, photo and name are filled.
		LinkedList<Group> list = new LinkedList<Group>();
		synchronized (dbHelper) {
			try {
				if (!db.isOpen()) {
					db = dbHelper.getWritableDatabase();
				}
				String sql = "select g.* from wq_group g where exists(select 1 from message m where m.receive_code=g.id) and g.current_user_id =? and g.org_id=?";
				sql += " order by g.yxj asc";

				Cursor cursor = db.rawQuery(sql, new String[] {
						String.valueOf(user_id), String.valueOf(org_id) });

				Group VO = null;
				while (cursor.moveToNext()) {
					VO = new Group();
					VO.setId(cursor.getString(cursor.getColumnIndex("id")));
					VO.setPhoto(cursor.getString(cursor
							.getColumnIndex("photo")));
					VO.setName(cursor.getString(cursor.getColumnIndex("name")));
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
		return list;
	}

	public Group getGroupById(String groupId) {
		// Looks a group up by id alone; if several users hold that id, moveToLast picks the row
		// read last. The id is copied from the argument, org_id is not set, and yxj is read as
		// stored text rather than through getInt. Returns null when nothing matches or the query
		// throws.
		Group group = null;
		synchronized (dbHelper) {
			try {
				if (!db.isOpen()) {
					db = dbHelper.getWritableDatabase();
				}
				String sql = "select * from wq_group where id=?";
				Cursor cursor = db.rawQuery(sql,
						new String[] { String.valueOf(groupId) });
				if (cursor.moveToLast()) {
					group = new Group();
					group.setId(groupId);
					group.setPhoto(cursor.getString(cursor
							.getColumnIndex("photo")));
					group.setName(cursor.getString(cursor
							.getColumnIndex("name")));
					group.setTx(cursor.getString(cursor.getColumnIndex("tx")));

					group.setYxj(cursor.getString(cursor.getColumnIndex("yxj")));
					group.setType(cursor.getString(cursor
							.getColumnIndex("type")));
					group.setCurrent_user_id(cursor.getString(cursor
							.getColumnIndex("current_user_id")));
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

		return group;
	}

	// 查询所有可以聊天的组
	public String getAllIds(String userId, String org_id, String type) {
		// Returns the ids of the user's groups in org_id with tx 1 or 2, optionally narrowed to
		// the listed types, joined with commas in cursor order. Rows g1 and g2 give "g1,g2", and
		// no match or a failure gives "". Only when type is exactly "6" are the user's type '6'
		// groups with tx 1 or 2 from any org unioned in; "1,6" does not add them.
		String res = "";
		synchronized (dbHelper) {
			try {
				if (!db.isOpen()) {
					db = dbHelper.getWritableDatabase();
				}
				List<String> paramList = new ArrayList<String>();
				String sql = "select * from wq_group where current_user_id =? and org_id=? and tx in ('1','2')";
				paramList.add(String.valueOf(userId));
				paramList.add(String.valueOf(org_id));
				if (type != null && !"".equals(type)) {
					String[] types = type.split(",");
					if (types.length > 0) {
						String type_parms = "";
						for (int i = 0; i < types.length; i++) {
							if (i == types.length - 1) {
								type_parms += "?";
							} else {
								type_parms += "?,";
							}
							paramList.add(types[i]);
						}

						sql += " and type in (" + type_parms + ")";
					}
				}
				if (type != null && "6".equals(type)) {
					sql += " union select * from wq_group where current_user_id=?  and tx in ('1','2') and type='6'";
					paramList.add(String.valueOf(userId));
				}
				Cursor cursor = db.rawQuery(sql,
						paramList.toArray(new String[paramList.size()]));
				int i = 0;
				while (cursor.moveToNext()) {
					// The pre-increment lets the first id go in without a leading comma and every
					// later id with one.
					if (++i == 1) {
						res += cursor.getString(cursor.getColumnIndex("id"));
					} else {
						res += ","
								+ cursor.getString(cursor.getColumnIndex("id"));
					}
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
		return res;
	}

	public String getTx(String groupId) {
		// Defaults to "1", which is returned when no row has this id or the query throws;
		// otherwise it is the tx of the row read last.
		String res = "1";
		synchronized (dbHelper) {
			try {
				if (!db.isOpen()) {
					db = dbHelper.getWritableDatabase();
				}
				String sql = "select * from wq_group where id=?";
				Cursor cursor = db.rawQuery(sql,
						new String[] { String.valueOf(groupId) });
				if(cursor.moveToLast()){
					res = cursor.getString(cursor.getColumnIndex("tx"));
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

		return res;
	}
	
	/**
	 * Removes every wq_group row for all users and orgs; wq_group_user and user are left as they
	 * are.
	 */
	public void delGroup() {
		synchronized (dbHelper) {
			try {
				if (!db.isOpen()) {
					db = dbHelper.getWritableDatabase();
				}

				String sql = "delete from wq_group";
				db.execSQL(sql);
			} catch (Exception e) {

			} finally {
				if (db != null && db.isOpen()) {
					db.close();
				}
			}
		}
	}
	
	/**
	 * Inserts without the find check that add performs; any failure, including a null or
	 * non-numeric yxj, is caught and nothing is written.
	 */
	public void addOne(String group_id, String group_name, String photo,
			String tx, String org_id, String yxj, String current_user_id,
			String type) {
		synchronized (dbHelper) {
			try {
				if (!db.isOpen()) {
					db = dbHelper.getWritableDatabase();
				}
				db.execSQL(
						"insert into wq_group(id,name,photo,tx,org_id,yxj,current_user_id,type) values(?,?,?,?,?,?,?,?)",
						new Object[] {
								group_id,
								group_name,
								photo,
								tx,
								org_id,
								Integer.parseInt(yxj),
								current_user_id,
								type});
			} catch (Exception e) {
			} finally {
				if (db != null && db.isOpen()) {
					db.close();
				}
			}
		}
	}
	
	public void delGroupUser(String group_id,String id, String user_id) {
		// The guard rejects only empty strings, so null arguments pass it, and each non-null,
		// non-empty argument then adds one equality condition. If all three are null, no condition
		// is added and every wq_group_user row is deleted. Example: ("g1", null, "u1") runs delete
		// ... where 1=1 and group_id=? and user_id=? with [g1, u1].
		if (!"".equals(id) && !"".equals(user_id) && !"".equals(group_id)) {
			synchronized (dbHelper) {
				try {
					if (!db.isOpen()) {
						db = dbHelper.getWritableDatabase();
					}
					
					String sql = "delete from wq_group_user where 1=1";
					
					List<String> paramList = new ArrayList<String>();
					if(id != null && !"".equals(id)) {
						paramList.add(id);
						sql += " and id=?";
					}
					
					if(group_id != null && !"".equals(group_id)) {
						paramList.add(group_id);
						sql += " and group_id=?";
					}
					
					if(user_id != null && !"".equals(user_id)) {
						paramList.add(user_id);
						sql += " and user_id=?";
					}
					
					db.execSQL(sql, paramList.toArray(new String[paramList.size()]));
				} catch (Exception e) {

				} finally {
					if (db != null && db.isOpen()) {
						db.close();
					}
				}
			}
		}
	}
	
	public void saveGroupUser(GroupUser groupUser) {
		// Adds the membership row and creates or updates the member's user row in one transaction.
		// Both changes are kept only if setTransactionSuccessful is reached, so an exception at
		// any step is rolled back by endTransaction in the finally block. Null fields are written
		// as empty strings on insert.
		if (groupUser != null && !"".equals(groupUser.getUser_id())
				&& !"".equals(groupUser.getGroup_id())) {
			synchronized (dbHelper) {
				try {
					if (!db.isOpen()) {
						db = dbHelper.getWritableDatabase();
					}
					db.beginTransaction();
					String sql = "insert into wq_group_user(group_id,user_id,u_mrorg,u_type) values(?,?,?,?)";
					db.execSQL(sql, new Object[]{groupUser.getGroup_id()==null?"":groupUser.getGroup_id(),groupUser.getUser_id()==null?"":groupUser.getUser_id(),groupUser.getU_mrorg()==null?"":groupUser.getU_mrorg(),groupUser.getU_type()==null?"":groupUser.getU_type()});
				
					boolean is_exist = false;
					sql = "select * from user where user_id=?";
					Cursor cursor = db.rawQuery(sql, new String[]{groupUser.getUser_id()});
					if(cursor.moveToNext()) {
						is_exist = true;
					}
					
					if(cursor != null) {
						cursor.close();
					}
					
					// An existing user row is patched only with non-empty contact fields, so
					// stored values are not blanked; a missing user is inserted with all five
					// columns.
					if(is_exist) {
						ContentValues contentValues = new ContentValues();
						if(groupUser.getRealname() != null && !"".equals(groupUser.getRealname())) {
							contentValues.put("REALNAME", groupUser.getRealname());
						}
						
						if(groupUser.getPhoto() != null && !"".equals(groupUser.getPhoto())) {
							contentValues.put("PHOTO", groupUser.getPhoto());
						}
						
						if(groupUser.getMail() != null && !"".equals(groupUser.getMail())) {
							contentValues.put("MAIL", groupUser.getMail());
						}
						
						if(groupUser.getMobile() != null && !"".equals(groupUser.getMobile())) {
							contentValues.put("MOBILE", groupUser.getMobile());
						}
						
						if (contentValues.size() > 0) {
							db.update("user", contentValues, "user_id=?",
									new String[] { groupUser.getUser_id() });
						}
					} else {
						String sql1 = "insert into user(USER_ID,REALNAME,PHOTO,MAIL,MOBILE) values(?,?,?,?,?)";
						db.execSQL(sql1, new Object[]{groupUser.getUser_id()==null?"":groupUser.getUser_id(),groupUser.getRealname()==null?"":groupUser.getRealname(),groupUser.getPhoto()==null?"":groupUser.getPhoto(),groupUser.getMail()==null?"":groupUser.getMail(),groupUser.getMobile()==null?"":groupUser.getMobile()});
					}
					
					db.setTransactionSuccessful();
				} catch (Exception e) {
				} finally {
					db.endTransaction();
					if (db != null && db.isOpen()) {
						db.close();
					}
				}
			}
		}
	}
	
	/**
	 * Lists memberships joined to user on user_id, so a member without a user row is left out.
	 * Group and user filters are added only when non-empty, and with both empty every membership
	 * is returned. Returns null if the query itself fails, because the list is created only after
	 * rawQuery, and a partial list if mapping a row fails.
	 */
	public LinkedList<GroupUser> qryGroupUser(String group_id,String user_id) {
		LinkedList<GroupUser> list = null;
		synchronized (dbHelper) {
			try {
				if (!db.isOpen()) {
					db = dbHelper.getWritableDatabase();
				}
				String sql = "select t.*,u.REALNAME,u.MAIL,u.MOBILE,u.PHOTO from wq_group_user t,user u where t.user_id=u.USER_ID";
					
				List<String> paramList = new ArrayList<String>();
				if(group_id != null && !"".equals(group_id)) {
					sql += " and t.group_id=?";
					paramList.add(group_id);
				}
				if(user_id != null && !"".equals(user_id)) {
					sql += " and t.user_id=?";
					paramList.add(user_id);
				}
				
				// Logs the built SQL text at error level; the bound parameter values are not part
				// of it.
				BNLog.e("qryGroupUser", sql);
				Cursor cursor = db.rawQuery(sql, paramList.toArray(new String[paramList.size()]));
				GroupUser groupUser = null;
				list = new LinkedList<GroupUser>();
				while(cursor.moveToNext()) {
					groupUser = new GroupUser();
					groupUser.setGroup_id(cursor.getString(cursor.getColumnIndex("group_id")));
					groupUser.setMail(cursor.getString(cursor.getColumnIndex("MAIL")));
					groupUser.setMobile(cursor.getString(cursor.getColumnIndex("MOBILE")));
					groupUser.setPhoto(cursor.getString(cursor.getColumnIndex("PHOTO")));
					groupUser.setRealname(cursor.getString(cursor.getColumnIndex("REALNAME")));
					groupUser.setU_mrorg(cursor.getString(cursor.getColumnIndex("u_mrorg")));
					groupUser.setU_type(cursor.getString(cursor.getColumnIndex("u_type")));
					groupUser.setUser_id(cursor.getString(cursor.getColumnIndex("user_id")));
					list.add(groupUser);
				}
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
