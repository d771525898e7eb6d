/*
 * Stores user records in a local SQLite file through one shared instance. getDbContext creates
 * that instance on the first call and returns the same object on every later call, and the inner
 * helper creates the table when the file is first opened. Each method runs one statement on the
 * database. insert, delete, update and query close the database afterwards, while select returns a
 * single row looked up by user id. Rows come back as maps keyed by column name, with id held as an
 * Integer and the other columns as Strings.
 */
package com.easemob.chatuidemo.chat;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DBContext {

	private DBHelper dbHelper;
	/**
	 * Holds the single instance; it stays null until the first getDbContext call.
	 */
	private static DBContext dbContext;

	public static DBContext getDbContext(Context context) {
		if (dbContext == null) {
			dbContext= new DBContext(context);
			return dbContext;
		}else {
			return dbContext;
		}
	}
	
	private DBContext(Context context) {
		// Opens "chat.db" at version 1; onCreate runs only when the file does not yet exist.
		dbHelper = new DBHelper(context, "chat.db", null, 1);
	}
	
	
	private class DBHelper extends SQLiteOpenHelper {


		public DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
				int version) {
			super(context, name, factory, version);
		}

		
		
		@Override
		public void onCreate(SQLiteDatabase db) {
			// The autoincrement id gives each new row a larger id, which query sorts on.
			String sql = "create table if not exists username(id integer primary key autoincrement,"
					+ "userid carchar(100) not null,username carchar(100) not null,updateData carchar(100) not null)";
			db.execSQL(sql);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			
		}

	}
	
	public int insert(ContentValues values){
		SQLiteDatabase database = dbHelper.getWritableDatabase();
		// SQLiteDatabase.insert returns the new row id as a long, or -1 on failure; the value is
		// narrowed to int.
		int id = (int)database.insert("username", null, values);
		database.close();
		return id;
	}
	
	
	
	//根据id删除数据条目
		public void delete(int id){
			SQLiteDatabase database = dbHelper.getWritableDatabase();
			// The id is passed as a string because selection arguments are bound as text.
			database.delete("username", "id=?", new String[]{id+""});
			database.close();
		}
		
		//修改数据
		public void update(ContentValues values,String userid){
			SQLiteDatabase database = dbHelper.getWritableDatabase();
			// Changes every row whose userid matches, and only in the columns present in values.
			database.update("username", values, "userid=?", new String[]{userid});
			database.close();
		}
		
		//根据userid查询
		public Map<String,Object> select(String userid){
			SQLiteDatabase database = dbHelper.getReadableDatabase();
			Cursor cursor = database.query("username", new String[]{"id","userid","username","updateData"}, "userid=?", new String[]{userid}, null, null, null);
			Map<String,Object> map = null;
			// Only the first matching row is read; when no row matches, the method returns null.
			if (cursor.moveToNext()) {
				map = new HashMap<String, Object>();
				map.put(cursor.getColumnName(0), cursor.getInt(0));
				map.put(cursor.getColumnName(1), cursor.getString(1));
				map.put(cursor.getColumnName(2), cursor.getString(2));
				map.put(cursor.getColumnName(3), cursor.getString(3));
			}
			return map;
		}
		
		//查询所有
		public List<Map<String, Object>> query(){
			SQLiteDatabase database = dbHelper.getReadableDatabase();
			// "id desc" lists the newest rows first; with no rows the loop never runs and an empty
			// list is returned.
			Cursor cursor = database.query("username", new String[]{"id","userid","username","updateData"}, null, null, null, null, "id desc");
			List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
			while (cursor.moveToNext()) {
				Map<String,Object> map = new HashMap<String, Object>();
				map.put(cursor.getColumnName(0), cursor.getInt(0));
				map.put(cursor.getColumnName(1), cursor.getString(1));
				map.put(cursor.getColumnName(2), cursor.getString(2));
				map.put(cursor.getColumnName(3), cursor.getString(3));
				list.add(map);
			}
			database.close();
			return list;
		}
}
