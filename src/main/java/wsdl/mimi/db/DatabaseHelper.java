/*
 * Opens mimi.db at version 3 and creates the message table read by MessageDB and the chat table
 * read by ChatDB.
 */
package wsdl.mimi.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 类名: DatabaseHelper.java
 * 描述： 数据库建表
 */
public class DatabaseHelper extends SQLiteOpenHelper {
	
	// 数据库名称
	private static final String DATABASE_NAME = "mimi.db";
	// 数据库版本
	private static final int DATABASE_VERSION = 3;

	/**
	 * The database is opened only when a caller asks for it.
	 */
	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	// create table
	@Override
	public void onCreate(SQLiteDatabase db) {
		// 站内消息
		String sql = "create table if not exists message("
						+ "id integer primary key autoincrement,"
						+ "user_id integer,"
						+ "activity_id integer,"
						+ "live_id integer," 
						+ "send_id integer,"
						+ "type integer,"
						+ "msg_status integer,"
						+ "new_count integer," 
						+ "create_time integer," 
						+ "update_time integer,"
						+ "header varchar," 
						+ "title varchar," 
						+ "content varchar," 
						+ "ticker varchar)";
		// "if not exists" lets the statement run without error when the table is already present.
		db.execSQL(sql);
		
		// 消息聊天
		String sql2 = "create table if not exists chat("
						+ "id integer primary key autoincrement,"
						+ "send_id integer,"
						+ "receive_id integer,"
						+ "create_time integer," 
						+ "content varchar)";
		db.execSQL(sql2);
	}

	// update table
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
