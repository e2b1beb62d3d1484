/*
 * Writes the app's data to an AES-encrypted, line-based backup file and reads such a file back
 * into the database inside one transaction. Export writes an encoded header line, then the line
 * lists of six stores in fixed order, then deletes every other .tsb file in the same folder.
 * Import stops reminders, opens a transaction, clears or resets tables, turns each line into a
 * table tag, row id and fields, and passes them to the matching store. The transaction is
 * committed only if no line was rejected, and reminders are restarted afterwards. Both directions
 * build their cipher with createCipher, so the stored password must be the same at export and
 * import.
 */
package gmin.app.reservations.servant.free;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import gmin.app.reservations.ts.free.rmd.ReminderService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Imports / exports application backup file (*.tsb)
 * Performs encryption/decryption.
 */
public class BackupHelper {
    /**
     * Fixed IV used by both export and import; a file can be read back only with these same bytes.
     */
    private static final byte[] iv = {81, 101, 113, -61, -9, 91, 6, -56, 72, -11, -72, -104, 51, 109, -94, -65};
    /**
     * Mode flags for importBackup: only MODE_DECRYPT restores rows, any other value just reads and
     * checks the file.
     */
    public static int MODE_ENCRYPT = 1;
    public static int MODE_DECRYPT = 2;

    /**
     * NO_WRAP keeps the output on one line, so the encoded header stays a single line of the file;
     * String.getBytes uses the platform default charset.
     */
    public static String encodeBase64(String text) {
        return Base64.encodeToString(text.getBytes(), Base64.NO_WRAP);
    }

    public static String decodeBase64(String text) {
        return new String(Base64.decode(text.getBytes(), Base64.NO_WRAP));
    }

    /**
     * Creates backup
     *
     * @return The full path of the created backup file
     */
    public static String exportBackup(String filesDirPath, Activity context, ReservationDb rdb) {
        context.getResources();
        Calendar cal = Calendar.getInstance();
        // Stamp is year, month, day, hour and minute with no seconds, so two exports in the same
        // minute share one name and the earlier file is deleted below.
        String dateStamp = String.format(Locale.getDefault(), "%tY%tm%td-%tH%tM", cal, cal, cal, cal, cal);
        String fileName = "bcp-" + dateStamp + ".tsb";
        String filePath = filesDirPath + "/" + fileName;
        File bcpFile = new File(filePath);
        if (bcpFile.exists()) bcpFile.delete();
        CipherOutputStream cout = null;
        try {
            // Any failure while building the cipher or opening the file returns null before the
            // header is written.
            Cipher cipher = createCipher(context, Cipher.ENCRYPT_MODE);
            FileOutputStream out = new FileOutputStream(filePath, false);
            cout = new CipherOutputStream(out, cipher);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
        // Header write errors are swallowed here; the importer reads and discards the first line
        // without checking it.
        writeHeader(cout);
        try {
            // Sections are written in this order; writeLines skips a null list and null entries,
            // and wraps a write failure in RuntimeException so the catch below sees it.
            ArrayList<String> appConfig = AppConfigStore.loadConfigList(context, rdb);
            writeLines(cout, appConfig);
            ArrayList<String> servants = ServantDb.exportServants(context, rdb);
            writeLines(cout, servants);
            ArrayList<String> users = UserRepository.exportUsersAsTags(context, rdb);
            writeLines(cout, users);
            ArrayList<String> recs = AppointmentDao.exportAppointments(context, rdb);
            writeLines(cout, recs);
            ArrayList<String> todo = TodoTaskStore.exportTasks(context, rdb);
            writeLines(cout, todo);
            ArrayList<String> entries = EntryStore.exportEntries(context, rdb);
            writeLines(cout, entries);
        } catch (RuntimeException ex) {
            ex.printStackTrace();
            try {
                cout.close();
            } catch (Exception ignored) {
            }
            bcpFile.delete();
            return null;
        }
        try {
            // Closing the CipherOutputStream finishes the cipher; without it the tail of the data
            // may not reach the file.
            cout.flush();
            cout.close();
        } catch (Exception ignored) {
        }
        // Cleanup
        try {
            // Keeps only the new backup: any other name ending in .tsb in the folder is deleted; a
            // null list throws and is ignored here.
            File dir = new File(filesDirPath);
            String files[] = dir.list();
            for (String oldFileName : files) {
                if (oldFileName.endsWith(".tsb") && !oldFileName.endsWith(fileName)) {
                    new File(filesDirPath + "/" + oldFileName).delete();
                }
            }
        } catch (Exception ignored) {
        }
        return filePath;
    }

    /**
     * Cipher is used to encrypt/decrypt backup data.
     * A stored backup password, if set, overwrites the start of the default key.
     */
    private static Cipher createCipher(Context context, int mode) {
        // Returns null if any step fails, leaving the caller to deal with a missing cipher.
        Cipher cipher = null;
        // The password only overwrites bytes of this array and never resizes it, so its length
        // sets the AES key length.
        byte[] key = "BACKUP_KEY_PLACEHOLDER_32_BYTES!".getBytes();
        try {
            SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), 0);
            String password = prefs.getString(context.getString(R.string.appBackupPass_shPrefName), "");

            if (!password.isEmpty()) {
                byte[] pwBytes = password.getBytes("UTF-8");
                // Password bytes replace the start of the key: a 5-byte password replaces bytes 0
                // to 4 and keeps the rest, while a password longer than the key is cut, so
                // passwords that share the first key-length bytes give the same key.
                System.arraycopy(pwBytes, 0, key, 0, pwBytes.length < key.length ? pwBytes.length : key.length);
            }
            SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
            IvParameterSpec ivSpec = new IvParameterSpec(iv);
            // CFB8 without padding works as a stream cipher, so ciphertext is exactly as long as
            // plaintext and no block alignment is needed.
            cipher = Cipher.getInstance("AES/CFB8/NoPadding");
            cipher.init(mode, keySpec, ivSpec);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return cipher;
    }

    /**
     * Restores a single data row of the given table
     * @param rdb      reservations db
     * @param table    tag-table name
     * @param tagDrId  dr tag value (dr-row's id)
     * @param fields   fields array
     */
    private static void restoreTable(Activity context, ReservationDb rdb, String table, long tagDrId, String[] fields, boolean collectToMap) {

        // Matches the tag against string resources in order; a tag that matches none is ignored,
        // the config rows ignore tagDrId, and EntryStore is not passed collectToMap.
        if (table.equals(context.getResources().getString(R.string.a0f))) {
            AppConfigStore.saveConfigList(context, rdb, fields);

        } else if (table.equals(context.getResources().getString(R.string.a2f))) {
            ServantDb.importServant(context, rdb, tagDrId, fields, collectToMap);

        } else if (table.equals(context.getResources().getString(R.string.a3f))) {
            UserRepository.importUserFromTags(context, rdb, tagDrId, fields, collectToMap);

        } else if (table.equals(context.getResources().getString(R.string.a15f))) {
            AppointmentDao.saveParsedAppointment(context, rdb, tagDrId, fields, collectToMap);

        } else if (table.equals(context.getResources().getString(R.string.a17f))) {
            TodoTaskStore.saveTask(context, rdb, tagDrId, fields, collectToMap);

        } else if (table.equals(context.getResources().getString(R.string.a40f))) {
            EntryStore.importEntry(context, rdb, tagDrId, fields);

        }

    }

    private static void writeHeader(CipherOutputStream cout) {
        try {
            cout.write((encodeBase64("tsflb") + "\n").getBytes());
        } catch (Exception ignored) {
        }
    }

    /**
     * Appends a newline to each entry, so each entry becomes one line that the importer parses on
     * its own.
     */
    private static void writeLines(CipherOutputStream cout, ArrayList<String> st) {
        if (st != null) {
            for (String s : st) {
                if (s == null) continue;
                try {
                    cout.write((s + "\n").getBytes());
                } catch (Exception ex) {
                    throw new RuntimeException(ex);
                }
            }
        }
    }

    /**
     * Import data from backup file
     *
     * @param mode MODE_ENCRYPT || MODE_DECRYPT; rows are restored only with MODE_DECRYPT
     * @return true if the whole file was read without errors
     */
    public static boolean importBackup(boolean clearOnStart, int mode, String backupFilePath, Activity context, ReservationDb rdb) {
        // Returns false early when the file can't be read, before reminders or the database are
        // touched.
        boolean success = false;
        FileInputStream fis = null;
        CipherInputStream cis = null;
        try {
            File backup = new File(backupFilePath);
            if (!backup.canRead()) return false;
        } catch (Exception ignored) {
        }

        try {
            // The reminder service gets "RM" before the import and "ST" after it, whatever the
            // import result.
            ReminderService.dispatchAction(context, "RM", "");
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            // A failure to open the transaction returns false before the file is opened.
            rdb.getWritableDatabase().beginTransaction();
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }

        try {
            Cipher cipher = createCipher(context, Cipher.DECRYPT_MODE);
            fis = new FileInputStream(backupFilePath);
            cis = new CipherInputStream(fis, cipher);
            BufferedReader br = new BufferedReader(new InputStreamReader(cis));
            // With clearOnStart, clearAll only resets row ids; without it, restoreAll deletes the
            // existing rows; both run only in MODE_DECRYPT and after the transaction has begun.
            if (clearOnStart && mode == MODE_DECRYPT) {
                clearAll(context, rdb, clearOnStart);
            } else if (mode == MODE_DECRYPT && !clearOnStart) {
                restoreAll(context, rdb, clearOnStart);
            }
            String table = null;
            br.readLine(); // header
            // Set when reading stops before the end of the file
            boolean aborted = false;
            String line;
            while ((line = br.readLine()) != null) {
                // New table section
                if (line.startsWith("<t>")) {
                    // A line such as "<t>a15f</t><dr=7><f0>x</f0></dr>" gives table "a15f"; only
                    // a0f to a49f are accepted, and the same line is then parsed as a data row.
                    table = line.substring(line.indexOf("<t>") + 3, line.indexOf("</t>"));
                    // Test if table name looks valid
                    boolean valid = false;
                    for (int i = 0; i < 50; i++) {
                        if (table.equals("a" + i + "f")) {
                            valid = true;
                            break;
                        }
                    }
                    // An unknown table name stops reading and leaves the transaction uncommitted.
                    if (!valid) {
                        aborted = true;
                        break;
                    }
                }
                // Data row
                Long drId = null;
                // Every line must hold a row: for "<dr=42><f0>" the id text runs from after "<dr="
                // to one character before "<f0>", giving "42"; a line lacking either tag throws
                // and fails the whole import.
                String drIdText = line.substring(line.indexOf("<dr=") + 4, line.indexOf("<f0>") - 1);
                String line2 = line.substring(line.indexOf("<f0>"), line.length());
                try {
                    drId = Long.parseLong(drIdText);
                } catch (Exception ignored) {
                }
                // A non-numeric row id aborts the import the same way as a bad table name.
                if (drId == null) {
                    aborted = true;
                    break;
                }
                // Splitting "<f0>x</f0><f1>y</f1></dr>" gives "<f0>x" and "<f1>y": each field
                // keeps its opening tag and trailing empty strings are dropped.
                Pattern pattern = Pattern.compile("</t>|</f[0-9]+>|</dr>");
                for (String f : pattern.split(line2)) ;

                // Rows met before the first table line are parsed but not restored.
                if (mode == MODE_DECRYPT && table != null && !table.equals(""))
                    restoreTable(context, rdb, table, drId, pattern.split(line2), clearOnStart);
            }
            // Commits only when the loop reached the end of the file; an exception also leaves the
            // transaction uncommitted.
            if (!aborted) {
                rdb.getWritableDatabase().setTransactionSuccessful();
                success = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            success = false;
        } finally {
            // Always ends the transaction, which rolls it back unless it was marked successful.
            rdb.getWritableDatabase().endTransaction();
        }
        try {
            ReminderService.dispatchAction(context, "ST", "");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Forces failure when the input stream was never built.
        if (cis == null) success = false;
        // Close files
        try {
            if (cis != null) cis.close();
            if (fis != null) fis.close();
        } catch (Exception ex) {
        }

        return success;
    }

    /**
     * Deletes appointments, users, servants, tasks and entries
     */
    private static void restoreAll(Activity context, ReservationDb rdb, boolean resetOnStart) {
        // Deletes rows of five kinds; config rows are not deleted here and are overwritten through
        // saveConfigList instead.
        AppointmentDao.deleteAllAppointments(context, rdb);
        UserRepository.deleteAllUsers(context, rdb);
        ServantDb.deleteAllServants(context, rdb);
        TodoTaskStore.deleteAllTasks(context, rdb);
        EntryStore.deleteAllEntries(context, rdb);
    }

    /**
     * Resets row ids of appointments, users, servants and tasks
     */
    private static void clearAll(Activity context, ReservationDb rdb, boolean resetOnStart) {
        // Resets ids of four stores and deletes nothing; entries are left out.
        AppointmentDao.resetRdbIds(context, rdb);
        UserRepository.resetRdbIds(context, rdb);
        ServantDb.resetRdbIds(context, rdb);
        TodoTaskStore.resetRdbIds(context, rdb);
    }

}
