/*
 * Stores saved server login entries in the SQLite table login_info through one shared helper,
 * which InitDataBase must create first. Until it does, every other method returns false or null.
 * Each method opens the database, runs one statement and closes the database again. Writes report
 * true only when no SQLException was thrown. GetAllServerInfo and GetServerInfos turn rows into
 * ServerInfo arrays, newest id first. The nID in each ServerInfo is what modifyServerInfo and
 * DeleteServerInfo later use to pick the row.
 */
package com.ralnoto.nvplayer;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

public class DatabaseManager {
	final static String DB_NAME = "nvplayer_database";
	final static int DB_VERSION = 1;
	/**
	 * Created once and reused across calls; a second InitDataBase keeps the first helper and its
	 * Context.
	 */
	static DataBaseHelper databaseHelper = null;
	final static SQLiteDatabase.CursorFactory CURSOR_FACTORY = null;

	public static boolean InitDataBase(Context context) {
		if (databaseHelper == null)
		{
			databaseHelper = new DataBaseHelper(context, DB_NAME, CURSOR_FACTORY, DB_VERSION);
		}
		return true;
	}

	public static boolean IsInfoExist(ServerInfo info) {
		boolean bIsInfoExist = false;
		if ( (databaseHelper == null) || (info == null)) {
			return bIsInfoExist;
		}

		// A writable handle is opened even for this read, and it is closed before returning on
		// every path past this check.
		SQLiteDatabase db = databaseHelper.getWritableDatabase();
		if (db == null) {
			return bIsInfoExist;
		}

		String sqlWhere = "select count(*) from login_info where server=?";
		Cursor cursor = null;
		try {
			cursor = db.rawQuery(sqlWhere, new String[] { String.valueOf(info.strServer) });
		}
		catch(SQLException sqle){
			db.close();
			return bIsInfoExist;
		}

		// A count(*) query always yields one row, so the real answer is in column 0: for example,
		// two rows for the server give 2, which makes the result true.
		int iCount = cursor.getCount();
		if (iCount > 0) {
			try {
				cursor.moveToFirst();
				int nDataExist = cursor.getInt(0);
				if (nDataExist > 0) {
					bIsInfoExist = true;
				}
			} catch(SQLException sqle){
				System.out.println("IsInfoExist 6err:" + sqle);
			} catch(Exception e) {
				System.out.println("IsInfoExist 6err:" + e);
			}

		}
		try {
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				db.close();
			}
		}
		catch(SQLException sqle){
		}
		return bIsInfoExist;
	}

	public static boolean AddServerInfo(ServerInfo info) {
		boolean bAddInfo = false;
		if ( (databaseHelper == null) || (info == null)) {
			return bAddInfo;
		}

		SQLiteDatabase db = databaseHelper.getWritableDatabase();
		if (db == null) {
			return bAddInfo;
		}
		// The flag is stored as 1 or 0, and the readers turn any nonzero value back into true.
		int nMRMode = (info.bIsMRMode) ? 1 : 0;
		// The id column is not listed, so the caller's nID is not written, and the six
		// placeholders match the six values in order.
		String sqlWhere = "insert into login_info (mr_mode , name, server, port, username,password) values (?,?,?,?,?,?)";
		try {
			db.execSQL(sqlWhere, new Object[] { String.valueOf(nMRMode), String.valueOf(info.strName),
					String.valueOf(info.strServer), String.valueOf(info.nPort), String.valueOf(info.strUsername),
					String.valueOf(info.strPassword) });
			bAddInfo = true;
		}
		catch(SQLException sqle) {
		}
		// Closing here means the next call reopens the database through the helper.
		db.close();

		return bAddInfo;
	}

	public static boolean modifyServerInfo(ServerInfo info) {
		boolean bModify = false;
		if ( (databaseHelper == null) || (info == null)) {
			return bModify;
		}

		SQLiteDatabase db = databaseHelper.getWritableDatabase();
		if (db == null) {
			return bModify;
		}

		// The row to change is chosen only by info.nID; mr_mode is not updated, and a matching id
		// that finds no row still reports true.
		String sqlWhere = "update login_info set name=?,server=?,port=?,username=?,password=? where id=" + info.nID;
		try {
			db.execSQL(sqlWhere, new Object[] { String.valueOf(info.strName), String.valueOf(info.strServer),
					info.nPort, String.valueOf(info.strUsername), String.valueOf(info.strPassword) });
			bModify = true;
		}
		catch(SQLException sqle) {

		}
		db.close();

		return bModify;
	}

	public static boolean DeleteServerInfo(ServerInfo info) {
		boolean bDelete = false;
		if ( (databaseHelper == null) || (info == null)) {
			return bDelete;
		}

		SQLiteDatabase db = databaseHelper.getWritableDatabase();
		if (db == null) {
			return bDelete;
		}

		// As with the update, true means the statement ran, not that a row with this id existed.
		String sqlWhere = "delete from login_info where id=" + info.nID;
		try {
			db.execSQL(sqlWhere);
			bDelete = true;
		}
		catch(SQLException sqle) {

		}
		db.close();

		return bDelete;
	}

	public static boolean ClearServerInfo() {
		boolean bClear = false;
		if (databaseHelper == null) {
			return bClear;
		}

		SQLiteDatabase db = databaseHelper.getWritableDatabase();
		if (db == null) {
			return bClear;
		}
		String sqlWhere = "delete from login_info";
		try {
			db.execSQL(sqlWhere);
			bClear = true;
		}
		catch(SQLException sqle) {
		}
		db.close();

		return bClear;
	}

	public static ServerInfo[] GetAllServerInfo() {
		ServerInfo[] data = null;
		if (databaseHelper == null) {
			return data;
		}

		SQLiteDatabase db = databaseHelper.getReadableDatabase();
		if (db == null) {
			return data;
		}
		// Rows come back in descending id order, so index 0 of the result is the newest entry.
		String sqlWhere = "select * from login_info order by id desc";
		Cursor cursor = null;
		try {
			cursor = db.rawQuery(sqlWhere, null);
		}catch(SQLException sqle){
			System.out.println("GetAllServerInfo SQLException: " + sqle.toString());
			db.close();
			return data;
		}

		int iCount = cursor.getCount();
		if (iCount > 0) {
			data = new ServerInfo[iCount];
			System.out.println("GetAllServerInfo count=" + iCount);
            int nID = 0;
			boolean bMode = false;
			String strName = null;
			String strServer = null;
			int nPort = 0;
			String strUsername = null;
			String strPassword = null;
            // Column positions are looked up once by name before the loop rather than per row.
            int nColumnID = cursor.getColumnIndex("id");
			int nColumnModeIndex = cursor.getColumnIndex("mr_mode");
			int nColumnNameIndex = cursor.getColumnIndex("name");
			int nColumnServerIndex = cursor.getColumnIndex("server");
			int nColumnPortIndex = cursor.getColumnIndex("port");
			int nColumnUsernameIndex = cursor.getColumnIndex("username");
			int nColumnPasswordIndex = cursor.getColumnIndex("password");

			try {
				cursor.moveToFirst();
				int nIndex = 0;
				// Stops at whichever comes first, the end of the cursor or the end of the array.
				while (!cursor.isAfterLast() && nIndex < iCount) {
                    nID = cursor.getInt(nColumnID);
					bMode = cursor.getInt(nColumnModeIndex) != 0;
					strName = cursor.getString(nColumnNameIndex);
					strServer = cursor.getString(nColumnServerIndex);
					nPort = cursor.getInt(nColumnPortIndex);
					strUsername = cursor.getString(nColumnUsernameIndex);
					strPassword = cursor.getString(nColumnPasswordIndex);
					data[nIndex] = new ServerInfo(nID, bMode, strName, strServer, nPort, strUsername, strPassword);
					nIndex++;
					cursor.moveToNext();
				}
			} catch(SQLException sqle){
				System.out.println("GetAllServerInfo 6err:" + sqle);
			} catch(Exception e) {
				System.out.println("GetAllServerInfo 6err:" + e);
			}

		}
		try {
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				db.close();
			}
		}
		catch(SQLException sqle){
		}
		return data;
	}

	public static ServerInfo[] GetServerInfos(int count) {
		ServerInfo[] data = null;
		if (databaseHelper == null) {
			return data;
		}

		SQLiteDatabase db = databaseHelper.getReadableDatabase();
		if (db == null) {
			return data;
		}
		// The count goes straight into LIMIT. A negative count means no limit in SQLite, but the
		// count > 0 check below then fails, so the result is null.
		String sqlWhere = "select  *  from login_info order by id desc limit " + count;
		Cursor cursor = null;
		try {
			cursor = db.rawQuery(sqlWhere, null);
		}catch(SQLException sqle){
			System.out.println("GetAllServerInfo SQLException: " + sqle.toString());
			db.close();
			return data;
		}
		System.out.println("GetAllServerInfo 3");

		int iCount = cursor.getCount();
		// Clamps the array size to the rows found: asking for 5 when 3 rows exist gives an array
		// of length 3.
		if(iCount < count){
			count = iCount;
		}
		if (count > 0) {
			data = new ServerInfo[count];
			System.out.println("GetAllServerInfo count=" + count);
			int nID = 0;
			boolean bMode = false;
			String strName = null;
			String strServer = null;
			int nPort = 0;
			String strUsername = null;
			String strPassword = null;
			int nColumnID = cursor.getColumnIndex("id");
			int nColumnModeIndex = cursor.getColumnIndex("mr_mode");
			int nColumnNameIndex = cursor.getColumnIndex("name");
			int nColumnServerIndex = cursor.getColumnIndex("server");
			int nColumnPortIndex = cursor.getColumnIndex("port");
			int nColumnUsernameIndex = cursor.getColumnIndex("username");
			int nColumnPasswordIndex = cursor.getColumnIndex("password");

			try {
				cursor.moveToFirst();
				int nIndex = 0;
				while (!cursor.isAfterLast() && nIndex < count) {
					nID = cursor.getInt(nColumnID);
					bMode = cursor.getInt(nColumnModeIndex) != 0;
					strName = cursor.getString(nColumnNameIndex);
					strServer = cursor.getString(nColumnServerIndex);
					nPort = cursor.getInt(nColumnPortIndex);
					strUsername = cursor.getString(nColumnUsernameIndex);
					strPassword = cursor.getString(nColumnPasswordIndex);
					data[nIndex] = new ServerInfo(nID, bMode, strName, strServer, nPort, strUsername, strPassword);
					nIndex++;
					cursor.moveToNext();
				}
			} catch(SQLException sqle){
				System.out.println("GetAllServerInfo 6err:" + sqle);
			} catch(Exception e) {
				System.out.println("GetAllServerInfo 6err:" + e);
			}

		}
		try {
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				db.close();
			}
		}
		catch(SQLException sqle){
		}
		return data;
	}


}
