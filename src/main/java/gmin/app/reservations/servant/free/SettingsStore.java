/*
 * Stores the app's settings as name and value rows in a SQLite config table, and creates the app's
 * tables when they are missing, seeding most of them with defaults or sample rows. Static methods
 * read every setting, read or update one by name, and move the backup directory recorded under
 * bcp_path. The instance methods repeat the single read and update through the context passed to
 * the constructor. Each method that touches the database builds its own ReservationDb and closes
 * it at the end, so no handle is shared between calls. createTablesIfMissing works table by table
 * and carries row ids from seeded groups and customers into later customer and appointment rows.
 */
package gmin.app.reservations.servant.free;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.core.content.ContextCompat;

import gmin.app.lib.modcsappcommon.CommonChecker;
import gmin.app.reservations.ts.free.rmd.ReminderService;

import java.io.File;
import java.util.Calendar;
import java.util.Locale;

/**
 * Holds only the context used by the instance methods; the static methods take a context on every
 * call and read no instance fields.
 */
public class SettingsStore {
    private final boolean enabled = false;
    /**
     * Assigned once by the constructor and read by setConfigValue, createTablesIfMissing and
     * readConfigValue, each of which uses it before any database work, so an instance built with a
     * null context fails in any of them.
     */
    private Context context = null;

    /**
     * The instance methods use this context for resources and database access.
     */
    public SettingsStore(Context inpContext) {
        // The reference is kept exactly as given; createTablesIfMissing asks it for
        // getApplicationContext itself, while the other instance methods use it directly.
        context = inpContext;
    }

    /**
     * Returns every config row as name to value. If the table cannot be opened or queried, the
     * result is empty. Only opening and querying are inside the try; reading the rows is not.
     */
    public static ContentValues readConfigValues (Context iContext){
        // Filled only by the row loop below, so a failed open, a missing table and an empty table
        // all leave it empty.
        ContentValues values = new ContentValues();
        // Every method in this class resolves the config table name from this same resource, so
        // they all address one table.
        String configTableName = iContext.getResources().getString(R.string.db_tbl_config);

        // A fresh helper for this call, closed at the end after the cursor.
        ReservationDb db = new ReservationDb(iContext);

        Cursor c = null;

        // These literal column names form the projection, while the loop reads by the
        // tc_cfg_param_name and tc_cfg_param_value resources, so both must name the same columns.
        String[] paramProjectionArr = new String[]{

                "cfg_param_name",
                "cfg_param_value",
        };

        // Ends true only when both opening the database and running the query return without
        // throwing; the row loop below runs only in that case.
        boolean _success = true;
        try {
            // A writable database is opened although this method only reads; a failure to open
            // lands in the same catch as a missing table, so both give an empty result.
            final SQLiteDatabase database = db.getWritableDatabase();
            c = database.query(configTableName,
                    paramProjectionArr, null, null,
                    null, null, null, null);
        } catch (Exception e){
            // The config table does not exist.
            _success = false;
        }

        // c can be non-null only if the query returned, so this test also covers the case where
        // the try failed before the assignment.
        if (_success == true && c!=null ) {
            // On an empty table moveToFirst returns false and the loop is skipped, giving the same
            // empty result as a missing table, so callers cannot tell the two apart.
            if (c.moveToFirst()) {
                do {
                    // The name is the primary key, so each key appears once and no put overwrites
                    // another.
                    values.put( c.getString(c.getColumnIndex( iContext.getResources().getString(  R.string.tc_cfg_param_name) )),
                            c.getString(c.getColumnIndex( iContext.getResources().getString(  R.string.tc_cfg_param_value) ))
                            );

                } while (c.moveToNext());
            }
        }

        // The cursor is closed before the helper, so it is released while its database is still
        // open.
        if (c != null)
            c.close();

        db.close();

        // For example, with the defaults unchanged, the row named by app_cfg_param_time_slot_size
        // maps to "15" and the row named by app_cfg_param_show_to_hour maps to "19:00". The keys
        // are the stored names, which are the resource strings used when the table was seeded.
        return values;
    }


    /**
     * Returns the value for iCfgName, or null when no row matches, the stored value is NULL, or
     * the table cannot be queried. At most one row matches because the name is the primary key.
     */
    public static String getConfigValue (Context iContext, final String iCfgName){

        String rc = null;
        // Built before the try, so it exists for the close at the end even when opening the
        // database throws.
        ReservationDb db = new ReservationDb(iContext);

        final ContentValues values=  new ContentValues();
        // Both columns are selected; the name column is the one the selection matches on, and only
        // the value column is read.
        final String[] paramProjectionArr = new String[]{
                iContext.getResources().getString( R.string.tc_cfg_param_name),
                iContext.getResources().getString( R.string.tc_cfg_param_value)};

        // The name is bound to the "?" placeholder in the selection, so quotes or SQL text inside
        // it are compared as plain text instead of being parsed.
        final String[] selectionArgs= {iCfgName};
        // The selection reads "<name column> = ?", with the column taken from tc_cfg_param_name,
        // the same resource used for the projection and by the write methods.
        final String selection =  iContext.getString(R.string.tc_cfg_param_name)+ " = ?";

        String mConfigTableName = iContext.getResources().getString(R.string.db_tbl_config);
        Cursor c = null;

        // Opening, querying and reading the value all sit inside this try, so every failure,
        // including a missing table, ends with rc still null.
        try {
            final SQLiteDatabase database = db.getWritableDatabase();

            c = database.query(mConfigTableName,
                    paramProjectionArr, selection, selectionArgs,
                    null, null, null,null);
            // When no row matches, moveToFirst returns false and rc stays null, the same result as
            // a failed query.
            if (c!= null && c.moveToFirst()) {
                // The value column is found in the cursor by the tc_cfg_param_value resource,
                // which matches the projection because both use that resource.
                rc = c.getString(c
                        .getColumnIndex( iContext.getResources().getString(R.string.tc_cfg_param_value)));
            }
        } catch (Exception e){
            // The config table does not exist.

        }

        // Closed after the try rather than inside it, so a cursor that was returned is released
        // even if reading from it threw.
        if (c != null)
            c.close();

        // Reached on every path, because the catch takes every Exception thrown in the try.
        db.close();

        return rc;
    }

    /**
     * Updates only an existing row: an unknown name changes nothing and adds no row. "" +
     * iCfgValue stores a null value as the text "null".
     */
    public static void setConfigValue(Context iContext, String iCfgName, String iCfgValue) {

        // Opened by the update below; unlike the read methods, nothing here catches exceptions, so
        // a missing table or another database error reaches the caller.
        ReservationDb db = new ReservationDb(iContext);
        final ContentValues values=  new ContentValues();

        final String[] selectionArgs= { iCfgName };
        // Same selection form as the read methods, with the name bound to the placeholder.
        final String selection = iContext.getString(R.string.tc_cfg_param_name)+ " = ?";

        final String mConfigTableName = iContext.getResources().getString(R.string.db_tbl_config);

        values.clear();
        // Only the value column is put, so the row's name stays as matched. For example,
        // setConfigValue(ctx, name, "30") stores the text "30" in that row.
        values.put( iContext.getString(R.string.tc_cfg_param_value), ""+ iCfgValue );
        // update returns how many rows it changed, 0 for an unknown name and at most 1 while the
        // name is the primary key; that count is dropped here.
        db.getWritableDatabase().update(mConfigTableName,
                values, selection, selectionArgs);

        db.close();
    }

    /**
     * Moves fp to fpd depth first. Files are moved with renameTo, which can fail across file
     * systems, and missing parent directories of the target are created first. Any failure throws
     * RuntimeException and leaves the tree partly moved. An empty source directory is removed
     * without creating a target directory, and a source that does not exist fails at renameTo.
     */
    private static void moveRecursively(File fp, File fpd) {
        if( fp.isDirectory()) {
            // listFiles gives only the direct children; deeper levels are reached by the recursive
            // call, and each child directory is emptied and deleted before the loop moves on to
            // the next child.
            final File[] subfileArr = fp.listFiles();
            assert subfileArr != null;
            for (File subfile : subfileArr) {
                moveRecursively(subfile, new File (fpd,subfile.getName()));
            }
            // Runs after the loop so the directory is already empty; delete fails on a directory
            // that still has entries.
            if (!fp.delete()) {
                throw new RuntimeException();
            }
        } else {

            // Directories on the target side are created only here, as parents of a file being
            // moved; a parent made for an earlier file is found by exists and reused.
            if( !fpd.getParentFile().exists()) {
                // mkdirs returns false when it cannot create every level, and that is turned into
                // an exception that stops the whole move at this file.
                if(! fpd.getParentFile().mkdirs()) {
                    throw new RuntimeException();
                }
            }

            // renameTo reports failure through its return value instead of throwing, so the result
            // is checked and converted here; files moved before this one stay at the target.
            if( ! fp.renameTo(fpd)) {
                throw new RuntimeException();
            }
        }
    }

    /**
     * Moves the backup directory stored under bcp_path to the app's primary external files
     * directory and records the new path. The config row is rewritten to newDir even when the move
     * throws, so a failed move leaves files at the old place while the setting points to the new
     * one. The bcp_path row must exist: a null value fails at the equals check, which is outside
     * the try.
     */
    public static void migrateBcpPath (Context iContext) {

        // Used only for the update at the end; the old path is read through getConfigValue, which
        // builds and closes its own helper.
        ReservationDb db = new ReservationDb(iContext);

        final ContentValues values = new ContentValues();
        // Selects the bcp_path row by its name, bound to the placeholder, the same way
        // setConfigValue selects a row.
        final String selection = iContext.getString(R.string.tc_cfg_param_name) + " = ?";
        final String[] selectionArgs = {iContext.getString(R.string.app_cfg_param_bcp_path)};

        final String mConfigTableName = iContext.getResources().getString(R.string.db_tbl_config);

        // getConfigValue gives null for a missing row, a NULL value or an unreadable table, so all
        // three reach the equals check below as null.
        String oldDir = getConfigValue (iContext,  iContext.getString(R.string.app_cfg_param_bcp_path));
        // getExternalFilesDirs returns one entry per storage volume, with the primary one at index
        // 0; the target is that directory, the platform separator and the appSafSubDirName_prefix
        // string.
        String newDir = ContextCompat.getExternalFilesDirs ( iContext,  null)[0] + File.separator +  iContext.getString(R.string.appSafSubDirName_prefix);

        // Equal paths mean an earlier run already migrated, so the move is skipped and repeated
        // calls only rewrite the same value.
        final boolean oldBcpAlreadyMoved = oldDir.equals(newDir);

        if (!oldBcpAlreadyMoved) {
            try {

                // Wrapping the paths in File objects touches nothing on disk; the filesystem work
                // starts in moveRecursively.
                File fp = new File (oldDir);
                File fpd = new File (newDir);
                // The whole old tree, including the directory oldDir itself, is moved into newDir;
                // on success the old directory is gone, because moveRecursively deletes each
                // source directory once it is empty.
                moveRecursively(fp, fpd);

            } catch (Exception e) {

                // The failure is only printed to the error stream; no return value or exception
                // tells the caller that the move did not complete.
                e.printStackTrace();

            }
        }

        values.clear();
        values.put( iContext.getString(R.string.tc_cfg_param_name), iContext.getString(R.string.app_cfg_param_bcp_path));
        values.put( iContext.getString(R.string.tc_cfg_param_value), newDir );

        // update changes only an existing bcp_path row; with no such row nothing is written. The
        // name column is rewritten with the same value as the selection argument, so it stays
        // unchanged.
        db.getWritableDatabase().update(mConfigTableName,
                values, selection, selectionArgs);

        db.close();

    }

    /**
     * Same rules as the static setConfigValue, using the context passed to the constructor.
     */
    public void setConfigValue(String iCfgName, String iCfgValue) {
        // Same steps as the static form, but the context comes from the field, so the constructor
        // must have received one.
        ReservationDb db = new ReservationDb(context);
        final ContentValues values=  new ContentValues();

        final String[] selectionArgs= { iCfgName };
        final String selection = context.getString(R.string.tc_cfg_param_name)+ " = ?";

        final String mConfigTableName = context.getResources().getString(R.string.db_tbl_config);

        values.clear();
        values.put( context.getString(R.string.tc_cfg_param_value), ""+ iCfgValue );
        // The changed-row count is dropped, so writing an unknown name ends without any sign;
        // database errors are not caught and reach the caller.
        db.getWritableDatabase().update(mConfigTableName,
                values, selection, selectionArgs);

        db.close();
    }


    /**
     * Creates each table only when a probe query on it throws, and seeds sample rows only in that
     * same branch. A table that already exists is never altered or reseeded, so defaults or
     * columns added here reach only installations where that table is still missing. The order
     * matters: groups are seeded before customers, and customers before appointments, because
     * later rows store row ids captured from the earlier inserts. Always returns true. Exceptions
     * from seeding inserts or number parsing are not caught; they leave a created but partly
     * seeded table that no later call will fill.
     */
    public boolean createTablesIfMissing(final String iInitLanguage) {
        // Column names, defaults and seed texts below are read through these application-context
        // resources, while the config probe, the config table name and the backup path use the
        // context field directly.
        Resources resources = context.getApplicationContext().getResources();

        // One helper serves all seven table sections and is closed only at the end of the method.
        ReservationDb db = new ReservationDb(context);

        // One cursor variable is reused by all seven probes; each later section closes the
        // previous probe's cursor before running its own, and the last one is closed just before
        // returning.
        Cursor c = null;

        // Six probes select only _id, which every table except config declares; the config probe
        // selects the name column instead, because the config table has no _id.
        String[] tmpProjectionArr = new String[]{
                "_id"
        };

        final String sort = "";
        final String group = "";
        final String having = "";
        final String limit = "";

        // Reset before each section and then set to that section's CREATE TABLE statement.
        String sql = "";

        // Reassigned at the start of every later section, so it holds the table handled by the
        // current section; here it is the config table.
        String configTableName = context.getResources().getString(R.string.db_tbl_config);

        // check if the config table exists
        boolean _success = true;
        try {
            final SQLiteDatabase database = db.getWritableDatabase();
            // Probe only: an exception means the table is missing. Empty selection, group, having,
            // order and limit strings count as absent; the rows are not read.
            c = database.query(configTableName,
                    new String[]{context.getString(R.string.tc_cfg_param_name)}, "",new String[0],
                    group, having, sort, limit);
        } catch (Exception e){
            // The config table does not exist yet.
            _success = false;
        }

        // Defaults are inserted only when the CREATE TABLE in this branch succeeds. The parameter
        // name is the primary key and insertOrThrow throws on a duplicate, so each key may appear
        // only once in this list.
        if (_success == false) {
            // no configuration table exists yet.

            sql = "CREATE TABLE " + configTableName + "(" + resources.getString(R.string.tc_cfg_param_name) + " TEXT PRIMARY KEY,"
                    + resources.getString(R.string.tc_cfg_param_value) + " TEXT" + " )";
            // Reset so that it now tracks the CREATE statement rather than the probe.
            _success = true;
            try {
                // Creates the two-column table, with the name as TEXT primary key and the value as
                // TEXT, so every default below must use a distinct name.
                db.getWritableDatabase().execSQL(sql);

            } catch (Exception e) {
                // The table already exists.
                _success = false;
            }

            if ( _success == true) {
                // setVersion and setLocale are repeated with the same arguments in the group,
                // service, customer and appointment sections, and setLockingEnabled in all of
                // those except the service section.
                db.getWritableDatabase().setVersion(1); // Version number of the database
                db.getWritableDatabase().setLocale(Locale.getDefault());
                db.getWritableDatabase().setLockingEnabled(true);

                // One ContentValues is cleared and refilled for every default row; each row holds
                // exactly one name and one value.
                ContentValues values = new ContentValues();

                // Setting the default config values

                values.clear();
                values.put(resources.getString(R.string.tc_cfg_param_name), resources.getString(R.string.app_cfg_param_show_days));
                // Several day numbers are stored together in one text value, separated by commas.
                values.put(resources.getString(R.string.tc_cfg_param_value), "1,2,3,4,5,6");
                db.getWritableDatabase().insertOrThrow(configTableName, null, values);

                values.clear();
                values.put(resources.getString(R.string.tc_cfg_param_name), resources.getString(R.string.app_cfg_param_time_slot_size));
                // Numeric settings such as this slot size are stored as strings, here "15".
                values.put(resources.getString(R.string.tc_cfg_param_value), "15");
                db.getWritableDatabase().insertOrThrow(configTableName, null, values);

                values.clear();
                values.put(resources.getString(R.string.tc_cfg_param_name), resources.getString(R.string.app_cfg_param_keep_days));
                values.put(resources.getString(R.string.tc_cfg_param_value), "ALWAYS");
                db.getWritableDatabase().insertOrThrow(configTableName, null, values);

                values.clear();
                values.put(resources.getString(R.string.tc_cfg_param_name), resources.getString(R.string.app_cfg_param_show_from_hour));
                // The shown range is stored as two "HH:MM" texts, "10:00" here and "19:00" in the
                // next row.
                values.put(resources.getString(R.string.tc_cfg_param_value), "10:00");
                db.getWritableDatabase().insertOrThrow(configTableName, null, values);

                values.clear();
                values.put(resources.getString(R.string.tc_cfg_param_name), resources.getString(R.string.app_cfg_param_show_to_hour));
                values.put(resources.getString(R.string.tc_cfg_param_value), "19:00");
                db.getWritableDatabase().insertOrThrow(configTableName, null, values);

                values.clear();
                values.put(resources.getString(R.string.tc_cfg_param_name), resources.getString(R.string.app_cfg_param_use_as_label));
                // SQLite stores an integer put into a TEXT column as text, so readers get this
                // value and the collision flag below as strings.
                values.put(resources.getString(R.string.tc_cfg_param_value),  resources.getInteger(  R.integer.OPT_LABEL_USE_TITLE ));
                db.getWritableDatabase().insertOrThrow(configTableName, null, values);

                values.clear();
                values.put(resources.getString(R.string.tc_cfg_param_name), resources.getString(R.string.app_cfg_param_alertOnCollisions));
                values.put(resources.getString(R.string.tc_cfg_param_value), 1 );
                db.getWritableDatabase().insertOrThrow(configTableName, null, values);

                values.clear();
                // A language shorter than two characters falls back to "en"; a null argument
                // throws here.
                String initLang1 = iInitLanguage;
                // For example "de" and "pt-BR" are stored as given, while "" or "x" becomes "en";
                // nothing about the text is checked except its length.
                if (initLang1.length()<2)
                    initLang1 = "en";
                values.put(resources.getString(R.string.tc_cfg_param_name), resources.getString(R.string.app_cfg_param_language));
                values.put(resources.getString(R.string.tc_cfg_param_value), initLang1);
                db.getWritableDatabase().insertOrThrow(configTableName, null, values);


                values.clear();
                values.put(resources.getString(R.string.tc_cfg_param_name), resources.getString(R.string.app_cfg_param_sms_sign));
                // The SMS signature starts as a fixed English text, not a localized resource,
                // unlike the message templates further down.
                values.put(resources.getString(R.string.tc_cfg_param_value), "Android Application");
                db.getWritableDatabase().insertOrThrow(configTableName, null, values);


                values.clear();
                values.put(resources.getString(R.string.tc_cfg_param_name), resources.getString(R.string.app_cfg_param_calendar_layout_type));
                // Put as the decimal text of an integer resource, whereas use_as_label above puts
                // the integer itself.
                values.put(resources.getString(R.string.tc_cfg_param_value), "" + resources.getInteger(R.integer.CALENDAR_LAYOUT_TYPE_SINGLE_COLUMN_PER_DAY) );
                db.getWritableDatabase().insertOrThrow(configTableName, null, values);

                values.clear();
                values.put(resources.getString(R.string.tc_cfg_param_name), resources.getString(R.string.app_cfg_param_view_days));
                // The view days setting starts at 7, stored as the text "7".
                values.put(resources.getString(R.string.tc_cfg_param_value), "" + 7 );
                db.getWritableDatabase().insertOrThrow(configTableName, null, values);


                values.clear();
                values.put(resources.getString(R.string.tc_cfg_param_name), resources.getString(R.string.app_cfg_param_lastSyncTs));
                // lastSyncTs starts as the text "-1".
                values.put(resources.getString(R.string.tc_cfg_param_value),  "-1"  );
                db.getWritableDatabase().insertOrThrow(configTableName, null, values);


                values.clear();
                values.put(resources.getString(R.string.tc_cfg_param_name), resources.getString(R.string.app_cfg_param_dev1));
                // dev1 and, in the next row, dev2 both start as empty strings.
                values.put(resources.getString(R.string.tc_cfg_param_value), "");
                db.getWritableDatabase().insertOrThrow(configTableName, null, values);

                values.clear();
                values.put(resources.getString(R.string.tc_cfg_param_name), resources.getString(R.string.app_cfg_param_dev2));
                values.put(resources.getString(R.string.tc_cfg_param_value), "");
                db.getWritableDatabase().insertOrThrow(configTableName, null, values);

                // use GSM only if the device can send SMS or make calls
                values.clear();
                values.put(resources.getString(R.string.tc_cfg_param_name), resources.getString(R.string.app_cfg_param_useGsm) );
                // Stores "Y" when the device can send SMS or place calls, otherwise "N".
                values.put(resources.getString(R.string.tc_cfg_param_value),
                        PhoneCallReceiver.isSmsCapable(context) || PhoneCallReceiver.isVoiceCapable(context) ? "Y" : "N");
                db.getWritableDatabase().insertOrThrow(configTableName, null, values);

                new CommonChecker();

                // the default external backup directory
                final String exBcpDirName =  ContextCompat.getExternalFilesDirs ( context,  null)[0] + File.separator + context.getString(R.string.appSafSubDirName_prefix);
                values.clear();
                values.put(resources.getString(R.string.tc_cfg_param_name), resources.getString(R.string.app_cfg_param_bcp_path));
                values.put(resources.getString(R.string.tc_cfg_param_value), exBcpDirName );
                db.getWritableDatabase().insertOrThrow(configTableName, null, values);

                  // create the default(external) backup directory only if it still not exists
                File defSavePath = new File(exBcpDirName);
                // Created only when missing. A failing mkdirs is not reported, and the path is
                // stored either way.
                if (!defSavePath.isDirectory()) {
                    try {
                        defSavePath.mkdirs();
                    } catch (Exception e) {
                        // Nothing to do....
                    }
                }

                values.clear();
                values.put(resources.getString(R.string.tc_cfg_param_name), resources.getString(R.string.appCfg_rmdToneName));
                // The reminder tone name and, in the next row, its URI string both start empty.
                values.put(resources.getString(R.string.tc_cfg_param_value), "");
                db.getWritableDatabase().insertOrThrow(configTableName, null, values);

                values.clear();
                values.put(resources.getString(R.string.tc_cfg_param_name), resources.getString(R.string.appCfg_rmdToneUriStr));
                values.put(resources.getString(R.string.tc_cfg_param_value), "");
                db.getWritableDatabase().insertOrThrow(configTableName, null, values);

                values.clear();
                values.put(resources.getString(R.string.tc_cfg_param_name), resources.getString(R.string.appCfg_rmdVolume));
                // The reminder volume and, in the next row, the alert period start as the texts
                // "5" and "10000".
                values.put(resources.getString(R.string.tc_cfg_param_value), "5");
                db.getWritableDatabase().insertOrThrow(configTableName, null, values);

                values.clear();
                values.put(resources.getString(R.string.tc_cfg_param_name), resources.getString(R.string.appCfg_alertPeriodMs));
                values.put(resources.getString(R.string.tc_cfg_param_value), "10000");
                db.getWritableDatabase().insertOrThrow(configTableName, null, values);

                values.clear();
                values.put(resources.getString(R.string.tc_cfg_param_name), resources.getString(R.string.appCfg_msgSimpleTemplate));
                // Message template defaults come from localized resources, so they are fixed in
                // the language active when the table is created; a later change of language does
                // not touch rows already stored.
                values.put(resources.getString(R.string.tc_cfg_param_value), resources.getString(R.string.msgText_simpleMessage_default));
                db.getWritableDatabase().insertOrThrow(configTableName, null, values);


                values.clear();
                values.put(resources.getString(R.string.tc_cfg_param_name), resources.getString(R.string.appCfg_msgExtTemplate));
                values.put(resources.getString(R.string.tc_cfg_param_value), resources.getString(R.string.msgText_extendedMessage_default));
                db.getWritableDatabase().insertOrThrow(configTableName, null, values);


                values.clear();
                values.put(resources.getString(R.string.tc_cfg_param_name), resources.getString(R.string.appCfg_msgRmdTemplate));
                values.put(resources.getString(R.string.tc_cfg_param_value), resources.getString(R.string.msgText_reminder_default));
                db.getWritableDatabase().insertOrThrow(configTableName, null, values);


                values.clear();
                values.put(resources.getString(R.string.tc_cfg_param_name), resources.getString(R.string.appCfg_adCnt_dpAct));
                // Both adCnt counters start as the text "0".
                values.put(resources.getString(R.string.tc_cfg_param_value), "" + 0);
                db.getWritableDatabase().insertOrThrow(configTableName, null, values);

                values.clear();
                values.put(resources.getString(R.string.tc_cfg_param_name), resources.getString(R.string.appCfg_adCnt_mtvAct));
                values.put(resources.getString(R.string.tc_cfg_param_value), "" + 0);
                db.getWritableDatabase().insertOrThrow(configTableName, null, values);

                values.clear();
                values.put(resources.getString(R.string.tc_cfg_param_name), resources.getString(R.string.appCfg_defaultRsvDur));
                // The default reservation duration starts at "0", and the reminder and SMS
                // reminder defaults in the next two rows start at "-1".
                values.put(resources.getString(R.string.tc_cfg_param_value), "0");
                db.getWritableDatabase().insertOrThrow(configTableName, null, values);

                values.clear();
                values.put(resources.getString(R.string.tc_cfg_param_name), resources.getString(R.string.appCfg_defaultRsvRmd));
                values.put(resources.getString(R.string.tc_cfg_param_value), "-1");
                db.getWritableDatabase().insertOrThrow(configTableName, null, values);

                values.clear();
                values.put(resources.getString(R.string.tc_cfg_param_name), resources.getString(R.string.appCfg_defaultRsvSmsRmd));
                values.put(resources.getString(R.string.tc_cfg_param_value), "-1");
                db.getWritableDatabase().insertOrThrow(configTableName, null, values);

                values.clear();
                values.put(resources.getString(R.string.tc_cfg_param_name), resources.getString(R.string.appCfg_paymentUnits));
                // The payment unit also comes from a localized resource and is fixed at creation
                // like the templates.
                values.put(resources.getString(R.string.tc_cfg_param_value), resources.getString( R.string.text_defaultPayUnit));
                db.getWritableDatabase().insertOrThrow(configTableName, null, values);


                values.clear();
                values.put(resources.getString(R.string.tc_cfg_param_name), resources.getString(R.string.appCfg_msgAutoConfirmOnRsvCreatedTemplate));
                // The auto-confirm templates for created and, in the next row, cancelled
                // reservations are localized resources as well.
                values.put(resources.getString(R.string.tc_cfg_param_value), resources.getString(R.string.msgText_autoConfirm_created));
                db.getWritableDatabase().insertOrThrow(configTableName, null, values);

                values.clear();
                values.put(resources.getString(R.string.tc_cfg_param_name), resources.getString(R.string.appCfg_msgAutoConfirmOnRsvCancelTemplate));
                values.put(resources.getString(R.string.tc_cfg_param_value), resources.getString(R.string.msgText_autoConfirm_cancelled));
                db.getWritableDatabase().insertOrThrow(configTableName, null, values);


                values.clear();
                values.put(resources.getString(R.string.tc_cfg_param_name), resources.getString(R.string.appCfg_autoSmsOnRsvCreated));
                // Automatic SMS on creation and, in the next row, on cancellation both start as
                // "0".
                values.put(resources.getString(R.string.tc_cfg_param_value), "0");
                db.getWritableDatabase().insertOrThrow(configTableName, null, values);

                values.clear();
                values.put(resources.getString(R.string.tc_cfg_param_name), resources.getString(R.string.appCfg_autoSmsOnRsvCancelled));
                values.put(resources.getString(R.string.tc_cfg_param_value), "0");
                db.getWritableDatabase().insertOrThrow(configTableName, null, values);

                values.clear();
                values.put(resources.getString(R.string.tc_cfg_param_name), resources.getString(R.string.appCfg_distanceUnit));
                // The distance unit starts as the text "0".
                values.put(resources.getString(R.string.tc_cfg_param_value), "0");
                db.getWritableDatabase().insertOrThrow(configTableName, null, values);

                // default location
                values.clear();
                values.put(resources.getString(R.string.tc_cfg_param_name), resources.getString(R.string.appCfg_lastKnownLocation));
                // The location is one text holding two comma-separated numbers, not two separate
                // rows.
                values.put(resources.getString(R.string.tc_cfg_param_value), "52.516449,13.420381");
                db.getWritableDatabase().insertOrThrow(configTableName, null, values);

                values.clear();
                // Every webCal setting starts empty except the two coordinates below, which start
                // as "0".
                values.put(resources.getString(R.string.tc_cfg_param_name), resources.getString(R.string.appCfg_webCal_coName));
                values.put(resources.getString(R.string.tc_cfg_param_value), "");
                db.getWritableDatabase().insertOrThrow(configTableName, null, values);

                values.clear();
                values.put(resources.getString(R.string.tc_cfg_param_name), resources.getString(R.string.appCfg_webCal_coDescr));
                values.put(resources.getString(R.string.tc_cfg_param_value), "");
                db.getWritableDatabase().insertOrThrow(configTableName, null, values);

                values.clear();
                values.put(resources.getString(R.string.tc_cfg_param_name), resources.getString(R.string.appCfg_webCal_coTel));
                values.put(resources.getString(R.string.tc_cfg_param_value), "");
                db.getWritableDatabase().insertOrThrow(configTableName, null, values);

                values.clear();
                values.put(resources.getString(R.string.tc_cfg_param_name), resources.getString(R.string.appCfg_webCal_coEma));
                values.put(resources.getString(R.string.tc_cfg_param_value), "");
                db.getWritableDatabase().insertOrThrow(configTableName, null, values);

                values.clear();
                values.put(resources.getString(R.string.tc_cfg_param_name), resources.getString(R.string.appCfg_webCal_coLocLat));
                values.put(resources.getString(R.string.tc_cfg_param_value), "" + 0);
                db.getWritableDatabase().insertOrThrow(configTableName, null, values);

                values.clear();
                values.put(resources.getString(R.string.tc_cfg_param_name), resources.getString(R.string.appCfg_webCal_coLocLng));
                values.put(resources.getString(R.string.tc_cfg_param_value), "" + 0);
                db.getWritableDatabase().insertOrThrow(configTableName, null, values);

                values.clear();
                values.put(resources.getString(R.string.tc_cfg_param_name), resources.getString(R.string.appCfg_webCal_subDir));
                values.put(resources.getString(R.string.tc_cfg_param_value), "");
                db.getWritableDatabase().insertOrThrow(configTableName, null, values);

                values.clear();
                values.put(resources.getString(R.string.tc_cfg_param_name), resources.getString(R.string.appCfg_webCal_pass));
                values.put(resources.getString(R.string.tc_cfg_param_value), "");
                db.getWritableDatabase().insertOrThrow(configTableName, null, values);

                values.clear();
                values.put(resources.getString(R.string.tc_cfg_param_name), resources.getString(R.string.appCfg_webCal_orderNo));
                values.put(resources.getString(R.string.tc_cfg_param_value), "");
                db.getWritableDatabase().insertOrThrow(configTableName, null, values);
            }
        }

        // ********************************************************************************
        // create the servants (groups) table
        // ********************************************************************************
        long[] grpAcuIdTbl = new long[20];
        // grpAcuIdTbl has 20 slots, but the fifteen inserts fill only indices 0 to 14; the rest
        // stay 0, and all of them stay 0 when the group table already existed, which then feeds 0
        // into customer group ids and appointment servant ids.
        sql = "";

        // From here on, configTableName names the group table.
        configTableName = resources.getString(R.string.db_tbl_servant);
        // Releases the config probe's cursor before c is reassigned.
        if (c != null) c.close();
        _success = true;
        try {
            final SQLiteDatabase database = db.getWritableDatabase();

            // Limit "1" keeps the probe to at most one row; only whether the query throws is used.
            c = database.query(configTableName,
                    tmpProjectionArr, "",new String[0],
                    "", "", "", "1");
        } catch (Exception e) {
            // Table doesn't exist yet...
            _success = false;
        }

        if (_success == false) {
            // Create it..
            sql = "CREATE TABLE " + configTableName + "(" + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + resources.getString(R.string.tc_servant_phonebook_id)+ " INTEGER DEFAULT -1,"
                    + resources.getString(R.string.tc_servant_name)      + " TEXT DEFAULT '',"
                    + resources.getString(R.string.tc_servant_surname)   + " TEXT DEFAULT '',"
                    + resources.getString(R.string.tc_servant_tel_no)    + " TEXT DEFAULT '',"
                    + resources.getString(R.string.tc_servant_email)     + " TEXT DEFAULT '',"
                    + resources.getString(R.string.tc_servant_note)      + " TEXT DEFAULT '',"
                    + resources.getString(R.string.tc_servant_is_default)+ " INTEGER DEFAULT 0,"
                    + resources.getString(R.string.tc_servant_available) + " INTEGER DEFAULT 1,"
                    + resources.getString(R.string.tc_servant_const_id)  + " INTEGER,"
                    + resources.getString(R.string.tc_grp_list_position) + " INTEGER DEFAULT -1,"
                    + resources.getString(R.string.tc_rdb_id)            + " INTEGER DEFAULT -1"
                    + " )";
            // Unlike the config section, a CREATE that throws here does not stop the seeding
            // below; the inserts then run against whatever table of that name exists.
            try {
                db.getWritableDatabase().execSQL(sql);
            } catch (Exception ee) {
                // The table already exists.
            }

            // Sets the database user version to 1 each time a table is created; the value is the
            // same in every branch.
            db.getWritableDatabase().setVersion(1); // Version number of the database
            db.getWritableDatabase().setLocale(Locale.getDefault());
            db.getWritableDatabase().setLockingEnabled(true);


            ContentValues values = new ContentValues();

            values.clear();
            // Each group uses its name text as both its name and its note.
            values.put( resources.getString(R.string.tc_servant_name), resources.getString(R.string.test_cu_grp1_name));
            values.put( resources.getString(R.string.tc_servant_note), resources.getString(R.string.test_cu_grp1_name) );
            values.put( resources.getString(R.string.tc_servant_const_id),
                    resources.getInteger(R.integer.SERVANT1_CONST_ID));
            // List positions are taken from indices 1 to 15 of ServantDb.slotOrder; index
            // 0 is not given to any seeded group.
            values.put( resources.getString(R.string.tc_grp_list_position), (int) ServantDb.slotOrder[1]);
            // insertOrThrow returns the new row id, which is kept so that customers and
            // appointments can refer to this group.
            grpAcuIdTbl[0] = db.getWritableDatabase().insertOrThrow( configTableName, null, values);

            values.clear();
            values.put( resources.getString(R.string.tc_servant_name), resources.getString(R.string.test_cu_grp2_name));
            values.put( resources.getString(R.string.tc_servant_note), resources.getString(R.string.test_cu_grp2_name) );
            // The second group is the only one seeded with is_default = 1.
            values.put( resources.getString(R.string.tc_servant_is_default), 1);
            values.put( resources.getString(R.string.tc_servant_const_id),
                    resources.getInteger( R.integer.SERVANT2_CONST_ID));
            values.put( resources.getString(R.string.tc_grp_list_position), (int) ServantDb.slotOrder[2]);
            grpAcuIdTbl[1] = db.getWritableDatabase().insertOrThrow( configTableName, null, values);

            values.clear();
            values.put( resources.getString(R.string.tc_servant_name), resources.getString(R.string.test_cu_grp3_name));
            values.put( resources.getString(R.string.tc_servant_note), resources.getString(R.string.test_cu_grp3_name) );
            values.put( resources.getString(R.string.tc_servant_const_id),
                    resources.getInteger(  R.integer.SERVANT3_CONST_ID));
            values.put( resources.getString(R.string.tc_grp_list_position), (int) ServantDb.slotOrder[3]);
            grpAcuIdTbl[2] = db.getWritableDatabase().insertOrThrow( configTableName, null, values);

            values.clear();
            values.put( resources.getString(R.string.tc_servant_name), resources.getString(R.string.test_cu_grp4_name));
            values.put( resources.getString(R.string.tc_servant_note), resources.getString(R.string.test_cu_grp4_name) );
            values.put( resources.getString(R.string.tc_servant_const_id),
                    resources.getInteger( R.integer.SERVANT4_CONST_ID));
            values.put( resources.getString(R.string.tc_grp_list_position), (int) ServantDb.slotOrder[4]);
            grpAcuIdTbl[3] = db.getWritableDatabase().insertOrThrow( configTableName, null, values);

            values.clear();
            values.put( resources.getString(R.string.tc_servant_name), resources.getString(R.string.test_cu_grp5_name));
            values.put( resources.getString(R.string.tc_servant_note), resources.getString(R.string.test_cu_grp5_name) );
            values.put( resources.getString(R.string.tc_servant_const_id),
                    resources.getInteger( R.integer.SERVANT5_CONST_ID));
            values.put( resources.getString(R.string.tc_grp_list_position), (int) ServantDb.slotOrder[5]);
            grpAcuIdTbl[4] = db.getWritableDatabase().insertOrThrow( configTableName, null, values);

            values.clear();
            values.put( resources.getString(R.string.tc_servant_name), resources.getString(R.string.test_cu_grp6_name));
            values.put( resources.getString(R.string.tc_servant_note), resources.getString(R.string.test_cu_grp6_name) );
            values.put( resources.getString(R.string.tc_servant_const_id),
                    resources.getInteger( R.integer.SERVANT6_CONST_ID));
            values.put( resources.getString(R.string.tc_grp_list_position), (int) ServantDb.slotOrder[6]);
            grpAcuIdTbl[5] = db.getWritableDatabase().insertOrThrow( configTableName, null, values);


            values.clear();
            values.put( resources.getString(R.string.tc_servant_name), resources.getString(R.string.test_cu_grp7_name));
            values.put( resources.getString(R.string.tc_servant_note), resources.getString(R.string.test_cu_grp7_name) );
            values.put( resources.getString(R.string.tc_servant_const_id),
                    resources.getInteger( R.integer.SERVANT7_CONST_ID));
            values.put( resources.getString(R.string.tc_grp_list_position), (int) ServantDb.slotOrder[7]);
            grpAcuIdTbl[6] = db.getWritableDatabase().insertOrThrow( configTableName, null, values);

            values.clear();
            values.put( resources.getString(R.string.tc_servant_name), resources.getString(R.string.test_cu_grp8_name));
            values.put( resources.getString(R.string.tc_servant_note), resources.getString(R.string.test_cu_grp8_name) );
            values.put( resources.getString(R.string.tc_servant_const_id),
                    resources.getInteger( R.integer.SERVANT8_CONST_ID));
            values.put( resources.getString(R.string.tc_grp_list_position), (int) ServantDb.slotOrder[8]);
            grpAcuIdTbl[7] = db.getWritableDatabase().insertOrThrow( configTableName, null, values);

            values.clear();
            values.put( resources.getString(R.string.tc_servant_name), resources.getString(R.string.test_cu_grp9_name));
            values.put( resources.getString(R.string.tc_servant_note), resources.getString(R.string.test_cu_grp9_name) );
            values.put( resources.getString(R.string.tc_servant_const_id),
                    resources.getInteger( R.integer.SERVANT9_CONST_ID));
            values.put( resources.getString(R.string.tc_grp_list_position), (int) ServantDb.slotOrder[9]);
            grpAcuIdTbl[8] = db.getWritableDatabase().insertOrThrow( configTableName, null, values);

            values.clear();
            values.put( resources.getString(R.string.tc_servant_name), resources.getString(R.string.test_cu_grp10_name));
            values.put( resources.getString(R.string.tc_servant_note), resources.getString(R.string.test_cu_grp10_name) );
            values.put( resources.getString(R.string.tc_servant_const_id),
                    resources.getInteger( R.integer.SERVANT10_CONST_ID));
            values.put( resources.getString(R.string.tc_grp_list_position), (int) ServantDb.slotOrder[10]);
            grpAcuIdTbl[9] = db.getWritableDatabase().insertOrThrow( configTableName, null, values);

            values.clear();
            values.put( resources.getString(R.string.tc_servant_name), resources.getString(R.string.test_cu_grp11_name));
            values.put( resources.getString(R.string.tc_servant_note), resources.getString(R.string.test_cu_grp11_name) );
            values.put( resources.getString(R.string.tc_servant_const_id),
                    resources.getInteger( R.integer.SERVANT11_CONST_ID));
            values.put( resources.getString(R.string.tc_grp_list_position), (int) ServantDb.slotOrder[11]);
            grpAcuIdTbl[10] = db.getWritableDatabase().insertOrThrow( configTableName, null, values);

            values.clear();
            values.put( resources.getString(R.string.tc_servant_name), resources.getString(R.string.test_cu_grp12_name));
            values.put( resources.getString(R.string.tc_servant_note), resources.getString(R.string.test_cu_grp12_name) );
            values.put( resources.getString(R.string.tc_servant_const_id),
                    resources.getInteger( R.integer.SERVANT12_CONST_ID));
            values.put( resources.getString(R.string.tc_grp_list_position), (int) ServantDb.slotOrder[12]);
            grpAcuIdTbl[11] = db.getWritableDatabase().insertOrThrow( configTableName, null, values);

            values.clear();
            values.put( resources.getString(R.string.tc_servant_name), resources.getString( R.string.test_cu_grp13_name));
            values.put( resources.getString(R.string.tc_servant_note), resources.getString(R.string.test_cu_grp13_name) );
            values.put( resources.getString(R.string.tc_servant_const_id),
                    resources.getInteger(  R.integer.SERVANT13_CONST_ID));
            values.put( resources.getString(R.string.tc_grp_list_position), (int) ServantDb.slotOrder[13]);
            grpAcuIdTbl[12] = db.getWritableDatabase().insertOrThrow( configTableName, null, values);

            values.clear();
            values.put( resources.getString(R.string.tc_servant_name), resources.getString(R.string.test_cu_grp14_name));
            values.put( resources.getString(R.string.tc_servant_note), resources.getString(R.string.test_cu_grp14_name) );
            values.put( resources.getString(R.string.tc_servant_const_id),
                    resources.getInteger( R.integer.SERVANT14_CONST_ID));
            values.put( resources.getString(R.string.tc_grp_list_position), (int) ServantDb.slotOrder[14]);
            grpAcuIdTbl[13] = db.getWritableDatabase().insertOrThrow( configTableName, null, values);

            values.clear();
            values.put( resources.getString(R.string.tc_servant_name), resources.getString( R.string.test_cu_grp15_name));
            values.put( resources.getString(R.string.tc_servant_note), resources.getString(R.string.test_cu_grp15_name) );
            values.put( resources.getString(R.string.tc_servant_const_id),
                    resources.getInteger(  R.integer.SERVANT15_CONST_ID));
            values.put( resources.getString(R.string.tc_grp_list_position), (int) ServantDb.slotOrder[15]);
            // Group k, from 1 to 15, takes slotOrder[k] as its list position and stores its row id
            // in grpAcuIdTbl[k - 1]; this is k = 15.
            grpAcuIdTbl[14] = db.getWritableDatabase().insertOrThrow( configTableName, null, values);
        }

        // ********************************************************************************
        // initial services setup
        // ********************************************************************************
        long[] srvAcuIdTbl = new long[17];

        // srvAcuIdTbl receives the row ids of the six services at indices 0 to 5.
        sql = "";
        // Bounds the loop over the four six-entry resource arrays and must not exceed their
        // length.
        final int test_services_cnt = 6;
        // From here on, configTableName names the service table.
        configTableName = resources.getString(R.string.db_tbl_service);
        if (c != null) c.close();
        _success = true;
        try {
            c = db.getWritableDatabase().query(configTableName,
                    tmpProjectionArr, "",new String[0],
                    "", "", "", "1");
        } catch (Exception e) {
            // Table doesn't exist yet...
            _success = false;
        }

        if (_success == false) {
            // Create it..
            sql = "CREATE TABLE " + configTableName + "(" + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + resources.getString(R.string.tc_srvc_name)   + " TEXT    DEFAULT '',"
                    + resources.getString(R.string.tc_srvc_note)            + " TEXT    DEFAULT '',"
                    + resources.getString(R.string.tc_srvc_is_default)      + " INTEGER DEFAULT  0,"
                    + resources.getString(R.string.tc_srvc_enabled)         + " INTEGER DEFAULT  1,"
                    + resources.getString(R.string.tc_srvc_def_dur_mins)    + " INTEGER DEFAULT -1,"
                    + resources.getString(R.string.tc_srvc_price)           + " REAL DEFAULT 0.0"
                    + ")";
            // As in the group section, a failed CREATE is swallowed and the seeding still runs.
            try {
                db.getWritableDatabase().execSQL(sql);
            } catch (Exception ee) {
                // The table already exists.
            }

            // No setLockingEnabled call follows in this section, unlike the group, customer and
            // appointment sections.
            db.getWritableDatabase().setVersion(1); // Version number of the database
            db.getWritableDatabase().setLocale(Locale.getDefault());


            ContentValues values = new ContentValues();


            // The four arrays are parallel: index i holds the name, note, price and duration
            // resources of service i + 1.
            final int rsName [] = new int[] { R.string.test_srvc1_name, R.string.test_srvc2_name,
                    R.string.test_srvc3_name, R.string.test_srvc4_name, R.string.test_srvc5_name,
                    R.string.test_srvc6_name };

            final int rsNote [] = new int[] { R.string.test_srvc1_descr, R.string.test_srvc2_descr,
                    R.string.test_srvc3_descr, R.string.test_srvc4_descr, R.string.test_srvc5_descr,
                    R.string.test_srvc6_descr};

            final int rsPrice[] = new int[] { R.string.test_srvc1_price, R.string.test_srvc2_price,
                    R.string.test_srvc3_price, R.string.test_srvc4_price, R.string.test_srvc5_price,
                    R.string.test_srvc6_price  };

            final int rsDur  [] = new int[] { R.string.test_srvc1_dur_mins, R.string.test_srvc2_dur_mins,
                    R.string.test_srvc3_dur_mins, R.string.test_srvc4_dur_mins, R.string.test_srvc5_dur_mins,
                    R.string.test_srvc6_dur_mins };
            // The first service is seeded as the default; the others get 0. Price and duration
            // come from string resources parsed here, so a non-numeric resource throws
            // NumberFormatException after the table has already been created.
            for (int kyi1 = 0; kyi1 < test_services_cnt; kyi1 ++) {
                values.clear();
                values.put( resources.getString(R.string.tc_srvc_name), resources.getString(rsName[kyi1]));
                values.put( resources.getString(R.string.tc_srvc_note), resources.getString(rsNote[kyi1]) );
                if (kyi1 == 0)
                    values.put( resources.getString(R.string.tc_srvc_is_default), 1);
                else
                    values.put( resources.getString(R.string.tc_srvc_is_default), 0);
                // Double.parseDouble ignores the locale and expects a dot as the decimal
                // separator, so a price text such as "12,50" throws while "12.50" gives 12.5.
                values.put( resources.getString(R.string.tc_srvc_price), Double.parseDouble(  resources.getString(rsPrice[kyi1]) ) );
                // Integer.parseInt accepts only whole numbers without spaces, so "30" gives 30
                // while "30.0" or " 30" throws.
                values.put( resources.getString(R.string.tc_srvc_def_dur_mins), Integer.parseInt(  resources.getString(rsDur[kyi1]) ) );

                srvAcuIdTbl[kyi1] = db.getWritableDatabase().insertOrThrow( configTableName, null, values);
            }
        }

        // ********************************************************************************
        // create the customers table (phone book)
        // ********************************************************************************
        //
        int srNo = 0;
        // Bounds the loop over the seven-entry customer arrays and sizes cstAcuIdTbl as one more,
        // for the 1-based indexing.
        final int test_persons_cnt = 7;
        // Indexed from 1 to match srNo, so slot 0 is never written; cstAcuIdTbl[k] is the row id
        // of the k-th seeded customer. If the customer table already existed, every entry stays 0
        // and the appointment persons lists become "0,0" or "0".
        long []cstAcuIdTbl = new long[test_persons_cnt + 1];
        // From here on, configTableName names the customer table.
        configTableName = resources.getString(R.string.db_tbl_user);
        if (c != null) c.close();
        // first check if the table does exist
        sql = "";
        _success = true;
        try {
            c = db.getWritableDatabase().query(configTableName,
                    tmpProjectionArr, "",new String[0],
                    "", "", "", "1");
        } catch (Exception e) {
            // Table does not exist yet...
            _success = false;
        }

        if (_success == false) {
            // Create it..
            //
            sql = "CREATE TABLE " + configTableName    + "(" + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + resources.getString(R.string.tc_user_group_id) + " INTEGER,"
                    + resources.getString(R.string.tc_user_phonebook_id)        + " INTEGER,"
                    + resources.getString(R.string.tc_user_name)           + " TEXT,"
                    + resources.getString(R.string.tc_user_surname)        + " TEXT, "
                    + resources.getString(R.string.tc_user_tel_no)         + " TEXT, "
                    + resources.getString(R.string.tc_user_email)          + " TEXT,"
                    + resources.getString(R.string.tc_user_address)        + " TEXT DEFAULT '', "
                    + resources.getString(R.string.tc_user_loc_lat)        + " REAL DEFAULT -1.0,"
                    + resources.getString(R.string.tc_user_loc_lng)        + " REAL DEFAULT -1.0,"
                    + resources.getString(R.string.tc_user_note)           + " TEXT,"
                    + resources.getString(R.string.tc_rdb_id)              + " INTEGER DEFAULT -1"
                    +" )";
            // As in the earlier sections, a failing CREATE is swallowed and the seeding loop still
            // runs.
            try {
                db.getWritableDatabase().execSQL(sql);
            } catch (Exception ee) {
                // The table already exists.
            }

            // Version number of the database
            db.getWritableDatabase().setVersion(1);

            db.getWritableDatabase().setLocale(Locale.getDefault());

            db.getWritableDatabase().setLockingEnabled(true);


            // Parallel arrays: entry k - 1 of each one describes customer k.
            final int rsName [] = new int[] { R.string.test_customer1_name, R.string.test_customer2_name,
                    R.string.test_customer3_name, R.string.test_customer4_name, R.string.test_customer5_name,
                    R.string.test_customer6_name , R.string.test_customer7_name };
            final int rsSurName [] = new int[] { R.string.test_customer1_surname, R.string.test_customer2_surname,
                    R.string.test_customer3_surname, R.string.test_customer4_surname, R.string.test_customer5_surname,
                    R.string.test_customer6_surname, R.string.test_customer7_surname
            };
            final int rsNote [] = new int[]{ R.string.test_customer1_note, R.string.test_customer2_note,
                    R.string.test_customer3_note, R.string.test_customer4_note, R.string.test_customer5_note,
                    R.string.test_customer6_note, R.string.test_customer7_note
            };
            // Phone numbers and e-mail texts are fixed literals, the same in every language.
            final String rsTelNo [] = new String[]{ "+41601601601", "+42602602602", "+43603603603", "+44604604604", "+45605605605",
                    "+46606606606", "+47607607607"
            };
            final String rsEmail [] = new String[]{ "ema@ema1.com", "ema@ema2.com", "ema@ema3.com", "ema@ema4.com", "ema@ema5.com",
                    "ema@ema6.com", "ema@ema7.com"
            };
            // Coordinates are split over two arrays with matching indices; the seeded values
            // replace the -1.0 column defaults.
            final double rsLocLat [] = new double[] { 52.605481, 52.199137, 52.625187, 52.541306,  52.506425, 52.409990, 52.415183 };
            final double rsLocLng [] = new double[] { 13.231884, 13.920575, 13.686836, 13.226110,  14.135757, 13.060056, 12.437325 };



            ContentValues values=  new ContentValues();

            // srNo runs from 1 to 7 and indexes the resource arrays at srNo - 1, so every array
            // must hold at least test_persons_cnt entries.
            for (srNo = 1; srNo <= test_persons_cnt; srNo ++)
            {
                values.clear();
                // Customer k joins the k-th seeded group, grpAcuIdTbl[k - 1], so customers 1 to 7
                // use the first seven groups.
                values.put( resources.getString(R.string.tc_user_group_id), grpAcuIdTbl[srNo - 1]);
                // Set explicitly because this table declares no default for the phonebook id
                // column.
                values.put( resources.getString(R.string.tc_user_phonebook_id), -1);
                values.put( resources.getString(R.string.tc_user_name), resources.getString(rsSurName[srNo-1]));
                values.put( resources.getString(R.string.tc_user_surname), resources.getString(rsName[srNo-1]));
                values.put( resources.getString(R.string.tc_user_tel_no), rsTelNo[srNo-1]);
                values.put( resources.getString(R.string.tc_user_email), rsEmail[srNo-1]);
                // The address is the localized address text plus "_" and the customer number; for
                // example, the third customer gets "_3" appended.
                values.put( resources.getString(R.string.tc_user_address), resources.getString(R.string.text_address) + "_" + srNo);
                values.put( resources.getString(R.string.tc_user_note), resources.getString(rsNote[srNo-1]));
                values.put( resources.getString(R.string.tc_user_loc_lat), rsLocLat[srNo-1]);
                values.put( resources.getString(R.string.tc_user_loc_lng), rsLocLng[srNo-1]);

                cstAcuIdTbl[srNo] = db.getWritableDatabase().insertOrThrow( configTableName, null, values);
            }
        }

        // ********************************************************************************
        // create the appointment table
        // ********************************************************************************
        //
        sql = "";
        // From here on, configTableName names the appointment table.
        configTableName = resources.getString(R.string.db_tbl_appointment);
        if (c != null) c.close();
        _success = true;
        try {
            final SQLiteDatabase database = db.getWritableDatabase();
            c = database.query(configTableName,
                    tmpProjectionArr, "",new String[0],
                    "", "", "", "1");
        } catch (Exception e) {
            // Table does not exist yet...
            _success = false;
        }

        if (_success == false) {
            // Create it..
            //
            sql = "CREATE TABLE " + configTableName + "(" + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + resources.getString(R.string.tc_appointment_repeat_mode)        + " INTEGER DEFAULT " + resources.getInteger( R.integer.DONT_REPEAT_CONST_ID) + ","
                    + resources.getString(R.string.tc_appointment_seq_id )            + " INTEGER DEFAULT -1,"
                    + resources.getString(R.string.tc_appointment_individual_in_seq ) + " INTEGER DEFAULT 0,"
                    + resources.getString(R.string.tc_appointment_seq_to_date )       + " DATE DEFAULT 'NULL',"
                    + resources.getString(R.string.tc_appointment_year)               + " INTEGER,"
                    + resources.getString(R.string.tc_appointment_month)              + " INTEGER,"
                    + resources.getString(R.string.tc_appointment_day)                + " INTEGER,"
                    + resources.getString(R.string.tc_appointment_hour)               + " INTEGER,"
                    + resources.getString(R.string.tc_appointment_minute)             + " INTEGER,"
                    + resources.getString(R.string.tc_appointment_duration)           + " INTEGER,"
                    + resources.getString(R.string.tc_appointment_user_id)            + " INTEGER,"
                    + resources.getString(R.string.tc_appointment_state)              + " INTEGER DEFAULT " + resources.getInteger( R.integer.APPOINTMENT_STATE_OK) + ","
                    + resources.getString(R.string.tc_appointment_title)              + " TEXT,"
                    + resources.getString(R.string.tc_appointment_note)               + " TEXT,"
                    + resources.getString(R.string.tc_appointment_servant_id)         + " INTEGER,"
                    + resources.getString(R.string.tc_rdb_id)                         + " INTEGER DEFAULT -1,"
                    + resources.getString(R.string.tc_reminder_minutes)               + " INTEGER DEFAULT -1,"
                    + resources.getString(R.string.tc_reminder_mode)                  + " INTEGER DEFAULT -1,"
                    + resources.getString(R.string.tc_sms_reminder_mode)              + " INTEGER DEFAULT -1,"
                    + resources.getString(R.string.tc_rsv_persons_list)               + " TEXT DEFAULT '', "
                    + resources.getString(R.string.tc_rsv_progress_note)              + " TEXT DEFAULT '',"
                    + resources.getString(R.string.tc_rsv_loc_lat)                    + " REAL DEFAULT -1.0,"
                    + resources.getString(R.string.tc_rsv_loc_lng)                    + " REAL DEFAULT -1.0,"
                    + resources.getString(R.string.tc_rsv_srvcs)                      + " TEXT DEFAULT '',"
                    + resources.getString(R.string.tc_rsv_rtc_start_ts)               + " DATE DEFAULT 0,"
                    + resources.getString(R.string.tc_rsv_rtc_duration_ms)            + " DATE DEFAULT 0"
                    + ")";
            try {
                db.getWritableDatabase().execSQL(sql);
            } catch (Exception ee) {
                // The table already exists.
            }

            // initial appointments setup: 8 appointments per day for 3 days starting today
            ContentValues values = new ContentValues();

            // Starts at the current date; only year, month and day are read from it, while hours
            // and minutes come from hr and the literals.
            final Calendar mCalendar = Calendar.getInstance();

            // Each pass seeds one calendar day: pass 0 is today, and mCalendar moves one day
            // forward at the end of the pass. The first hour is slot + 10, so day 0 starts at
            // 10:15, day 1 at 11:15 and day 2 at 12:15. With the two ++hr steps, the eight rows of
            // day 0 fall at 10:15 (30 min), 10:45, 11:00, 11:15 (30 min), 11:45, 12:00, 12:15 and
            // 12:30; rows not marked last 15 min.
            for (int slot = 0; slot < 3; slot ++) {

                // These settings are applied again on each of the three passes with the same
                // values.
                db.getWritableDatabase().setVersion(1); // Version number of the database
                db.getWritableDatabase().setLocale(Locale.getDefault());
                db.getWritableDatabase().setLockingEnabled(true);

                int hr = slot + 10;

                values.clear();
                values.put( resources.getString(R.string.tc_appointment_year), mCalendar.get(Calendar.YEAR));
                // Calendar.MONTH is zero-based, so January is stored as 0; code reading this
                // column must use the same convention.
                values.put( resources.getString(R.string.tc_appointment_month), mCalendar.get(Calendar.MONTH));
                values.put( resources.getString(R.string.tc_appointment_day), mCalendar.get(Calendar.DAY_OF_MONTH));
                values.put( resources.getString(R.string.tc_appointment_hour), hr);
                values.put( resources.getString(R.string.tc_appointment_minute), 15);
                values.put( resources.getString(R.string.tc_appointment_duration), 30);
                // The first row of each day lists two customers by row id: customers 7 and 2 on
                // day 0, 2 and 3 on day 1, and 7 and 6 on day 2.
                if (slot == 0) {
                    // Persons are stored as a comma-separated list of customer row ids; for
                    // example, ids 7 and 2 give "7,2".
                    values.put(resources.getString(R.string.tc_rsv_persons_list),
                            cstAcuIdTbl[7] + "," + cstAcuIdTbl[2]);
                } else if (slot == 1) {
                    // Day 1's first row pairs customers 2 and 3, the same pair as day 0's second
                    // row.
                    values.put(resources.getString(R.string.tc_rsv_persons_list),
                            cstAcuIdTbl[2] + "," + cstAcuIdTbl[3]);
                } else {
                    values.put(resources.getString(R.string.tc_rsv_persons_list),
                            cstAcuIdTbl[7] + "," + cstAcuIdTbl[6]);
                }

                // The state put here is the same integer the column uses as its default, so the
                // row would get that value without this put as well.
                values.put(resources.getString(R.string.tc_appointment_state), resources.getInteger( R.integer.APPOINTMENT_STATE_OK));
                values.put(resources.getString(R.string.tc_appointment_title), resources.getString( R.string.test_title1));
                values.put(resources.getString(R.string.tc_appointment_note), resources.getString( R.string.test_appointment1_note));
                // Appointments point at seeded groups by position in grpAcuIdTbl; indices up to 12
                // are used, so these are real ids only when the group table was seeded in this
                // same call.
                values.put(resources.getString(R.string.tc_appointment_servant_id), grpAcuIdTbl[8]);
                // Only the first and third row of each day get reminder mode 1; the others keep
                // the column default -1.
                values.put(resources.getString(R.string.tc_reminder_mode), 1);
                // Appointment row ids are not kept; nothing later in this method refers to them.
                db.getWritableDatabase().insertOrThrow(configTableName, null, values);

                values.clear();
                values.put( resources.getString(R.string.tc_appointment_year), mCalendar.get(Calendar.YEAR));
                values.put( resources.getString(R.string.tc_appointment_month), mCalendar.get(Calendar.MONTH));
                values.put( resources.getString(R.string.tc_appointment_day), mCalendar.get(Calendar.DAY_OF_MONTH));

                values.put( resources.getString(R.string.tc_appointment_hour), hr);
                values.put( resources.getString(R.string.tc_appointment_minute), 45);

                values.put( resources.getString(R.string.tc_appointment_duration), 15);
                // Second row persons: customers 2 and 3 on day 0, 3 and 4 on day 1, and 5 and 3 on
                // day 2; customer 4 appears only in this row.
                if (slot == 0) {
                    values.put(resources.getString(R.string.tc_rsv_persons_list),
                            cstAcuIdTbl[2] + "," + cstAcuIdTbl[3]);
                } else if (slot == 1) {
                    values.put(resources.getString(R.string.tc_rsv_persons_list),
                            cstAcuIdTbl[3] + "," + cstAcuIdTbl[4]);
                } else {
                    values.put(resources.getString(R.string.tc_rsv_persons_list),
                            cstAcuIdTbl[5] + "," + cstAcuIdTbl[3]);
                }
                values.put(resources.getString(R.string.tc_appointment_state), resources.getInteger( R.integer.APPOINTMENT_STATE_OK));
                values.put(resources.getString(R.string.tc_appointment_title), resources.getString( R.string.test_title2));
                values.put(resources.getString(R.string.tc_appointment_note), resources.getString( R.string.test_appointment2_note));
                values.put(resources.getString(R.string.tc_appointment_servant_id), grpAcuIdTbl[0]);

                db.getWritableDatabase().insertOrThrow(configTableName, null, values);

                values.clear();
                values.put( resources.getString(R.string.tc_appointment_year), mCalendar.get(Calendar.YEAR));
                values.put( resources.getString(R.string.tc_appointment_month), mCalendar.get(Calendar.MONTH));
                values.put( resources.getString(R.string.tc_appointment_day), mCalendar.get(Calendar.DAY_OF_MONTH));

                // The pre-increment changes hr for every remaining row of this pass, so the rows
                // after it also sit in the later hour.
                values.put( resources.getString(R.string.tc_appointment_hour), ++hr);
                values.put( resources.getString(R.string.tc_appointment_minute), 0);

                values.put( resources.getString(R.string.tc_appointment_duration), 15);

                // These branches are ordered differently from the other rows: slot 0 takes
                // customer 3, slot 2 (tested as not 1) takes customer 7, and only slot 1 reaches
                // the else with customer 6.
                if (slot == 0) {
                    values.put(resources.getString(R.string.tc_rsv_persons_list),
                            "" + cstAcuIdTbl[3]);
                } else if (slot != 1) {
                    values.put(resources.getString(R.string.tc_rsv_persons_list),
                            "" + cstAcuIdTbl[7]);
                } else {
                    values.put(resources.getString(R.string.tc_rsv_persons_list),
                            "" + cstAcuIdTbl[6]);
                }

                values.put(resources.getString(R.string.tc_appointment_state), resources.getInteger( R.integer.APPOINTMENT_STATE_OK));
                values.put(resources.getString(R.string.tc_appointment_title), resources.getString( R.string.test_title3));
                values.put(resources.getString(R.string.tc_appointment_note), resources.getString( R.string.test_appointment3_note));
                values.put(resources.getString(R.string.tc_appointment_servant_id), grpAcuIdTbl[3]);
                values.put(resources.getString(R.string.tc_reminder_mode), 1);
                db.getWritableDatabase().insertOrThrow(configTableName, null, values);

                values.clear();
                values.put( resources.getString(R.string.tc_appointment_year), mCalendar.get(Calendar.YEAR));
                values.put( resources.getString(R.string.tc_appointment_month), mCalendar.get(Calendar.MONTH));
                values.put( resources.getString(R.string.tc_appointment_day), mCalendar.get(Calendar.DAY_OF_MONTH));

                values.put( resources.getString(R.string.tc_appointment_hour), hr);
                values.put( resources.getString(R.string.tc_appointment_minute), 15);

                values.put( resources.getString(R.string.tc_appointment_duration), 30);

                // Fourth row persons: customers 6 and 7 on day 0, 1 and 2 on day 1, and 6 and 5 on
                // day 2; customer 1 appears only in this row.
                if (slot == 0) {
                    values.put(resources.getString(R.string.tc_rsv_persons_list),
                            cstAcuIdTbl[6] + "," + cstAcuIdTbl[7]);
                } else if (slot == 1) {
                    values.put(resources.getString(R.string.tc_rsv_persons_list),
                            cstAcuIdTbl[1] + "," + cstAcuIdTbl[2]);
                } else {
                    values.put(resources.getString(R.string.tc_rsv_persons_list),
                            cstAcuIdTbl[6] + "," + cstAcuIdTbl[5]);
                }

                values.put(resources.getString(R.string.tc_appointment_state), resources.getInteger( R.integer.APPOINTMENT_STATE_OK));
                values.put(resources.getString(R.string.tc_appointment_title), resources.getString( R.string.test_title4));
                values.put(resources.getString(R.string.tc_appointment_note), resources.getString( R.string.test_appointment4_note));
                values.put(resources.getString(R.string.tc_appointment_servant_id), grpAcuIdTbl[2]);
                db.getWritableDatabase().insertOrThrow(configTableName, null, values);

                values.clear();
                values.put( resources.getString(R.string.tc_appointment_year), mCalendar.get(Calendar.YEAR));
                values.put( resources.getString(R.string.tc_appointment_month), mCalendar.get(Calendar.MONTH));
                values.put( resources.getString(R.string.tc_appointment_day), mCalendar.get(Calendar.DAY_OF_MONTH));

                values.put( resources.getString(R.string.tc_appointment_hour), hr);
                values.put( resources.getString(R.string.tc_appointment_minute), 45);

                values.put( resources.getString(R.string.tc_appointment_duration), 15);

                // This row and the three after it set no persons list, so they keep the column
                // default ''.
                values.put(resources.getString(R.string.tc_appointment_state), resources.getInteger( R.integer.APPOINTMENT_STATE_OK));
                // The fifth row reuses the first row's title and note resources, so two rows on
                // each day carry that same text.
                values.put(resources.getString(R.string.tc_appointment_title), resources.getString( R.string.test_title1));
                values.put(resources.getString(R.string.tc_appointment_note), resources.getString( R.string.test_appointment1_note));

                values.put(resources.getString(R.string.tc_appointment_servant_id), grpAcuIdTbl[6]);
                db.getWritableDatabase().insertOrThrow(configTableName, null, values);

                values.clear();
                values.put( resources.getString(R.string.tc_appointment_year), mCalendar.get(Calendar.YEAR));
                values.put( resources.getString(R.string.tc_appointment_month), mCalendar.get(Calendar.MONTH));
                values.put( resources.getString(R.string.tc_appointment_day), mCalendar.get(Calendar.DAY_OF_MONTH));

                // On day 2 this second increment puts the last three rows at 14:00, 14:15 and
                // 14:30, the latest seeded times.
                values.put( resources.getString(R.string.tc_appointment_hour), ++hr);
                values.put( resources.getString(R.string.tc_appointment_minute), 0);

                values.put( resources.getString(R.string.tc_appointment_duration), 15);

                values.put(resources.getString(R.string.tc_appointment_state), resources.getInteger( R.integer.APPOINTMENT_STATE_OK));
                values.put(resources.getString(R.string.tc_appointment_title), resources.getString( R.string.test_title5));
                values.put(resources.getString(R.string.tc_appointment_note), resources.getString( R.string.test_appointment5_note));
                values.put(resources.getString(R.string.tc_appointment_servant_id), grpAcuIdTbl[1]);
                db.getWritableDatabase().insertOrThrow(configTableName, null, values);

                values.clear();
                values.put( resources.getString(R.string.tc_appointment_year), mCalendar.get(Calendar.YEAR));
                values.put( resources.getString(R.string.tc_appointment_month), mCalendar.get(Calendar.MONTH));
                values.put( resources.getString(R.string.tc_appointment_day), mCalendar.get(Calendar.DAY_OF_MONTH));

                values.put( resources.getString(R.string.tc_appointment_hour), hr);
                values.put( resources.getString(R.string.tc_appointment_minute), 15);

                values.put( resources.getString(R.string.tc_appointment_duration), 15);

                values.put(resources.getString(R.string.tc_appointment_state), resources.getInteger( R.integer.APPOINTMENT_STATE_OK));
                values.put(resources.getString(R.string.tc_appointment_title), resources.getString( R.string.test_title6));
                values.put(resources.getString(R.string.tc_appointment_note), resources.getString( R.string.test_appointment6_note));
                values.put(resources.getString(R.string.tc_appointment_servant_id), grpAcuIdTbl[10]);
                db.getWritableDatabase().insertOrThrow(configTableName, null, values);

                values.clear();
                values.put( resources.getString(R.string.tc_appointment_year), mCalendar.get(Calendar.YEAR));
                values.put( resources.getString(R.string.tc_appointment_month), mCalendar.get(Calendar.MONTH));
                values.put( resources.getString(R.string.tc_appointment_day), mCalendar.get(Calendar.DAY_OF_MONTH));

                values.put( resources.getString(R.string.tc_appointment_hour), hr);
                values.put( resources.getString(R.string.tc_appointment_minute), 30);

                values.put( resources.getString(R.string.tc_appointment_duration), 15);

                values.put(resources.getString(R.string.tc_appointment_state), resources.getInteger( R.integer.APPOINTMENT_STATE_OK));
                values.put(resources.getString(R.string.tc_appointment_title), resources.getString( R.string.test_title7));
                values.put(resources.getString(R.string.tc_appointment_note), resources.getString( R.string.test_appointment7_note));
                // In row order, the eight appointments take their group ids from grpAcuIdTbl
                // indices 8, 0, 3, 2, 6, 1, 10 and 12.
                values.put(resources.getString(R.string.tc_appointment_servant_id), grpAcuIdTbl[12]);
                db.getWritableDatabase().insertOrThrow(configTableName, null, values);


                // Advances only after all eight inserts, so each pass writes a single date.
                // Calendar.add rolls month and year over, so seeding on the last day of a month
                // continues into the next month.
                mCalendar.add(Calendar.DATE, 1);
            }

            // be sure that the reminder appears up if required
            ReminderService.dispatchAction(context, "ST", "0");
        }

        // **********************************************
        // create the todotask table
        sql = "";
        configTableName = resources.getString(R.string.db_tbl_todotask);
        if (c != null) c.close();
        _success = true;
        try {
            c = db.getWritableDatabase().query(configTableName,
                    tmpProjectionArr, "",new String[0],
                    "", "", "", "1");
        } catch (Exception e) {
            // Table does not exist yet...
            _success = false;
        }

        if (_success == false) {
            // Create it..
            //
            sql = "CREATE TABLE " + configTableName +
                    "(" + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + resources.getString(R.string.tc_todotask_due_ts)       + " DATE DEFAULT -1,"
                    + resources.getString(R.string.tc_todotask_rsv_id)       + " INTEGER DEFAULT -1,"
                    + resources.getString(R.string.tc_todotask_subitem_id)   + " INTEGER DEFAULT -1,"
                    + resources.getString(R.string.tc_todotask_subitem_type) + " INTEGER DEFAULT -1,"
                    + resources.getString(R.string.tc_todotask_done)         + " INTEGER DEFAULT 0,"
                    + resources.getString(R.string.tc_todotask_done_ts)      + " DATE DEFAULT -1,"
                    + resources.getString(R.string.tc_todotask_title)        + " TEXT DEFAULT '',"
                    + resources.getString(R.string.tc_todotask_desc)         + " TEXT DEFAULT '',"
                    + resources.getString(R.string.tc_todotask_progress)     + " TEXT DEFAULT '',"
                    + resources.getString(R.string.tc_create_ts)             + " DATE DEFAULT -1,"
                    + resources.getString(R.string.tc_rdb_id)                + " INTEGER DEFAULT -1"
                    + " )";
            // As in the other sections, a failing CREATE does not stop the task inserts.
            try {
                db.getWritableDatabase().execSQL(sql);
            } catch (Exception ee) {
                // The table already exists.
            }

            // initial todo setup

            Calendar calendar2 = Calendar.getInstance();
            // The first due time is 07:00:00 today. Milliseconds are not cleared, so the stored
            // values keep the millisecond part of the current time.
            calendar2.set(Calendar.SECOND, 0);
            // HOUR_OF_DAY takes values from 0 to 23, so 7 sets the morning hour whatever the
            // current AM or PM field is.
            calendar2.set(Calendar.HOUR_OF_DAY, 7);
            calendar2.set(Calendar.MINUTE, 0);

            final int cnt = 5;
            // Five tasks 15 minutes apart: 07:00, 07:15, 07:30, 07:45 and 08:00. The fourth (i ==
            // 3, due 07:45) is seeded as done. Titles run from the Task text plus "-1" to the Task
            // text plus "-5".
            for (int i = 0; i < cnt; i ++) {
                // Only due_ts, done and title are set; the other columns, including rsv_id and
                // create_ts, keep their -1 defaults.
                ContentValues values = new ContentValues();

                values.clear();

                // Stored as epoch milliseconds from getTimeInMillis, although the column is
                // declared DATE.
                values.put( resources.getString(R.string.tc_todotask_due_ts),  calendar2.getTimeInMillis());
                if (i==3) {
                    values.put( resources.getString(R.string.tc_todotask_done),  1);
                } else {
                    values.put( resources.getString(R.string.tc_todotask_done),  0);
                }
                values.put( resources.getString(R.string.tc_todotask_title), resources.getString(R.string.text_Task) + "-" + (i+1));
                // The inserted ids are not kept; no later section refers to tasks.
                db.getWritableDatabase().insertOrThrow( configTableName, null, values);
                // Added after the insert, so the first task keeps 07:00 and the fifth one gets
                // 08:00.
                calendar2.add(Calendar.MINUTE, 15);
            }
        }
        // **********************************************

        // **********************************************
        // create the done tasks table
        sql = "";
        // From here on, configTableName names the history table.
        configTableName = resources.getString(R.string.db_tbl_history);
        if (c != null) c.close();
        _success = true;
        try {
            final SQLiteDatabase database = db.getWritableDatabase();
            c = database.query(configTableName,
                    tmpProjectionArr, "",new String[0],
                    "", "", "", "1");
        } catch (Exception e) {
            // Table does not exist yet...
            _success = false;
        }

        // The history table is created empty; no sample rows are seeded.
        if (_success == false) {
            // Create it..
            //
            sql = "CREATE TABLE " + configTableName +
                    "(" + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + resources.getString(R.string.tc_hist_complete_ts)            + " DATE DEFAULT -1,"
                    + resources.getString(R.string.tc_hist_title)                  + " TEXT DEFAULT '',"
                    + resources.getString(R.string.tc_hist_td_due_ts)              + " DATE DEFAULT -1,"
                    + resources.getString(R.string.tc_hist_rsv_grp_name)           + " TEXT DEFAULT '',"
                    + resources.getString(R.string.tc_hist_rsv_from_ts)            + " DATE DEFAULT -1,"
                    + resources.getString(R.string.tc_hist_rsv_to_ts)              + " DATE DEFAULT -1,"
                    + resources.getString(R.string.tc_hist_rsv_dur)                + " TEXT DEFAULT '',"
                    + resources.getString(R.string.tc_hist_desc)                   + " TEXT DEFAULT '',"
                    + resources.getString(R.string.tc_hist_progress)               + " TEXT DEFAULT '',"
                    + resources.getString(R.string.tc_hist_closing_comment)        + " TEXT DEFAULT '',"
                    + resources.getString(R.string.tc_hist_rsv_participants_text)  + " TEXT DEFAULT '',"
                    + resources.getString(R.string.tc_hist_rsv_services_text)      + " TEXT DEFAULT '',"
                    + resources.getString(R.string.tc_hist_rsv_paymentTotal)       + "  REAL DEFAULT 0.0,"
                    + resources.getString(R.string.tc_hist_rsv_paymentDiscount)    + "  REAL DEFAULT 0.0,"
                    + resources.getString(R.string.tc_hist_rsv_paymentAdvance)     + "  REAL DEFAULT 0.0,"
                    + resources.getString(R.string.tc_hist_rsv_paymentDeposit)     + "  REAL DEFAULT 0.0,"
                    + resources.getString(R.string.tc_hist_rsv_paymentUnit)        + " TEXT DEFAULT '',"
                    + resources.getString(R.string.tc_hist_rsv_employee_text)      + " TEXT DEFAULT '',"
                    + resources.getString(R.string.tc_hist_rsv_resource_text)      + " TEXT DEFAULT '',"
                    + resources.getString(R.string.tc_hist_rsv_adults_cnt)         + " INTEGER DEFAULT 0,"
                    + resources.getString(R.string.tc_hist_rsv_children_cnt)       + " INTEGER DEFAULT 0,"
                    + resources.getString(R.string.tc_hist_rsv_loc_lat)            + " REAL DEFAULT -1.0,"
                    + resources.getString(R.string.tc_hist_rsv_loc_lon)            + " REAL DEFAULT -1.0"
                    + " )";
            // A failure of this CREATE is swallowed like the others, and no later step in this
            // method depends on the table.
            try {
                db.getWritableDatabase().execSQL(sql);
            } catch (Exception ee) {
                ee.toString();
                // The table already exists.
            }

            new ContentValues();
            Calendar.getInstance();
        }
        // **********************************************

        if (c != null)
            c.close();

        // All sections are done and the last probe cursor was closed just above, so only the
        // shared helper is left to close.
        db.close();

        return ( true);
    }

    /**
     * Instance counterpart of getConfigValue, with the same null results, using the stored
     * context.
     */
    public String readConfigValue (final String iCfgName ){

        String rc = null;
        // Built from the stored context, so this method works only after the constructor received
        // a context.
        ReservationDb db = new ReservationDb(context);

        final ContentValues values=  new ContentValues();
        final String[] paramProjectionArr = new String[]{
                context.getResources().getString( R.string.tc_cfg_param_name),
                context.getResources().getString( R.string.tc_cfg_param_value)};

        // Same bound-argument lookup as getConfigValue: the name is matched as plain text through
        // the placeholder.
        final String[] selectionArgs= {iCfgName};
        final String selection =  context.getString(R.string.tc_cfg_param_name)+ " = ?";

        String mConfigTableName = context.getResources().getString(R.string.db_tbl_config);
        Cursor c = null;

        // Every failure from opening, querying or reading is caught, leaving rc null.
        try {
            final SQLiteDatabase database = db.getWritableDatabase();

            c = database.query(mConfigTableName,
                    paramProjectionArr, selection, selectionArgs,
                    null, null, null,null);
            // No matching row leaves rc null, the same result as a missing table.
            if (c!= null && c.moveToFirst()) {
                rc = c.getString(c
                        .getColumnIndex( context.getResources().getString(R.string.tc_cfg_param_value)));
            }
        } catch (Exception e){
            // The config table does not exist.

        }

        // Closed after the try, so a cursor that was returned is released even when reading from
        // it threw.
        if (c != null)
            c.close();

        // Reached on every path, because the catch takes every Exception thrown in the try.
        db.close();

        return rc;
    }

}
