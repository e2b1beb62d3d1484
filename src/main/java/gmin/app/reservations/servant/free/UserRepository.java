/*
 * Static helpers for the user table in SQLite: lookups by id, by remote id or by name, loads into
 * ContentValues or RowValues lists, insert, update and delete, export and import of users as
 * tagged Base64 records, linking users to phonebook contacts through ContactsHelper, and filling
 * or hiding a user footer on an activity. Table and column names come from string resources, so
 * each method needs a Context or Activity; updateUser's where clause is the one place that names a
 * column directly. No state is kept in the class; all reads and writes go through the
 * ReservationDb passed in. Most single-row loads return null for an unknown id, and callers branch
 * on that. A sync-style restore follows the order resetRdbIds, then importUserFromTags with
 * mergeByName set for each record, then deleteUnsynced.
 */
package gmin.app.reservations.servant.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import gmin.app.reservations.tiles.free.map.MapCustomersOSMAct;

import java.util.ArrayList;

/**
 * Has no fields and only static members; every call opens its own database handle from the given
 * helper and closes any cursor it creates before returning.
 */
public class UserRepository {

    /**
     * Maps a remote id (the rdb id column) back to the local _id. It returns the first matching
     * row's id, or -1 when no row matches or the query gives no cursor.
     */
    public static long findIdByRdbId(Activity activ, ReservationDb dbHelper, long rdbId) {

        String tbl = activ.getResources().getString(R.string.db_tbl_user);
        String[] cols = { activ.getResources().getString(R.string.tc_id),
                activ.getResources().getString(R.string.tc_rdb_id) };
        String selection = activ.getResources().getString(R.string.tc_rdb_id) + " = ?";
        String[] selectionArgs = { "" + rdbId };
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = db.query(tbl, cols, selection, selectionArgs, null, null, null, null);
        // -1 is the "not found" value that callers compare against.
        long id = -1;
        if(cursor != null && cursor.moveToFirst()) {
            id = cursor.getLong(cursor.
                    getColumnIndex(activ.getResources().getString(R.string.tc_id)));
        }
        // The cursor is closed on both the found and the not-found path.
        if (cursor!= null) {
            cursor.close();
        }
        return id;
    }

    /**
     * Exact match on both surname and name; if several rows share the pair, the first row the
     * query returns wins. Returns -1 when nothing matches. Its only caller here is the merge
     * branch of importUserFromTags.
     */
    private static long findIdByName(Activity activ, ReservationDb dbHelper, String surname, String name) {

        String tbl = activ.getResources().getString(R.string.db_tbl_user);
        String[] cols = { activ.getResources().getString(R.string.tc_id),
                activ.getResources().getString(R.string.tc_user_surname),
                activ.getResources().getString(R.string.tc_user_name) };
        String selection = activ.getResources().getString(R.string.tc_user_surname) + " = ?" +
                " AND " + activ.getResources().getString(R.string.tc_user_name) + " = ?";
        String selectionArgs[] = { surname, name };
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = db.query(tbl, cols, selection, selectionArgs, null, null, null, null);
        long id = -1;
        if(cursor != null && cursor.moveToFirst()) {
            id = cursor.getLong(cursor.
                    getColumnIndex(activ.getResources().getString(R.string.tc_id)));
        }
        if (cursor!= null) {
            cursor.close();
        }
        return id;
    }

    /**
     * Because insertOrThrow is used, a failed insert raises an SQLException instead of returning
     * -1. On success the new row id is returned. importUserFromTags calls this outside its try
     * block, so such an exception leaves that method as well.
     */
    public static long insertUser(ContentValues values, Activity activ, ReservationDb dbHelper) {

        String tbLabName = activ.getResources().getString(R.string.db_tbl_user);
        long result = 0;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        result = db.insertOrThrow(tbLabName, null, values);

        return result;
    }

    /**
     * Reads one row by _id and copies ten user fields into a new ContentValues: group id as Long,
     * phonebook id as Integer, six text fields, and latitude and longitude as Double. The _id and
     * rdb id are not copied. Returns null when no row has that id. It is shared by showUserFooter,
     * getContactMask, loadUserLatLng and exportUsersAsTags.
     */
    public static ContentValues loadUser(long id, Context context, ReservationDb dbHelper) {
        ContentValues result = new ContentValues();
        String tbLabName = context.getResources().getString(R.string.db_tbl_user);
        String[] columns = { "*" };
        String selection = context.getResources().getString(R.string.tc_id) + " = ?";
        String[] selectionArgs = { "" + id };
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = db.query(tbLabName, columns, selection, selectionArgs, null, null, null, null);

        if(cursor != null && cursor.moveToFirst()) {

            result.put(context.getResources().getString(R.string.tc_user_group_id),
                    Long.valueOf(cursor.getLong(cursor.getColumnIndex(
                            context.getResources().getString(R.string.tc_user_group_id)))));

            result.put(context.getResources().getString(R.string.tc_user_phonebook_id),
                    Integer.valueOf(cursor.getInt(cursor.getColumnIndex(
                            context.getResources().getString(R.string.tc_user_phonebook_id)))));

            result.put(context.getResources().getString(R.string.tc_user_surname),
                    cursor.getString(cursor.getColumnIndex(
                            context.getResources().getString(R.string.tc_user_surname))));

            result.put(context.getResources().getString(R.string.tc_user_name),
                    cursor.getString(cursor.getColumnIndex(
                            context.getResources().getString(R.string.tc_user_name))));

            result.put(context.getResources().getString(R.string.tc_user_tel_no),
                    cursor.getString(cursor.getColumnIndex(
                            context.getResources().getString(R.string.tc_user_tel_no))));

            result.put(context.getResources().getString(R.string.tc_user_email),
                    cursor.getString(cursor.getColumnIndex(
                            context.getResources().getString(R.string.tc_user_email))));

            result.put(context.getResources().getString(R.string.tc_user_address),
                    cursor.getString(cursor.getColumnIndex(
                            context.getResources().getString(R.string.tc_user_address))));

            result.put(context.getResources().getString(R.string.tc_user_note),
                    cursor.getString(cursor.getColumnIndex(
                            context.getResources().getString(R.string.tc_user_note))));

            result.put(context.getResources().getString(R.string.tc_user_loc_lat),
                    Double.valueOf(cursor.getDouble(cursor.getColumnIndex(
                            context.getResources().getString(R.string.tc_user_loc_lat)))));

            result.put(context.getResources().getString(R.string.tc_user_loc_lng),
                    Double.valueOf(cursor.getDouble(cursor.getColumnIndex(
                            context.getResources().getString(R.string.tc_user_loc_lng)))));
        } else {
            // Null rather than an empty ContentValues marks a missing row, so callers must test
            // for null before reading keys.
            result = null;
        }

        if (cursor!= null) {
            cursor.close();
        }
        return result;
    }

    /**
     * @param order 0 - surname only, 1 - name only, 2 - surname and name separated by a space
     */
    public static String getDisplayName(Context context, ReservationDb dbHelper, long id, int order) {
        // Only the brief fields (group, surname, name) are needed here. An unknown id gives "" for
        // every order value.
        ContentValues values = loadUserBrief(id, context, dbHelper);
        if(values == null) {
            return "";
        }
        String result = "";
        // For surname "Smith" and name "Ann": order 0 returns "Smith", order 1 skips this block
        // and returns "Ann", and order 2 returns "Smith Ann". Any other value, such as 3, also
        // takes the surname and falls through without the space, giving "SmithAnn".
        if (order != 1) {
            result = values.getAsString(context.getResources().getString(R.string.tc_user_surname));
            if(order == 0) {
                return result;
            }
        }
        // The separating space is added only when the surname is non-empty. With surname "" and
        // name "Ann", order 2 yields "Ann" and no leading space.
        if( (order == 2) && !result.isEmpty()) {
            result += " ";
        }
        result += values.getAsString(context.getResources().getString(R.string.tc_user_name));
        return result;
    }

    /**
     * Loads every user row with the same ten fields as loadUser, each paired with its _id in a
     * RowValues. Rows are sorted by surname, then name. When the table is empty, the result is
     * null rather than an empty list.
     */
    public static ArrayList<RowValues> loadAllUsersDetailed(int order, Activity activ, ReservationDb dbhelper) {
        ArrayList<RowValues> result = new ArrayList<RowValues>();
        String tbLabName = activ.getResources().getString(R.string.db_tbl_user);
        String[] columns = { "*" };
        // In an SQL ORDER BY, a COLLATE clause binds to the term it follows. Here it therefore
        // affects only the name term; the surname term sorts with the column's own collation.
        String orderBy = activ.getResources().getString(R.string.tc_user_surname)
                + "," + activ.getResources().getString(R.string.tc_user_name)
                + " COLLATE NOCASE";
        SQLiteDatabase db = dbhelper.getWritableDatabase();
        Cursor cursor = db.query(tbLabName, columns, null, null, null, null, orderBy, null);

        if(cursor != null && cursor.moveToFirst()) {
            // offset always equals the current list size, so add(offset++, …) appends and keeps
            // the cursor's sorted order.
            int offset = 0;
            do {
                Long id = new Long (cursor.getLong(cursor.
                        getColumnIndex(activ.getResources().getString(R.string.tc_id))));

                ContentValues values = new ContentValues();

                values.put(activ.getResources().getString(R.string.tc_user_group_id),
                        Long.valueOf(cursor.getLong(cursor.getColumnIndex(
                                activ.getResources().getString(R.string.tc_user_group_id)))));

                values.put(activ.getResources().getString(R.string.tc_user_phonebook_id),
                        Integer.valueOf(cursor.getInt(cursor.getColumnIndex(
                                activ.getResources().getString(R.string.tc_user_phonebook_id)))));

                values.put(activ.getResources().getString(R.string.tc_user_surname),
                        cursor.getString(cursor.getColumnIndex(
                                activ.getResources().getString(R.string.tc_user_surname))));

                values.put(activ.getResources().getString(R.string.tc_user_name),
                        cursor.getString(cursor.getColumnIndex(
                                activ.getResources().getString(R.string.tc_user_name))));

                values.put(activ.getResources().getString(R.string.tc_user_tel_no),
                        cursor.getString(cursor.getColumnIndex(
                                activ.getResources().getString(R.string.tc_user_tel_no))));

                values.put(activ.getResources().getString(R.string.tc_user_email),
                        cursor.getString(cursor.getColumnIndex(
                                activ.getResources().getString(R.string.tc_user_email))));

                values.put(activ.getResources().getString(R.string.tc_user_address),
                        cursor.getString(cursor.getColumnIndex(
                                activ.getResources().getString(R.string.tc_user_address))));

                values.put(activ.getResources().getString(R.string.tc_user_note),
                        cursor.getString(cursor.getColumnIndex(
                                activ.getResources().getString(R.string.tc_user_note))));

                values.put(activ.getResources().getString(R.string.tc_user_loc_lat),
                        Double.valueOf(cursor.getDouble(cursor.getColumnIndex(
                                activ.getResources().getString(R.string.tc_user_loc_lat)))));

                values.put(activ.getResources().getString(R.string.tc_user_loc_lng),
                        Double.valueOf(cursor.getDouble(cursor.getColumnIndex(
                                activ.getResources().getString(R.string.tc_user_loc_lng)))));

                RowValues rValues = new RowValues(id, values);
                result.add(offset++, rValues);

            } while (cursor.moveToNext());
        } else {
            // An empty table gives null, so callers must check for null, not for an empty list.
            result = null;
        }
        if (cursor != null) {
            cursor.close();
        }
        return result;
    }

    /**
     * Lighter version of loadAllUsersDetailed for lists. It projects only _id, group id, surname,
     * name and phone, and keeps four of them as values, with the _id in the RowValues. It uses the
     * same sort and also returns null when the table is empty.
     */
    public static ArrayList<RowValues> loadUserSummaries(Activity activ, ReservationDb dbhelper) {
        ArrayList<RowValues> result = new ArrayList<RowValues>();
        String tbLabName = activ.getResources().getString(R.string.db_tbl_user);
        String[] columns = { activ.getResources().getString(R.string.tc_id),
                activ.getResources().getString(R.string.tc_user_group_id),
                activ.getResources().getString(R.string.tc_user_surname),
                activ.getResources().getString(R.string.tc_user_name),
                activ.getResources().getString(R.string.tc_user_tel_no) };
        String orderBy = activ.getResources().getString(R.string.tc_user_surname)
                + "," + activ.getResources().getString(R.string.tc_user_name)
                + " COLLATE NOCASE";
        SQLiteDatabase db = dbhelper.getWritableDatabase();
        Cursor cursor = db.query(tbLabName, columns, null, null, null, null, orderBy, null);

        if(cursor != null && cursor.moveToFirst()) {
            int offset = 0;
            do {
                Long id = new Long (cursor.getLong(cursor.
                        getColumnIndex(activ.getResources().getString(R.string.tc_id))));

                ContentValues values = new ContentValues();

                values.put(activ.getResources().getString(R.string.tc_user_surname),
                        cursor.getString(cursor.getColumnIndex(
                                activ.getResources().getString(R.string.tc_user_surname))));

                values.put(activ.getResources().getString(R.string.tc_user_name),
                        cursor.getString(cursor.getColumnIndex(
                                activ.getResources().getString(R.string.tc_user_name))));

                values.put(activ.getResources().getString(R.string.tc_user_group_id),
                        Long.valueOf(cursor.getLong(cursor.getColumnIndex(
                                activ.getResources().getString(R.string.tc_user_group_id)))));

                values.put(activ.getResources().getString(R.string.tc_user_tel_no),
                        cursor.getString(cursor.getColumnIndex(
                                activ.getResources().getString(R.string.tc_user_tel_no))));

                RowValues rValues = new RowValues(id, values);
                result.add(offset++, rValues);

            } while (cursor.moveToNext());
        } else {
            result = null;
        }
        if (cursor != null) {
            cursor.close();
        }
        return result;
    }

    /**
     * Fills the footer for one user. It clears the text fields, loads the user, sets the name and
     * the optional contact rows, colours the footer button from the user's servant, wires two
     * click handlers, sizes the footer container and then shows it.
     */
    public static void showUserFooter(final long userId, final Activity activ,
                                      ReservationDb dbhelper) {

        ((TextView)activ.findViewById(R.id.fotter_hour_tv)).setText("");
        ((TextView)activ.findViewById(R.id.fotter_dur_tv)).setText("");
        ((TextView)activ.findViewById(R.id.fotter_cu_name_tv)).setText("");
        ((TextView)activ.findViewById(R.id.fotter_cu_tel_tv)).setText("");
        ((TextView)activ.findViewById(R.id.fotter_cu_email_tv)).setText("");
        ((TextView)activ.findViewById(R.id.fotter_cu_address_tv)).setText("");
        ((TextView)activ.findViewById(R.id.fotter_cu_note_tv)).setText("");

        // The text fields were blanked before this load. When the id has no row, the early return
        // leaves nothing from the previously shown user in them, and the container's visibility is
        // left as it was.
        final ContentValues values = loadUser(userId, (Context)activ, dbhelper);

        if(values == null) {
            return;
        }

        ((TextView)activ.findViewById(R.id.fotter_cu_name_tv)).
                setText(getDisplayName(activ, dbhelper, userId, 2));
        ((TextView)activ.findViewById(R.id.fotter_cu_name_tv)).setVisibility(View.VISIBLE);
        // An empty phone hides its row with GONE, so no blank line is left. A non-empty value is
        // set and the row is made visible again, because an earlier call may have hidden it.
        if(values.getAsString(activ.getResources().getString(R.string.tc_user_tel_no)).isEmpty()) {
            ((TextView) activ.findViewById(R.id.fotter_cu_tel_tv)).setVisibility(View.GONE);
        } else {
            ((TextView) activ.findViewById(R.id.fotter_cu_tel_tv)).
                    setText(values.getAsString(activ.getResources().getString(R.string.tc_user_tel_no)));
            ((TextView) activ.findViewById(R.id.fotter_cu_tel_tv)).setVisibility(View.VISIBLE);
        }
        if(values.getAsString(activ.getResources().getString(R.string.tc_user_email)).isEmpty()) {
            ((TextView) activ.findViewById(R.id.fotter_cu_email_tv)).setVisibility(View.GONE);
        } else {
            ((TextView) activ.findViewById(R.id.fotter_cu_email_tv)).
                    setText(values.getAsString(activ.getResources().getString(R.string.tc_user_email)));
            ((TextView) activ.findViewById(R.id.fotter_cu_email_tv)).setVisibility(View.VISIBLE);
        }
        // The address gets the same empty-or-show rule. Each newline becomes two spaces, so a
        // multi-line address is shown as one line of text.
        if(values.getAsString(activ.getResources().getString(R.string.tc_user_address)).isEmpty()) {
            ((TextView) activ.findViewById(R.id.fotter_cu_address_tv)).setVisibility(View.GONE);
        } else {
            ((TextView) activ.findViewById(R.id.fotter_cu_address_tv)).
                    setText(values.getAsString(activ.getResources().getString(R.string.tc_user_address)).replace("\n", "  "));
            ((TextView) activ.findViewById(R.id.fotter_cu_address_tv)).setVisibility(View.VISIBLE);
        }
        ((TextView) activ.findViewById(R.id.fotter_cu_note_tv)).
                setText(values.getAsString(activ.getResources().getString(R.string.tc_user_note)));

        // The user's group id selects a servant row. That row's const id is turned by
        // ServantDb.getServantIconRes into the drawable used as the footer button background.
        ContentValues gvalues = ServantDb.loadServant(
                values.getAsLong(activ.getResources().getString(R.string.tc_user_group_id)).longValue(),
                (Context)activ, dbhelper);

        int mapColor = ServantDb.getServantIconRes(activ,
                                        gvalues.getAsInteger(activ.getResources().getString(R.string.tc_servant_const_id)).intValue());

        ((LinearLayout)activ.findViewById(R.id.fotter_btn)).setBackgroundResource(mapColor);
        ((LinearLayout)activ.findViewById(R.id.fotter_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button handler closes the footer. It is replaced on every showUserFooter
                // call, so it never holds state from an earlier user.
                hideUserFooter(activ);
            }
        });

        // This listener captures userId, so a tap opens the dialog for the user shown now. The
        // cast to MapCustomersOSMAct is evaluated only on tap, and it requires the activity to be
        // of that class.
        activ.findViewById(R.id.listview_footerC).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MapCustomersOSMAct)activ).showCustomerDialog(userId,
                        activ.findViewById(R.id.listview_footerC));
            }
        });

        // The footer container's height is set from the calInfoFotter_height dimension before the
        // container is made visible.
        ViewGroup.LayoutParams params = ((LinearLayout)activ.findViewById(R.id.listview_footerA)).getLayoutParams();
        int screenWidth = activ.getResources().getDisplayMetrics().widthPixels;
        int screenHeight = activ.getResources().getDisplayMetrics().heightPixels;
        params.height = (int) (activ.getResources().getDimensionPixelSize(
                R.dimen.calInfoFotter_height));
        ((LinearLayout)activ.findViewById(R.id.listview_footerA)).setLayoutParams(params);
        ((LinearLayout)activ.findViewById(R.id.listview_footerA)).invalidate();
        // Making the container visible is the last step, after its contents, listeners and size
        // are set.
        activ.findViewById(R.id.listview_footerA).setVisibility(View.VISIBLE);
    }

    /**
     * Undoes showUserFooter's display. It blanks the same seven text fields and hides the
     * container, but leaves the listeners and the button background in place.
     */
    public static void hideUserFooter(Activity activ) {
        ((TextView)activ.findViewById(R.id.fotter_hour_tv)).setText("");
        ((TextView)activ.findViewById(R.id.fotter_dur_tv)).setText("");
        ((TextView)activ.findViewById(R.id.fotter_cu_name_tv)).setText("");
        ((TextView)activ.findViewById(R.id.fotter_cu_tel_tv)).setText("");
        ((TextView)activ.findViewById(R.id.fotter_cu_email_tv)).setText("");
        ((TextView)activ.findViewById(R.id.fotter_cu_address_tv)).setText("");
        ((TextView)activ.findViewById(R.id.fotter_cu_note_tv)).setText("");
        activ.findViewById(R.id.listview_footerA).setVisibility(View.GONE);
    }

    /**
     * Keeps the phonebook id in values pointing at a matching contact. Nothing happens when the
     * stored id is 0 or less (not linked). Otherwise the contact is looked up by surname, name and
     * phone. If the stored id differs from the match, it is replaced by the found id, or by a
     * newly added contact's id when no match exists.
     */
    private static void assignPhonebookId(Activity activ, ContentValues values) {
        boolean usePhonebook = values.getAsInteger(
                activ.getResources().getString(R.string.tc_user_phonebook_id)).intValue() > 0;
        if(!usePhonebook) {
            return;
        }
        int orgPhonebookId =
                values.getAsInteger(activ.getResources().getString(R.string.tc_user_phonebook_id))
                        .intValue();
        int newphonebookId = ContactsHelper.findContactId(
                values.getAsString(activ.getResources().getString(R.string.tc_user_surname)),
                values.getAsString(activ.getResources().getString(R.string.tc_user_name)),
                values.getAsString(activ.getResources().getString(R.string.tc_user_tel_no)),
                activ);
        // When the stored id equals the looked-up one, values are left untouched. Example: stored
        // 12 and found 12 means no change.
        if (orgPhonebookId != newphonebookId) {
            // Example: stored 12 and found 15, so the value becomes 15 and no contact is created.
            if(newphonebookId != -1) {
                values.remove(activ.getResources().getString(R.string.tc_user_phonebook_id));
                values.put(activ.getResources().getString(R.string.tc_user_phonebook_id),
                        Integer.valueOf(newphonebookId));
            } else {
                // Example: stored 12 and the lookup returns -1, so a contact is created from
                // surname, name, phone, email and address, and the id addContact returns replaces
                // 12.
                newphonebookId = ContactsHelper.addContact(activ,
                        values.getAsString(activ.getResources().getString(R.string.tc_user_surname)),
                        values.getAsString(activ.getResources().getString(R.string.tc_user_name)),
                        values.getAsString(activ.getResources().getString(R.string.tc_user_tel_no)),
                        values.getAsString(activ.getResources().getString(R.string.tc_user_email)),
                        values.getAsString(activ.getResources().getString(R.string.tc_user_address)));
                values.put(activ.getResources().getString(R.string.tc_user_phonebook_id),
                        new Integer(newphonebookId));
            }
        }
    }

    /**
     * Rebuilds one user from the tag strings of an export record. Each tag starts with startTag, a
     * digit and endTag; the digit picks the field, and the text after the first ">" is
     * Base64-decoded by BackupHelper. Numeric fields are then parsed into Long, Integer or Double.
     * Tags with no matching prefix are ignored.
     */
    public static void importUserFromTags(Activity activ, ReservationDb dbHelper, long id,
                                          String[] tags, boolean mergeByName) {
        ContentValues values = new ContentValues();
        String startTag = activ.getResources().getString(R.string.lt);
        String endTag = activ.getResources().getString(R.string.gt);
        try {
            // The record's id is stored as _id first. Only the non-merge path keeps it; the merge
            // path removes it before writing.
            values.put(activ.getResources().getString(R.string.tc_id), Long.valueOf(id));
            for (String tag : tags) {
                // The digit mapping is 0 group id, 1 phonebook id, 2 surname, 3 name, 4 phone, 5
                // email, 6 address, 7 note, 8 latitude and 9 longitude. This is the same numbering
                // exportUsersAsTags writes, so both must change together.
                if(tag.startsWith(startTag + "0" + endTag)) {
                    values.put(activ.getResources().getString(R.string.tc_user_group_id),
                            new Long(BackupHelper.decodeBase64( tag.
                                    substring(tag.indexOf(">") + 1,tag.length()))));
                } else if(tag.startsWith(startTag + "1" + endTag)) {
                    values.put(activ.getResources().getString(R.string.tc_user_phonebook_id),
                            new Integer(BackupHelper.decodeBase64(tag.
                                    substring(tag.indexOf(">") + 1,tag.length()))));
                } else if(tag.startsWith(startTag + "2" + endTag)) {
                    values.put(activ.getResources().getString(R.string.tc_user_surname),
                            BackupHelper.decodeBase64(tag.
                                    substring(tag.indexOf(">") + 1,tag.length())));
                } else if(tag.startsWith(startTag + "3" + endTag)) {
                    values.put(activ.getResources().getString(R.string.tc_user_name),
                            BackupHelper.decodeBase64(tag.
                                    substring(tag.indexOf(">") + 1,tag.length())));
                } else if(tag.startsWith(startTag + "4" + endTag)) {
                    values.put(activ.getResources().getString(R.string.tc_user_tel_no),
                            BackupHelper.decodeBase64(tag.
                                    substring(tag.indexOf(">") + 1,tag.length())));
                } else if(tag.startsWith(startTag + "5" + endTag)) {
                    values.put(activ.getResources().getString(R.string.tc_user_email),
                            BackupHelper.decodeBase64(tag.
                                    substring(tag.indexOf(">") + 1,tag.length())));
                } else if(tag.startsWith(startTag + "6" + endTag)) {
                    values.put(activ.getResources().getString(R.string.tc_user_address),
                            BackupHelper.decodeBase64(tag.
                                    substring(tag.indexOf(">") + 1,tag.length())));
                } else if(tag.startsWith(startTag + "7" + endTag)) {
                    values.put(activ.getResources().getString(R.string.tc_user_note),
                            BackupHelper.decodeBase64(tag.
                                    substring(tag.indexOf(">") + 1,tag.length())));
                } else if(tag.startsWith(startTag + "8" + endTag)) {
                    values.put(activ.getResources().getString(R.string.tc_user_loc_lat),
                            new Double(BackupHelper.decodeBase64(tag.
                                    substring(tag.indexOf(">") + 1,tag.length()))));
                } else if(tag.startsWith(startTag + "9" + endTag)) {
                    values.put(activ.getResources().getString(R.string.tc_user_loc_lng),
                            new Double(BackupHelper.decodeBase64(tag.
                                    substring(tag.indexOf(">") + 1,tag.length()))));
                }
            }
        } catch (Exception e) {
            // Any exception while decoding or parsing drops the whole record: values becomes null
            // and nothing is written.
            values = null;
        }
        if (values != null) {
            // Merge mode matches the record to an existing local user by name and translates its
            // references to local ids. Otherwise the record is inserted with its own _id.
            if (mergeByName) {
                // The name lookup is done now, while surname and name are still in values, because
                // the existing-user branch removes both further down.
                long userId = findIdByName(activ, dbHelper,
                        values.getAsString(activ.getResources().getString(R.string.tc_user_surname)),
                        values.getAsString(activ.getResources().getString(R.string.tc_user_name)));

                // The record's group id is a remote servant id. It is translated to the local
                // servant id via the servant table's rdb id column before being written.
                long servantId = ServantDb.findIdByRdbId(activ, dbHelper,
                        values.getAsLong(activ.getResources().getString(R.string.tc_user_group_id)).longValue());

                // apply reference in servant table
                values.remove(activ.getResources().getString(R.string.tc_user_group_id));
                values.put(activ.getResources().getString(R.string.tc_user_group_id),
                        Long.valueOf(servantId));

                // The record id is kept as this user's rdb id. findIdByRdbId can then map it back,
                // and deleteUnsynced will not remove the row after a reset.
                values.put(activ.getResources().getString(R.string.tc_rdb_id), new Long(id));

                // imported phonebook id is dropped; a new contact is added below when one was set
                boolean usePhonebook =
                        values.getAsInteger(activ.getResources().getString(R.string.tc_user_phonebook_id)).
                                intValue() > 0;

                // With _id removed, an insert gets a fresh local id. With the phonebook id
                // removed, the imported contact id is never written as is.
                values.remove(activ.getResources().getString(R.string.tc_user_phonebook_id));
                values.remove(activ.getResources().getString(R.string.tc_id));

                // For an existing user, surname and name are dropped because they already match.
                // The update then writes group, phone, email, address, note, coordinates and rdb
                // id, keeps the user's current phonebook link, and returns without inserting.
                if(userId != -1) {
                    values.remove(activ.getResources().getString(R.string.tc_user_surname));
                    values.remove(activ.getResources().getString(R.string.tc_user_name));
                    updateUser(userId, values, activ, dbHelper);
                    return;
                } else if(usePhonebook) {
                    // add to phonebook
                    int newphonebookId = ContactsHelper.addContact(activ,
                            values.getAsString(activ.getResources().getString(R.string.tc_user_surname)),
                            values.getAsString(activ.getResources().getString(R.string.tc_user_name)),
                            values.getAsString(activ.getResources().getString(R.string.tc_user_tel_no)),
                            values.getAsString(activ.getResources().getString(R.string.tc_user_email)),
                            values.getAsString(activ.getResources().getString(R.string.tc_user_address)));

                    values.put(activ.getResources().getString(R.string.tc_user_phonebook_id),
                            new Integer(newphonebookId));
                }
            } else {
                // The non-merge path keeps the imported _id and phonebook id. It only re-checks
                // the phonebook id against the device's contacts first.
                assignPhonebookId(activ, values);
            }

            // Reached for a new user in merge mode and for every user in non-merge mode.
            insertUser(values, activ, dbHelper);
        }
    }


    /**
     * Writes only the columns present in values to the row whose _id equals userId. The result is
     * always true, whether or not a row matched.
     */
    public static boolean updateUser(long userId, ContentValues values, Activity activ,
                                     ReservationDb dbhelper) {

        // Which row to update, based on the ID
        String tbl = activ.getResources().getString(R.string.db_tbl_user);
        String whereClause = "_id = ?";
        String[] whereArgs = { "" + userId };
        SQLiteDatabase db = dbhelper.getWritableDatabase();
        db.update(  tbl, values, whereClause, whereArgs);

        return true;
    }

    /**
     * Cheaper form of loadUser that reads only group id, surname and name. Returns null when the
     * id has no row, which getDisplayName turns into "".
     */
    public static ContentValues loadUserBrief(long id, Context context, ReservationDb dbhelper) {
        ContentValues result = new ContentValues();
        String tableName = context.getResources().getString(R.string.db_tbl_user);
        String[] columns =
                { context.getResources().getString(R.string.tc_user_group_id),
                        context.getResources().getString(R.string.tc_user_surname),
                        context.getResources().getString(R.string.tc_user_name) };
        String selection = context.getResources().getString(R.string.tc_id) + " = ?";
        String[] selectionArgs = { "" + id };
        SQLiteDatabase db = dbhelper.getWritableDatabase();
        Cursor cursor = db.query(   tableName, columns, selection, selectionArgs,
                null, null, null, null);

        if(cursor != null && cursor.moveToFirst()) {

            result.put(context.getResources().getString(R.string.tc_user_group_id),
                    Long.valueOf(cursor.getLong(cursor.getColumnIndex(
                            context.getResources().getString(R.string.tc_user_group_id)))));

            result.put(context.getResources().getString(R.string.tc_user_surname),
                    cursor.getString(cursor.getColumnIndex(
                            context.getResources().getString(R.string.tc_user_surname))));

            result.put(context.getResources().getString(R.string.tc_user_name),
                    cursor.getString(cursor.getColumnIndex(
                            context.getResources().getString(R.string.tc_user_name))));
        } else {
            result = null;
        }

        if (cursor!= null) {
            cursor.close();
        }
        return result;
    }

    /**
     * Returns _id, group id and coordinates for every user, for placing users by location. The
     * rows are unsorted. Unlike the other list loaders, it returns an empty list, not null, when
     * the table is empty.
     */
    public static ArrayList<RowValues> loadUserLocations(Activity activ, ReservationDb dbhelper) {
        ArrayList<RowValues> result = new ArrayList<RowValues>();
        String tbLabName = activ.getResources().getString(R.string.db_tbl_user);
        String[] columns = { activ.getResources().getString(R.string.tc_id),
                activ.getResources().getString(R.string.tc_user_group_id),
                activ.getResources().getString(R.string.tc_user_loc_lat),
                activ.getResources().getString(R.string.tc_user_loc_lng) };

        SQLiteDatabase db = dbhelper.getWritableDatabase();
        Cursor cursor = db.query(tbLabName, columns, null, null, null, null, null, null);

        if(cursor != null && cursor.moveToFirst()) {
            int offset = 0;
            do {
                Long id = new Long(cursor.getLong(cursor.
                        getColumnIndex(activ.getResources().getString(R.string.tc_id))));

                ContentValues values = new ContentValues();

                values.put(activ.getResources().getString(R.string.tc_user_group_id),
                        Long.valueOf(cursor.getLong(cursor.getColumnIndex(
                                activ.getResources().getString(R.string.tc_user_group_id)))));

                values.put(activ.getResources().getString(R.string.tc_user_loc_lat),
                        Double.valueOf(cursor.getDouble(cursor.getColumnIndex(
                                activ.getResources().getString(R.string.tc_user_loc_lat)))));

                values.put(activ.getResources().getString(R.string.tc_user_loc_lng),
                        Double.valueOf(cursor.getDouble(cursor.getColumnIndex(
                                activ.getResources().getString(R.string.tc_user_loc_lng)))));

                RowValues rValues = new RowValues(id, values);
                result.add(offset++, rValues);

            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        return result;
    }

    /**
     * @return bit 1 set if the user has a phone number, bit 2 set if the user has an e-mail
     */
    public static int getContactMask(long customerId, Context context, ReservationDb dbhelper) {
        // A negative id short-circuits to 0 without touching the database.
        if(customerId < 0) {
            return 0;
        }
        int result = 0;
        ContentValues values = loadUser(customerId, context, dbhelper);
        // A missing user (null) or one with no fields leaves the mask at 0.
        if((values!= null) && (values.size() != 0)) {
            // Example: phone "123" and email "a@b" give 1 | 2 = 3; an empty phone with an email
            // gives 2; neither gives 0.
            if (!values.getAsString(context.getResources().getString(R.string.tc_user_tel_no)).isEmpty()) {
                result = 1;
            }
            if (!values.getAsString(context.getResources().getString(R.string.tc_user_email)).isEmpty()) {
                result = result | 2;
            }
        }
        return result;
    }

    /**
     * @return phonebook ids of all users linked to a contact
     */
    public static int[] loadPhonebookIds(Activity activ, ReservationDb dbhelper) {
        // Selects only rows whose phonebook id is above 0, that is, users linked to a contact. The
        // array is sized from the cursor's row count, and an empty array, not null, is returned
        // when no user is linked.
        String tbLabName = activ.getResources().getString(R.string.db_tbl_user);
        String[] columns = { activ.getResources().getString(R.string.tc_id),
                activ.getResources().getString(R.string.tc_user_phonebook_id) };

        String selection = activ.getResources().getString(R.string.tc_user_phonebook_id)
                + " > ?";
        String[] selectionArgs = { "0" };

        int[] result = new int[0];
        SQLiteDatabase db = dbhelper.getWritableDatabase();
        Cursor cursor = db.query(tbLabName, columns, selection, selectionArgs, null, null, null, null);
        if(cursor != null && cursor.moveToFirst()) {
            // The loop ends when moveToNext fails after the last row. With 3 linked users, offset
            // runs 0, 1, 2 and fills result[0..2].
            int counter = cursor.getCount();
            result = new int[counter];
            int offset = 0;
            do {
                Long id = new Long(cursor.getLong(cursor.
                        getColumnIndex(activ.getResources().getString(R.string.tc_id))));
                result[offset] = cursor.getInt(cursor.
                        getColumnIndex(activ.getResources().getString(R.string.tc_user_phonebook_id)));

            } while ( (++offset <= counter) && cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        return result;
    }


    /**
     * Reuses loadUser and renames the coordinates to the plain keys "lat" and "lng" instead of the
     * column names, for callers that expect those keys.
     */
    public static ContentValues loadUserLatLng(long userId, Context context, ReservationDb dbhelper) {
        ContentValues result = new ContentValues();
        ContentValues values = loadUser(userId, context, dbhelper);
        result.put("lat", values.getAsDouble(context.getResources().getString(R.string.tc_user_loc_lat)));
        result.put("lng", values.getAsDouble(context.getResources().getString(R.string.tc_user_loc_lng)));
        return result;
    }

    /**
     * Deletes every row of the user table. The result is true once the delete has run, whatever
     * the number of rows removed.
     */
    public static boolean deleteAllUsers(Activity activ, ReservationDb dbhelper) {
        int rowCounter = 0;
        String tbl = activ.getResources().getString(R.string.db_tbl_user);
        SQLiteDatabase db = dbhelper.getWritableDatabase();
        rowCounter = db.delete(tbl, null, null);
        return rowCounter >= 0 ;
    }

    /**
     * Serializes every user as a tagged, encoded record; the first record carries the table header.
     */
    public static ArrayList<String> exportUsersAsTags(Activity activ, ReservationDb dbhelper) {
        // Builds one string per user from a scan of _id values. Each string starts with
        // startDataTag, the id and endTag, then has ten fields, each wrapped as startTag digit
        // endTag, Base64 text, nestedEndTag digit endTag, and ends with endDataTag. The first
        // string alone is preceded by a header prefix. Returns null when the table is empty.
        ArrayList<String> result = null;
        String tbLabName = activ.getResources().getString(R.string.db_tbl_user);
        String separator = activ.getResources().getString(R.string.a3f);
        String[] columns = { activ.getResources().getString(R.string.tc_id) };
        SQLiteDatabase db = dbhelper.getWritableDatabase();
        Cursor cursor = db.query(tbLabName, columns, null, null, null, null, null, null);

        String startTag = activ.getResources().getString(R.string.lt);
        String nestedEndTag = activ.getResources().getString(R.string.nlt);
        String endTag = activ.getResources().getString(R.string.gt);
        String startDataTag = activ.getResources().getString(R.string.dr);
        String endDataTag = activ.getResources().getString(R.string.ndr);

        // The header is the ltt and nltt resources joined by the separator. It is cleared after
        // the first record, so only result.get(0) carries it.
        String prefix = activ.getResources().getString(R.string.ltt) + separator + activ.getResources().getString(R.string.nltt);
        if(cursor != null && cursor.moveToFirst()) {
            result = new ArrayList<String>();
            int offset = 0;
               do {
                Long id = new Long(cursor.getLong(cursor.
                        getColumnIndex(activ.getResources().getString(R.string.tc_id))));

                String headerLine = prefix
                        + startDataTag + id + endTag ;

                // Each user's fields are read with a separate loadUser call, so the export makes
                // one query per row on top of the id scan.
                ContentValues tempValues = loadUser(id.longValue(), (Context) activ, dbhelper);
                RowValues rValues = new RowValues(id, tempValues);
                // add into String
                headerLine += startTag + "0" + endTag
                        + BackupHelper.encodeBase64("" +
                            rValues.getValues().getAsLong(activ.getResources().getString(R.string.tc_user_group_id)))
                        +  nestedEndTag + "0" + endTag ;
                // Each value is turned into text with "" + value before encoding. Numbers are thus
                // written as decimal text, which importUserFromTags parses back with new Long, new
                // Integer and new Double.
                headerLine += startTag + "1" + endTag
                        + BackupHelper.encodeBase64("" +
                            rValues.getValues().getAsInteger(activ.getResources().getString(R.string.tc_user_phonebook_id)))
                        +  nestedEndTag + "1" + endTag ;
                headerLine += startTag + "2" + endTag
                        + BackupHelper.encodeBase64("" +
                            rValues.getValues().getAsString(activ.getResources().getString(R.string.tc_user_surname)))
                        +  nestedEndTag + "2" + endTag ;
                headerLine += startTag + "3" + endTag
                        + BackupHelper.encodeBase64("" +
                            rValues.getValues().getAsString(activ.getResources().getString(R.string.tc_user_name)))
                        +  nestedEndTag + "3" + endTag ;
                headerLine += startTag + "4" + endTag
                        + BackupHelper.encodeBase64("" +
                            rValues.getValues().getAsString(activ.getResources().getString(R.string.tc_user_tel_no)))
                        +  nestedEndTag + "4" + endTag ;
                headerLine += startTag + "5" + endTag
                        + BackupHelper.encodeBase64("" +
                            rValues.getValues().getAsString(activ.getResources().getString(R.string.tc_user_email)))
                        +  nestedEndTag + "5" + endTag ;
                headerLine += startTag + "6" + endTag
                        + BackupHelper.encodeBase64("" +
                            rValues.getValues().getAsString(activ.getResources().getString(R.string.tc_user_address)))
                        +  nestedEndTag + "6" + endTag ;
                headerLine += startTag + "7" + endTag
                        + BackupHelper.encodeBase64("" +
                            rValues.getValues().getAsString(activ.getResources().getString(R.string.tc_user_note)))
                        +  nestedEndTag + "7" + endTag ;
                headerLine += startTag + "8" + endTag
                        + BackupHelper.encodeBase64("" +
                           rValues.getValues().getAsDouble(activ.getResources().getString(R.string.tc_user_loc_lat)))
                        +  nestedEndTag + "8" + endTag ;
                headerLine += startTag + "9" + endTag
                        + BackupHelper.encodeBase64("" +
                            rValues.getValues().getAsDouble(activ.getResources().getString(R.string.tc_user_loc_lng)))
                        +  nestedEndTag + "9" + endTag ;
                // Closing the record with endDataTag completes one user; digits 0–9 inside must
                // stay aligned with the import mapping.
                headerLine += endDataTag;

                result.add(offset++, headerLine);
                // The header prefix is cleared so that later records start directly with
                // startDataTag.
                prefix = "";

            } while (cursor.moveToNext());
        } else {
            result = null;
        }
        if (cursor != null) {
            cursor.close();
        }
        return result;
    }

    /**
     * Removes every user whose rdb id is still -1. Run after resetRdbIds and a merge import, it
     * deletes local users that no imported record matched or created, because the import sets the
     * rdb id on each row it updates or inserts.
     */
    public static void deleteUnsynced(Activity activ, ReservationDb dbhelper) {
        String tbl = activ.getResources().getString(R.string.db_tbl_user);
        SQLiteDatabase db = dbhelper.getWritableDatabase();
        String whereClause = activ.getResources().getString(R.string.tc_rdb_id) + " = ?";
        String[] whereArgs = { "-1" };
        db.delete(tbl, whereClause, whereArgs);
    }

    /**
     * Marks every user as not yet synced by setting the rdb id to -1. It is the first step before
     * merge imports and deleteUnsynced.
     */
    public static void resetRdbIds(Activity activ, ReservationDb dbhelper) {
        String tbl = activ.getResources().getString(R.string.db_tbl_user);
        SQLiteDatabase db = dbhelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(activ.getResources().getString(R.string.tc_rdb_id), Integer.valueOf(-1));
        db.update(tbl, values, null, null);
    }



}
