/*
 * Keeps the inbox of notices, one row per notice or per reused source, with new_count and
 * msg_status tracking unread state. kinsertOrUpdate picks by type between kinsert and a kexist
 * lookup followed by kupdate. kinsert starts a row at new_count 1, and each kupdate raises the
 * count and sets status back to 0. kupdateStatus marks a row read, kunread counts the current
 * user's unread rows, and kquery pages rows by a where clause the caller builds.
 */
package wsdl.mimi.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import wsdl.mimi.bean.MessageBean;
import wsdl.mimi.config.UserConfig;

public class MessageDB {
	private Context context;
	private DatabaseHelper dbHelper;
	private final String tableName = "message";
	
	public MessageDB(Context context) {
		this.context = context;
		dbHelper = new DatabaseHelper(context);
	}
	
	/**
	 * Type 1 always adds a row. Types 2, 3 and 4 reuse the member's row of the same type matching
	 * live_id, activity_id or send_id, so each source keeps one summary row per member. Any other
	 * type writes nothing and returns 0; otherwise the row id is returned.
	 */
	public int kinsertOrUpdate(MessageBean msg) {
		int row = 0;
		// 系统
		if (msg.getType() == 1) {
			row = kinsert(msg);
		}
		// 直播
		else if (msg.getType() == 2) {
			// live_id is put into the clause as text, and user_id is bound to the "?" mark.
			int exid = kexist("type=2 and live_id=" + msg.getLive_id() + " and user_id=?", String.valueOf(msg.getUser_id()));
			// 旧
			if (exid > 0) {
				msg.setId(exid);
				row = kupdate(msg);
			}
			// 新
			else {
				row = kinsert(msg);
			}
		}
		// 活动
		else if (msg.getType() == 3) {
			int exid = kexist("type=3 and activity_id=" + msg.getActivity_id() + " and user_id=?", String.valueOf(msg.getUser_id()));
			// 旧
			if (exid > 0) {
				msg.setId(exid);
				row = kupdate(msg);
			}
			// 新
			else {
				row = kinsert(msg);
			}
		}
		// 聊天
		else if (msg.getType() == 4) {
			int exid = kexist("type=4 and send_id=" + msg.getSend_id() + " and user_id=?", String.valueOf(msg.getUser_id()));
			// 旧
			if (exid > 0) {
				msg.setId(exid);
				row = kupdate(msg);
			}
			// 新
			else {
				row = kinsert(msg);
			}
		}
		return row;
	}
	
	/**
	 * msg_status 0 and new_count 1 are always written, whatever the bean holds. create_time and
	 * update_time get the same current time in seconds. Returns the new row id, or 0 on failure.
	 */
	public int kinsert(MessageBean msg) {
		long time = System.currentTimeMillis() / 1000;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
    	ContentValues values = new  ContentValues();
    	values.put("user_id", msg.getUser_id());
    	values.put("activity_id", msg.getActivity_id());
    	values.put("live_id", msg.getLive_id());
    	values.put("send_id", msg.getSend_id());
    	values.put("type", msg.getType());
    	values.put("msg_status", 0);
    	values.put("new_count", 1);
    	values.put("create_time", time);
    	values.put("update_time", time);
    	values.put("header", msg.getHeader());
    	values.put("title", msg.getTitle());
    	values.put("content", msg.getContent());
    	values.put("ticker", msg.getTicker());
    	long id = db.insert(tableName, "id", values);
    	values.clear();
    	
    	int rowId = 0;
    	if (id > 0) {
        	Cursor cursor = db.rawQuery("select last_insert_rowid() from " + tableName, null);  
        	if (cursor.moveToFirst()) {
        		rowId = cursor.getInt(0);
        	}
        	cursor.close();
    	}
    	db.close();
		return rowId;
	}
	
	/**
	 * create_time is left untouched, so the row keeps its first arrival time while update_time
	 * moves to now. The bean's id is returned whether or not a row was changed.
	 */
	public int kupdate(MessageBean msg) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues values = new  ContentValues();
		values.put("user_id", msg.getUser_id());
		values.put("activity_id", msg.getActivity_id());
    	values.put("live_id", msg.getLive_id());
    	values.put("send_id", msg.getSend_id());
    	values.put("type", msg.getType());
    	values.put("msg_status", 0);
    	// The old count must be read before the update writes count + 1. If no row has this id,
    	// new_count stays 0, 1 is written, and the update matches nothing.
    	String sql = "select new_count from " + tableName + " where id= " + msg.getId();
    	Cursor mCursor = db.rawQuery(sql, null);
    	int new_count = 0;
    	// id is the primary key, so at most one row is read.
    	while (mCursor.moveToNext()) {
    		new_count = mCursor.getInt(0);
		}
		mCursor.close();
		values.put("new_count", new_count + 1);
    	values.put("update_time", System.currentTimeMillis() / 1000);
    	values.put("header", msg.getHeader());
    	values.put("title", msg.getTitle());
    	values.put("content", msg.getContent());
    	values.put("ticker", msg.getTicker());
		String[] args = {String.valueOf(msg.getId())};
		db.update(tableName, values, "id=?", args);
		values.clear();
		db.close();
		return msg.getId();
	}
	
	/**
	 * Returns the number of rows removed: 1, or 0 when the id is absent.
	 */
	public int kdelete(int id) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String[] args = {String.valueOf(id)};
		return db.delete(tableName, "id=?", args);
	}
	
	/**
	 * Marks a row read and clears its counter. Returns the rows changed, 0 or 1.
	 */
	public int kupdateStatus(long id) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues values = new  ContentValues();
		values.put("msg_status", 1);
		values.put("new_count", 0);
		String[] args = {String.valueOf(id)};
		int row = db.update(tableName, values, "id=?", args);
		values.clear();
		db.close();
		return row;
	}
	
	/**
	 * where is pasted in as it is, so it must carry its own "where" keyword, or be empty to list
	 * every row; for example "where user_id=5". Pages are 1-based with 50 rows, ordered by most
	 * recent update first.
	 */
	public List<MessageBean> kquery(String where, int page) {
		int pageSize = 50;
		
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String sql = "select * from " + tableName + " " + where + " order by update_time desc limit ?,?";
		String[] args = {String.valueOf((page - 1) * pageSize), String.valueOf(pageSize)};
		Cursor mCursor = db.rawQuery(sql, args);
		List<MessageBean> list = new ArrayList<MessageBean>();
		while (mCursor.moveToNext()) {
			MessageBean bean = new MessageBean();
			bean.setId(mCursor.getInt(mCursor.getColumnIndex("id")));
			bean.setUser_id(mCursor.getInt(mCursor.getColumnIndex("user_id")));
			bean.setActivity_id(mCursor.getInt(mCursor.getColumnIndex("activity_id")));
			bean.setLive_id(mCursor.getInt(mCursor.getColumnIndex("live_id")));
			bean.setSend_id(mCursor.getInt(mCursor.getColumnIndex("send_id")));
			bean.setType(mCursor.getInt(mCursor.getColumnIndex("type")));
			bean.setMsg_status(mCursor.getInt(mCursor.getColumnIndex("msg_status")));
			bean.setNewCount(mCursor.getInt(mCursor.getColumnIndex("new_count")));
			bean.setCreate_time(mCursor.getInt(mCursor.getColumnIndex("create_time")));
			bean.setUpdate_time(mCursor.getInt(mCursor.getColumnIndex("update_time")));
			bean.setHeader(mCursor.getString(mCursor.getColumnIndex("header")));
			bean.setTitle(mCursor.getString(mCursor.getColumnIndex("title")));
			bean.setContent(mCursor.getString(mCursor.getColumnIndex("content")));
			bean.setTicker(mCursor.getString(mCursor.getColumnIndex("ticker")));
			list.add(bean);
		}
		mCursor.close();
		return list;	
	}
	
	/**
	 * where goes after the "where" keyword, with args for its "?" marks. Returns the id of the last
	 * matching row read, or 0 when none match.
	 */
	public int kexist(String where, String... args) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String sql = "select id from " + tableName + " where " + where;
		Cursor mCursor = db.rawQuery(sql, args);
		int id = 0;
		while (mCursor.moveToNext()) {
			id = mCursor.getInt(0);
		}
		mCursor.close();
		return id;
	}
	
	/**
	 * Counts the current user's unread rows, not the sum of their new_count values.
	 */
	public int kunread() {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// count(0) always yields exactly one row, so the loop runs once.
		String sql = "select count(0) from " + tableName + " where msg_status=0 and user_id=?";
		Cursor mCursor = db.rawQuery(sql, new String[] {String.valueOf(UserConfig.user_id)});
		int count = 0;
		while (mCursor.moveToNext()) {
			count = mCursor.getInt(0);
		}
		mCursor.close();
		return count;
	}
}
