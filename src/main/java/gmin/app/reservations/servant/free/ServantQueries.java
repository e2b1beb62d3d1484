/*
 * Reads servant records from the app's SQLite database through ReservationDb. Table and column
 * names all come from string resources, so query columns and result keys use the same strings.
 * Each method opens its own helper, queries, then closes the cursor and the helper, so no
 * connection outlives the call. The results are a ContentValues for one servant, a TaggedMap of id
 * to display name labelled with the default servant, and the default servant's id.
 */
package gmin.app.reservations.servant.free;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

public class ServantQueries {
    /**
     * Looks up one row by _ID and copies five columns into the result, keyed by the same column
     * names. When no row matches, the ContentValues comes back empty rather than null.
     */
    public static ContentValues getServantValues ( Context context, long servantId ) {
        ContentValues    retVal = new ContentValues( ); 
        Cursor           cursor;
        String           table;
        String           columns[];
        String           selection;
        String           selectionArgs[];

        table = context.getResources( ).getString( R.string.db_tbl_servant );
        columns = new String[ ] {
                BaseColumns._ID,
                context.getResources( ).getString( R.string.tc_servant_const_id ),
                context.getResources( ).getString( R.string.tc_servant_surname ),
                context.getResources( ).getString( R.string.tc_servant_name ),
                context.getResources( ).getString( R.string.tc_servant_is_default )
        };
        // The id is bound as a selection argument in text form, so 42 is passed as "42".
        selection = BaseColumns._ID + " = ?";
        selectionArgs = new String[ ] {
                Long.toString( servantId )
        };
        ReservationDb dbHelper = new ReservationDb( context );
        SQLiteDatabase db = dbHelper.getReadableDatabase( );
        cursor = db.query( table, columns, selection, selectionArgs, null, null, null, null );
        // moveToFirst fails on an empty result, which leaves retVal empty; only the first matching
        // row is used.
        if ( cursor != null  &&  cursor.moveToFirst( ) ) {
            retVal.put( BaseColumns._ID, cursor.getInt( cursor.getColumnIndex( BaseColumns._ID ) ) );
            retVal.put( context.getResources( ).getString( R.string.tc_servant_const_id ),
                        cursor.getString( cursor.getColumnIndex( context.getResources( ).getString( R.string.tc_servant_const_id ) ) ) );
            retVal.put( context.getResources( ).getString( R.string.tc_servant_surname ),
                        cursor.getString( cursor.getColumnIndex( context.getResources( ).getString( R.string.tc_servant_surname ) ) ) );
            retVal.put( context.getResources( ).getString( R.string.tc_servant_name ),
                        cursor.getString( cursor.getColumnIndex( context.getResources( ).getString( R.string.tc_servant_name ) ) ) );
            retVal.put( context.getResources( ).getString( R.string.tc_servant_is_default ),
                        cursor.getString( cursor.getColumnIndex( context.getResources( ).getString( R.string.tc_servant_is_default ) ) ) );
        }
        if ( cursor != null )
            cursor.close( );
        // Closing the helper after the cursor releases the database opened by getReadableDatabase.
        dbHelper.close( );
        return retVal;
    }

    /**
     * Loads every servant row with no filter and maps each _ID to "surname name", setting the
     * map's label from the default servant.
     */
    public static TaggedMap<Long,String> getServantList ( Context context ) {
        TaggedMap<Long,String>  retVal = new TaggedMap<>( );
        Cursor                      cursor;
        String                      table;
        String                      columns[];
        String                      selection;
        String                      selectionArgs[];

        table = context.getResources( ).getString( R.string.db_tbl_servant );
        columns = new String[ ] {
                BaseColumns._ID,
                context.getResources( ).getString( R.string.tc_servant_name ),
                context.getResources( ).getString( R.string.tc_servant_surname ),
                context.getResources( ).getString( R.string.tc_servant_is_default ),
                context.getResources( ).getString( R.string.tc_servant_available ),
                context.getResources( ).getString( R.string.tc_servant_const_id )
        };
        selection = null;
        selectionArgs = new String[ ] {
                "*"
        };
        ReservationDb  dbHelper = new ReservationDb( context );
        SQLiteDatabase db = dbHelper.getReadableDatabase( );
        // A null selection returns all rows, so no arguments are bound.
        cursor = db.query( table, columns, selection, null, null, null, null, null );
        if ( cursor != null  &&  cursor.moveToFirst( ) ) {
            Long    servId = new Long( 0 );
            String  servName;

            do {
                // Surname comes first, then a space and the given name; a null column is appended
                // as the text "null" by string concatenation.
                servName = cursor.getString( cursor.getColumnIndex( context.getResources( ).getString( R.string.tc_servant_surname ) ) ) + " " +
                           cursor.getString( cursor.getColumnIndex( context.getResources( ).getString( R.string.tc_servant_name ) ) );
                servId = cursor.getLong( cursor.getColumnIndex( BaseColumns._ID ) );
                retVal.put( servId, servName );
                // the default servant's name becomes the list label
                if ( 0 < cursor.getInt( cursor.getColumnIndex( context.getResources( ).getString( R.string.tc_servant_is_default ) ) ) ) {
                    // When several rows are flagged, the last one read sets the label; with none
                    // flagged, setLabel is never called.
                    retVal.setLabel( servName );
                }
            } while ( cursor.moveToNext( ) );
        }
        if ( cursor != null )
            cursor.close( );
        dbHelper.close( );
        return retVal;
    }

    /**
     * Returns the _ID of the first row whose default flag equals 1, or -1 when no row matches or
     * the cursor is null.
     */
    public static long getDefaultServantId ( Context context ) {
        long           retVal;
        ReservationDb  dbHelper;
        long           servId;
        Cursor         cursor;
        String         table;
        String         columns[];
        String         selection;
        String         selectionArgs[];

        servId = -1;
        dbHelper = new ReservationDb( context );
        table = context.getResources( ).getString( R.string.db_tbl_servant );
        context.getResources( ).getString( R.string.tc_servant_is_default );
        columns = new String[ ] {
                BaseColumns._ID,
                context.getResources( ).getString( R.string.tc_servant_is_default ),
                context.getResources( ).getString( R.string.tc_servant_const_id )
        };
        // Matches only a stored flag equal to 1, while getServantList treats any positive flag as
        // default.
        selection = "servant_is_default = ?";
        selectionArgs = new String[ ] {
                "1"
        };
        SQLiteDatabase db = dbHelper.getReadableDatabase( );
        cursor = db.query( table, columns, selection, selectionArgs, null, null, null, null );
        if ( cursor != null  &&  cursor.moveToFirst( ) ) {
            // The id is read with getInt and widened to long for the result.
            servId = cursor.getInt( cursor.getColumnIndex( BaseColumns._ID ) );
        }
        if ( cursor != null )
            cursor.close( );
        dbHelper.close( );
        retVal = servId;
        return retVal;
    }
}
