/*
 * SQLite open helper that names its database from a string resource and opens it at version 3.
 * onCreate and onUpgrade are empty, so opening the database runs no schema code of its own.
 */
package gmin.app.reservations.servant.free;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ReservationDb extends SQLiteOpenHelper {
	private static int dbVersion = 3;
	private static String dbName;

	public ReservationDb(Context context){
		super(context, context.getResources().getString(R.string.db_name), null, dbVersion);
		dbName = context.getResources().getString(R.string.db_name);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int prevVersion, int newVersion) {
	}
}
