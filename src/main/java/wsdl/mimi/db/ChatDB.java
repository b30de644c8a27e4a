/*
 * Stores and pages chat lines between the logged-in member (UserConfig.user_id) and one other
 * member, in the chat table built by DatabaseHelper. kinsert stamps the current time in seconds
 * and returns the new row id, kquery returns one page of the two-way conversation, and kdelete
 * removes a line by id.
 */
package wsdl.mimi.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import wsdl.mimi.bean.ChatBean;
import wsdl.mimi.config.UserConfig;

public class ChatDB {
	private Context context;
	private DatabaseHelper dbHelper;
	private final String tableName = "chat";
	
	public ChatDB(Context context) {
		this.context = context;
		dbHelper = new DatabaseHelper(context);
	}
	
	/**
	 * The bean's create_time is ignored and replaced by the current time in seconds. Returns the
	 * new row id, or 0 when insert reports failure (-1).
	 */
	public int kinsert(ChatBean chat) {
		long time = System.currentTimeMillis() / 1000;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
    	ContentValues values = new  ContentValues();
    	values.put("send_id", chat.getSend_id());
    	values.put("receive_id", chat.getReceive_id());
    	values.put("create_time", time);
    	values.put("content", chat.getContent());
    	long id = db.insert(tableName, "id", values);
    	values.clear();
    	
    	int rowId = 0;
    	if (id > 0) {
        	// last_insert_rowid() is read on the same connection before close; the query yields
        	// one identical row per table row, so only the first is read.
        	Cursor cursor = db.rawQuery("select last_insert_rowid() from " + tableName, null);  
        	if (cursor.moveToFirst()) {
        		rowId = cursor.getInt(0);
        	}
        	cursor.close();
    	}
    	db.close();
		return rowId;
	}
	
	public int kdelete(int id) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String[] args = {String.valueOf(id)};
		return db.delete(tableName, "id=?", args);
	}
	
	/**
	 * Pages are 1-based with 50 lines each, so page 1 is offset 0 and page 3 is offset 100.
	 * Sorting newest first lets the limit pick the most recent lines, and id breaks ties within
	 * the same second.
	 */
	public List<ChatBean> kquery(int send_id, int page) {
		int pageSize = 50;
		
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// Matches lines in either direction between send_id and the current user.
		String where = "(send_id=" + send_id + " and receive_id=" + UserConfig.user_id + ") or (receive_id=" + send_id + " and send_id=" + UserConfig.user_id + ")";
		String sql = "select * from " + tableName + " where " + where + " order by create_time desc, id desc limit ?,?";
		String[] args = {String.valueOf((page - 1) * pageSize), String.valueOf(pageSize)};
		Cursor mCursor = db.rawQuery(sql, args);
		List<ChatBean> list = new ArrayList<ChatBean>();
		// newest rows come first; walk backwards so the list is oldest first
		for (int i=mCursor.getCount()-1; i>=0; i--) 
		{
			ChatBean bean = new ChatBean();
			mCursor.moveToPosition(i);
			bean.setId(mCursor.getInt(mCursor.getColumnIndex("id")));
			bean.setSend_id(mCursor.getInt(mCursor.getColumnIndex("send_id")));
			bean.setReceive_id(mCursor.getInt(mCursor.getColumnIndex("receive_id")));
			bean.setCreate_time(mCursor.getInt(mCursor.getColumnIndex("create_time")));
			bean.setContent(mCursor.getString(mCursor.getColumnIndex("content")));
			list.add(bean);
		}
		mCursor.close();
		return list;	
	}
}
