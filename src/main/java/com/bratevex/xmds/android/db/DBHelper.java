/*
 * Creates and manages the app's local SQLite database through Android's SQLiteOpenHelper, with one
 * shared instance handed out by getInstance while the public constructors allow separate helpers
 * with a chosen name or cursor factory. On first open the framework calls onCreate, which builds
 * fourteen tables and two indexes through creteTable. When the stored schema version is older than
 * VERSION, onUpgrade drops every table with clear and rebuilds it, so locally stored rows do not
 * survive an upgrade.
 */
package com.bratevex.xmds.android.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {
	/**
	 * Created lazily on the first getInstance call; the Context passed in that first call is the
	 * one used, and contexts passed in later calls are ignored.
	 */
	private static DBHelper mInstance;
	/**
	 * Relative file name, which the framework resolves inside the app's private database
	 * directory.
	 */
	private static String DB_NAME = "weiqun.db";
	/**
	 * Raising this number makes the framework call onUpgrade on the next open, which wipes and
	 * recreates every table.
	 */
	private static int VERSION = 4;
	/**
	 * Synchronized so that two threads making the first call at the same moment cannot each build
	 * their own helper.
	 */
	public static synchronized DBHelper getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new DBHelper(context);
        }
        return mInstance;
    }
	/**
	 * Used only by getInstance; it fixes the file name, passes a null factory so default cursors
	 * are used, and applies the current VERSION.
	 */
	private DBHelper(Context context) {
		this(context, DB_NAME, null, VERSION);
	}

	/**
	 * Unlike getInstance, each call creates an independent helper, though helpers given the same
	 * name work on the same file.
	 */
	public DBHelper(Context context, CursorFactory factory) {
		this(context, DB_NAME, factory);
	}

	public DBHelper(Context context, String name, CursorFactory factory) {
		this(context, name, factory, VERSION);
	}

	public DBHelper(Context context, String name, CursorFactory factory,
			int version) {
		// The superclass only records these settings; the file is opened later, when a readable or
		// writable database is first requested.
		super(context, name, factory, version);
	}

	/**
	 * Called by the framework only when the database file has no schema yet.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		this.creteTable(db);
	}
	

	/**
	 * Ignores both version numbers, so an upgrade from 3 to 4 drops everything just as an upgrade
	 * from 1 to 4 would. clear must run first, because creteTable has no IF NOT EXISTS and would
	 * throw on a table that is still there.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		this.clear(db);
		this.creteTable(db);
	}

	/**
	 * Runs its statements in order on the given database and assumes that none of these tables
	 * exist yet. SQLite does not enforce the VARCHAR lengths, so longer text is still stored.
	 */
	public void creteTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE wq_message(" + "id INTEGER PRIMARY KEY AUTOINCREMENT," + "message_id VARCHAR(50),"
				+ "content VARCHAR(1000), " + "url VARCHAR(150)," + "add_time VARCHAR(20),"
				+ "send_user_id VARCHAR(50)," + "receive_type VARCHR(1)," + "receive_code VARCHAR(50)," + "org_id VARCHAR(50),"
				+ "realname VARCHAR(50)," + "pic VARCHAR(100)," + "isread VARCHAR(4)," + "issend VARCHAR(4)," + "type VARCHAR(10),"
				+ "level VARCHAR(10)," + "appid VARCHAR(10)," + "appdetail VARCHAR(50)," + "actlink VARCHAR(100)," + "file_type VARCHAR(10),"
				+ "file_name VARCHAR(50)," + "file_size VARCHAR(20)," + "isupload VARCHAR(1)," + "belong_user_id VARCHAR(50))");
		// The composite index lists id first, followed by add_time, receive_code, org_id and
		// belong_user_id.
		db.execSQL("CREATE INDEX wq_message_idx2 ON wq_message(id ASC,add_time ASC,receive_code,org_id,belong_user_id);");
		db.execSQL("CREATE TABLE wq_addressbooks(" + "BID INTEGER PRIMARY KEY AUTOINCREMENT," + "id VARCHAR(40),"
				+ "user_id VARCHAR(40) ," + "username VARCHAR(30)," + "user_photo VARCHAR(100)," + "mobile VARCHAR(20),"
				+ "mail VARCHAR(20)," + "show_type VARCHAR(1)," + "show_id VARCHAR(40)," + "show_name VARCHAR(30))");
		// wq_group declares no primary key, so rows repeating the same id are accepted.
		db.execSQL("CREATE TABLE wq_group(" + "id VARCHAR(40)," + "name VARCHAR(40),"
				+ "photo VARCHAR(100)," + "tx VARCHAR(10)," + "yxj INTEGER," + "org_id VARCHAR(40),"
				+ "current_user_id VARCHAR(40)," + "type VARCHAR(1))");
		db.execSQL("CREATE TABLE user(" + "ID INTEGER PRIMARY KEY AUTOINCREMENT," + "USER_ID VARCHAR(40),"
				+ "REALNAME VARCHAR(40)," + "PHOTO VARCHAR(100)," + "user_txl VARCHAR(10)," + "org_txl VARCHAR(10),"
				+ "group_user VARCHAR(10)," + "KOUHAO VARCHAR(100)," + "MAIL VARCHAR(40)," + "MOBILE VARCHAR(15))");
		db.execSQL("CREATE INDEX user_idx2 ON user(id ASC,user_id);");
		db.execSQL("CREATE TABLE loginuser(" + "ID INTEGER PRIMARY KEY AUTOINCREMENT," + "username VARCHAR(40),"
				+ "password VARCHAR(100)," + "user_txl VARCHAR(10)," + "org_txl VARCHAR(10),"
				+ "group_user VARCHAR(10))");
		db.execSQL("CREATE TABLE dynamic(" + "ID INTEGER PRIMARY KEY AUTOINCREMENT," + "dynamic_id VARCHAR(40),"
				+ "content VARCHAR(1000)," + "addtime VARCHAR(30)," + "author_message_id VARCHAR(40)," + "org_id VARCHAR(30),"
				+ "pic_url VARCHAR(250)," + "user_id VARCHAR(30)," + "realname VARCHAR(30)," + "photo VARCHAR(50),"
				+ "transmit_msg_id VARCHAR(40)," + "istrans VARCHAR(4)," + "transmsguser VARCHAR(30)," + "transcontent VARCHAR(1000),"
				+ "transmsgpic VARCHAR(250)," + "zannum VARCHAR(10)," + "plnum VARCHAR(10)," + "zfnum VARCHAR(10))");
		db.execSQL("CREATE TABLE wq_userversion(" + "ID INTEGER PRIMARY KEY AUTOINCREMENT," + "user_id VARCHAR(40),"
				+ "user_txl VARCHAR(10)," + "org_txl VARCHAR(10)," + "group_user VARCHAR(10))");
		db.execSQL("CREATE TABLE wq_app(" + "ID INTEGER PRIMARY KEY AUTOINCREMENT, " + "app_id VARCHAR(20),"
				+ "app_name VARCHAR(100)," + "app_remark VARCHAR(500)," + "group_url VARCHAR(200),"
				+ "persional_url VARCHAR(200)," + "forward_url VARCHAR(200)," + "photo VARCHAR(100),"
				+ "type VARCHAR(1)," + "type_id VARCHAR(20))");
		// id is a text primary key here, so an insert with an id that already exists fails unless
		// the insert uses conflict handling.
		db.execSQL("CREATE TABLE wq_app_relation(" + "id VARCHAR(40) PRIMARY KEY, " + "app_id VARCHAR(20)," + "xuhao INTEGER,"
				+ "istj VARCHAR(1)," + "org_type VARCHAR(1)," + "target_type VARCHAR(1)," + "target_id VARCHAR(40))");
		db.execSQL("CREATE TABLE wq_org(" + "ID INTEGER PRIMARY KEY AUTOINCREMENT," + "org_id VARCHAR(50),"
				+ "org_name VARCHAR(100)," + "org_info VARCHAR(200)," + "org_pic VARCHAR(100),"
				+ "org_site VARCHAR(100)," + "user_type VARCHAR(1)," + "user_id VARCHAR(40))");
		db.execSQL("CREATE TABLE wq_unreadmessage(" + "BID INTEGER PRIMARY KEY AUTOINCREMENT," + "id VARCHAR(50),"
				+ "lastmsg VARCHAR(1000), " + "name VARCHAR(50)," + "add_time VARCHAR(20)," + "send_user_realname VARCHAR(50),"
				+ "org_id VARCHAR(50)," + "user_id VARCHAR(40)," + "pic VARCHAR(100)," + "isread VARCHAR(4),"
				+ "isloadserver VARCHAR(4)," + "group_type VARCHAR(10)," + "level VARCHAR(10))");
		db.execSQL("CREATE TABLE wq_latter(" + "BID INTEGER PRIMARY KEY AUTOINCREMENT," + "id VARCHAR(50),"
				+ "content VARCHAR(1000), " + "receive_id VARCHAR(50)," + "send_id VARCHAR(50)," + "send_nick VARCHAR(50),"
				+ "send_photo VARCHAR(100)," + "send_time VARCHAR(20)," + "sned_realname VARCHAR(40),"
				+ "session_id VARCHAR(40)," + "user_id VARCHAR(40)," + "isread VARCHAR(1))");
		db.execSQL("CREATE TABLE wq_user_config(" + "ID INTEGER PRIMARY KEY AUTOINCREMENT," + "user_id VARCHAR(50),"
				+ "xxtx VARCHAR(1), " + "xxtx_tzl VARCHAR(1)," + "xxtx_sy VARCHAR(1),"
				+ "xxtx_zd VARCHAR(1))");
		db.execSQL("CREATE TABLE wq_group_user(" + "ID INTEGER PRIMARY KEY AUTOINCREMENT," + "user_id VARCHAR(50),"
				+ "group_id VARCHAR(1), " + "u_mrorg VARCHAR(40)," + "u_type VARCHAR(1))");
	}

	/**
	 * IF EXISTS lets this run on a database that lacks some of these tables; SQLite drops the two
	 * indexes together with their tables. This list must cover every table that creteTable builds,
	 * or a table left in place makes the rebuild throw.
	 */
	public void clear(SQLiteDatabase db) {
		db.execSQL("DROP TABLE if exists wq_message");
		db.execSQL("DROP TABLE if exists wq_addressbooks");
		db.execSQL("DROP TABLE if exists wq_group");
		db.execSQL("DROP TABLE if exists user");
		db.execSQL("DROP TABLE if exists loginuser");
		db.execSQL("DROP TABLE if exists dynamic");
		db.execSQL("DROP TABLE if exists wq_userversion");
		db.execSQL("DROP TABLE if exists wq_app");
		db.execSQL("DROP TABLE if exists wq_app_relation");
		db.execSQL("DROP TABLE if exists wq_org");
		db.execSQL("DROP TABLE if exists wq_unreadmessage");
		db.execSQL("DROP TABLE if exists wq_latter");
		db.execSQL("DROP TABLE if exists wq_user_config");
		db.execSQL("DROP TABLE if exists wq_group_user");
	}
}
