/*
 * Reads users from the table named by db_tbl_user, taking every column name from string resources.
 * buildUserValues opens its own ReservationDb, fetches one row by _id into a ContentValues keyed
 * by those column names, and closes the helper. loadUserSummaries runs a raw query through a
 * helper the caller supplies and flattens each row into a pipe-separated string, leaving that
 * helper open for the caller to close.
 */
package gmin.app.reservations.servant.free;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class UserDao {
    /**
     * Load a single user row by its id.
     * @param context The context of the activity
     * @param userId The id of the user
     * @return The user's values, or null if no such user exists
     */
    public static ContentValues buildUserValues(Context context, long userId){
        ContentValues ureValues = new ContentValues();
        ReservationDb dbh = new ReservationDb(context);
        String dbTbl = context.getResources().getString(R.string.db_tbl_user);
        // _id is projected but not copied into the result; the map holds only the eight named
        // columns.
        String[] proj = {
                "_id",
                context.getResources().getString(R.string.tc_user_group_id),
                context.getResources().getString(R.string.tc_user_phonebook_id),
                context.getResources().getString(R.string.tc_user_name),
                context.getResources().getString(R.string.tc_user_surname),
                context.getResources().getString(R.string.tc_user_tel_no),
                context.getResources().getString(R.string.tc_user_email),
                context.getResources().getString(R.string.tc_user_address),
                context.getResources().getString(R.string.tc_user_note)                
                };                
        String selection = "_id = ?";
        // The id goes in as a bound argument, so userId 42 becomes "42" for the ? placeholder.
        String selectionArgs[] = {userId+""};
        
        SQLiteDatabase db = dbh.getReadableDatabase();
        Cursor c = db.query(
            dbTbl,
            proj, 
            selection, 
            selectionArgs, 
            null, 
            null, 
            null, 
            null 
        );
        // Only the first matching row is read; a null cursor and an empty result both yield null.
        if(c != null && c.moveToFirst()){
            // Group and phonebook ids are read with getInt, so they enter the map as Integer
            // values, while the other six columns are stored as strings.
            ureValues.put(context.getResources().getString(R.string.tc_user_group_id),
                                       c.getInt(c.getColumnIndex(context.getResources().
                                               getString(R.string.tc_user_group_id))));
            ureValues.put(context.getResources().getString(R.string.tc_user_phonebook_id),
                                       c.getInt(c.getColumnIndex(context.getResources().
                                               getString(R.string.tc_user_phonebook_id))));
            ureValues.put(context.getResources().getString(R.string.tc_user_name),
                                       c.getString(c.getColumnIndex(context.getResources().
                                               getString(R.string.tc_user_name))));
            ureValues.put(context.getResources().getString(R.string.tc_user_surname),
                                       c.getString(c.getColumnIndex(context.getResources().
                                               getString(R.string.tc_user_surname))));
            ureValues.put(context.getResources().getString(R.string.tc_user_tel_no),
                                       c.getString(c.getColumnIndex(context.getResources().
                                               getString(R.string.tc_user_tel_no))));
            ureValues.put(context.getResources().getString(R.string.tc_user_email),
                                       c.getString(c.getColumnIndex(context.
                                               getResources().getString(R.string.tc_user_email))));
            ureValues.put(context.getResources().getString(R.string.tc_user_address),
                                       c.getString(c.getColumnIndex(context.getResources().
                                               getString(R.string.tc_user_address))));
            ureValues.put(context.getResources().getString(R.string.tc_user_note),
                                       c.getString(c.getColumnIndex(context.getResources().
                                               getString(R.string.tc_user_note))));
        }
        else{
            ureValues = null;
        }
        // The cursor is closed before the helper that owns its database.
        if(c!= null){
            c.close();
        }
        // This helper was opened here, so it is closed here; loadUserSummaries instead leaves its
        // helper to the caller.
        dbh.close();        
        return ureValues;
    }

    /**
     * Load the users from database and build a list of strings
     * of the form id|surname|name|tel|group.
     * @param context The context of the activity
     * @param dbHelper The database helper
     * @return The string array, or null if there are no users
     */
    public static String[] loadUserSummaries(Context context, ReservationDb dbHelper) {
        
        String dbTable = context.getResources().getString(R.string.db_tbl_user);
        String colName = context.getResources().getString(R.string.tc_user_name);
        String colSurname = context.getResources().getString(R.string.tc_user_surname);
        String colHomePhone = context.getResources().getString(R.string.tc_user_tel_no);
        String colId = "_id";
        String orderColumn = colName+colSurname;
        
        // name_s joins surname and name with no separator, and rows sort by that string:
        // "Li"+"Zoe" gives "LiZoe", which sorts before "Lin"+"Ann" = "LinAnn" because 'Z' precedes
        // 'n' in binary order. If either part is NULL, name_s is NULL and SQLite sorts that row
        // first.
        String query = "select  "+
                "_id"+","+
                context.getResources().getString(R.string.tc_user_group_id)+","+
                context.getResources().getString(R.string.tc_user_name)+","+
                context.getResources().getString(R.string.tc_user_surname)+","+
                context.getResources().getString(R.string.tc_user_tel_no)+","+
                "("+
                context.getResources().getString(R.string.tc_user_surname)+"||"+
                context.getResources().getString(R.string.tc_user_name)+
                ") as name_s"+
                " from "+dbTable+
                " order by name_s";
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = db.rawQuery(query, null);
        
        // Stays null when the cursor is null or the table is empty, so callers must check for null
        // rather than for an empty array.
        String userNames[] = null;
        if(c !=null && c.moveToFirst()){
            int i=0;
            Long id = new Long(0);
            // Sized from the cursor count; i advances once per row, so every slot is filled in
            // query order.
            userNames = new String[c.getCount()];
            do {
                id = c.getLong(c.getColumnIndex(colId));                
                // Each entry reads id|surname|name|tel|group plus a trailing space: id 7, Doe,
                // Ann, 555 and group 2 give "7|Doe|Ann|555|2 ". A NULL column appears as the text
                // null.
                userNames[i++] = 
                    (id+"|"+
                     c.getString(c.getColumnIndex(colSurname))+"|"+
                     c.getString(c.getColumnIndex(colName))+"|"+                     
                     c.getString(c.getColumnIndex(colHomePhone))+"|"+
                     c.getString(c.getColumnIndex(context.getResources().getString(R.string.tc_user_group_id)))+" "
                );
            }while(c.moveToNext());
        }
        // Only the cursor is closed; the database stays open with dbHelper.
        if(c != null){
            c.close();
        }
        return userNames;
    }
}
