/*
 * Writes an encrypted text dump of the app's tables into a zip backup, and reads such a backup
 * back into the database. createBackup has each store export its rows as tagged lines. It writes
 * them after a header line through an AES stream cipher into a data file, zips that file and moves
 * the zip to SAF storage. restoreBackup unpacks the zip and decrypts the data file. It then splits
 * each line into a tag, a row id and field parts, and routes them through restoreEntry inside one
 * database transaction. Both directions build their cipher in createCipher, so the stored backup
 * password must be the same when a backup is written and when it is read.
 */
package gmin.app.reservations.servant.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;

import com.google.firebase.analytics.FirebaseAnalytics;

import gmin.app.lib.modcsappcommon.UsageConsent;
import gmin.app.lib.modcsappcommon.saf.SafFsUtils;
import gmin.app.reservations.ts.free.rmd.ReminderService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Vector;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DbBackup {
	/**
	 * Fixed 16-byte IV used for both encryption and decryption, so createCipher builds matching
	 * ciphers for writing and reading and the backup stores no IV of its own.
	 */
	private static final byte[] iv = new byte[] { 0x51, 0x65, 0x71, (byte)0xc3,
            (byte)0xf7, 0x5b, 0x06, (byte)0xc8, 0x48, (byte)0xf5, (byte)0xb8, (byte)0x98, 0x33, 0x6d,	(byte)0xa2, (byte)0xbf };
	/**
	 * Mode values for restoreBackup. With MODE_BACKUP the file is only decrypted and parsed for
	 * validity, while MODE_RESTORE also prepares or clears the tables and writes each row.
	 */
	public static int MODE_BACKUP = 1;
	public static int MODE_RESTORE = 2;
	
	public static String encodeBase64(String str) {
		// NO_WRAP keeps the result free of line breaks, which keeps the header a single line. The
		// bytes use the platform default charset.
		return Base64.encodeToString(str.getBytes(), Base64.NO_WRAP);
	}
	
	public static String decodeBase64(String str) {
		return new String(Base64.decode(str.getBytes(), Base64.NO_WRAP));
	}
	
	public static String createBackup(String bcpDirPath, Activity activity, ReservationDb rsrvnDb) {
		activity.getResources();
		CipherOutputStream outStream = null;
		StringBuilder sb = new StringBuilder();
		Calendar c = Calendar.getInstance();
		SharedPreferences sp = activity.getSharedPreferences(activity.getPackageName(), 0);
		// The "ntbcp" preference picks the "-cloud-" marker instead of "-full-". The cleanup and
		// the zip contents further down depend on the same flag.
		sb.append("bcp" + (!sp.getBoolean("ntbcp"
				, false)?"-full-":"-cloud-")
			      	+ String.format(Locale.getDefault(),"%tY%tm%td-%tH%tM", c, c, c, c, c)
			      	+ activity.getString(R.string.text_bcp_zipFileSuffix));
		String backupFileName = sb.toString();//e.g. bcp-full-20130329-0930 followed by the zip file suffix
		
		// The analytics event is sent only in the "-cloud-" case and only with usage consent. Any
		// failure is swallowed so it cannot stop the backup.
		if (sp.getBoolean("ntbcp", false)) {
	        if (UsageConsent.isAnalyticsAllowed(activity))
	        try {
				FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics
						.getInstance(activity);
				Bundle bundle = new Bundle();
				bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "NTB-ts-free");
				bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "NTB_ts_free");
				bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "ntb_cnt");
				mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
			} catch (Exception e) {}
		}
		
		String filePath = bcpDirPath + "/"
				+ activity.getString(R.string.text_bcp_DbDataFileName);
		File f = new File(filePath);
		// Removes a leftover data file so that the encrypted dump starts empty.
		if (f.exists())
			f.delete();
		
		try {
			Cipher c2 = createCipher(activity, Cipher.ENCRYPT_MODE);
			FileOutputStream fileOutStream = new FileOutputStream(filePath);
			outStream = new CipherOutputStream(fileOutStream, c2);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		
		ArrayList<String> str;
		// This header line is what restoreBackup discards with its first readLine before it parses
		// rows.
		writeHeader(outStream);
		//dump each table to the backup file
		try {
		// The table order here becomes the order of tags in the file. writeLines turns a write
		// error into IllegalStateException, which is handled below by closing the stream and
		// returning null.
		str = AppConfigStore.loadConfigList(activity, rsrvnDb);
		writeLines(outStream, str);
		str = ServantDb.exportServants(activity, rsrvnDb);
		writeLines(outStream, str);
	    str = UserRepository.exportUsersAsTags(activity, rsrvnDb);
		writeLines(outStream, str);
		str = AppointmentDao.exportAppointments(activity, rsrvnDb);
		writeLines(outStream, str);
		str = TodoTaskStore.exportTasks(activity, rsrvnDb);
		writeLines(outStream, str);
	    str = EntryStore.exportEntries(activity, rsrvnDb);
		writeLines(outStream, str);
		} catch (IllegalStateException e) {
			e.printStackTrace();
			try {
				outStream.close();
			} catch (Exception e2) {
			}
			return null;
		}

		try {
			// Closing the stream completes the cipher output; a failure here also makes the method
			// return null.
			outStream.flush();
			outStream.close();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		
		//cleanup previous backup files; full backups are kept when a cloud backup is created
	    String[] files;
	    Vector<String> entries;
		boolean noTiedBackupCreated = sp.getBoolean("ntbcp"
				, false);
		// This runs before the new zip exists, so only earlier backups are removed. If list()
		// returns null, the resulting exception is swallowed and the backup goes on.
		try {
			File dir = new File(bcpDirPath);
			files = dir.list();
	        entries = new Vector<String>();
		    for (String file: files) {
		    	// Files without the zip suffix and the data file are kept. When ntbcp is set, any
		    	// "-full-" file is also kept: an older bcp-full-… survives while an older
		    	// bcp-cloud-… is deleted.
		    	if (file.endsWith(activity.getString(
						R.string.text_bcp_zipFileSuffix))
		    			&& (!noTiedBackupCreated
		    			|| !file.contains("-full-"))
		    			&& !file.endsWith(activity.getString(R.string.text_bcp_DbDataFileName)))
		    		entries.add(file);
		    }
		    for (String entry: entries) {
		    	File f2Del = new File(bcpDirPath + "/" + entry);
		    	f2Del.delete();
		    }
		} catch(Exception e) {}
	
		String zipPath = bcpDirPath;
		// A full backup also packs the "HTML" entry; a cloud backup packs the data file alone.
		boolean zipped = BackupZip.createBackup(bcpDirPath, backupFileName
				, !noTiedBackupCreated
				? new String[] {activity.getString(R.string.text_bcp_DbDataFileName)
						, "HTML"}
				: new String[] {activity.getString(R.string.text_bcp_DbDataFileName)});
		
		// The encrypted data file is removed whether or not zipping worked, so only the zip
		// remains in the directory.
		f = new File(bcpDirPath + File.separator 
				+ activity.getString(R.string.text_bcp_DbDataFileName));
		f.delete();
		if (!zipped)
			return null;
		
		//pass the created backup file to the SAF storage
		new SafFsUtils().moveFileToSaf(activity, zipPath, backupFileName);
		
		// The returned path is built from bcpDirPath after moveFileToSaf has been called.
		return zipPath  + File.separator + backupFileName;
	}
	
	/**
	 * Builds an AES/CFB8 cipher for the given mode. CFB8 works byte by byte, so no padding is
	 * needed and the output is as long as the input. Returns null if setup throws.
	 */
	private static Cipher createCipher(Context c, int encryptMode) {
		Cipher cipher = null;
		
		//default key; a stored backup password overwrites it from the start
		final byte[] bytes = "REPLACE_WITH_32_BYTE_BACKUP_KEY!".getBytes();
		try {
			String passwd = c.getSharedPreferences(c.getPackageName(), 0)
					.getString(c.getString(R.string.appBackupPass_shPrefName), "");
			if (!passwd.isEmpty()) {
				byte[] bytesPasswd = passwd.getBytes("UTF-8");
				// Only leading bytes are replaced and the key length never changes. A 6-byte
				// password overwrites bytes 0 to 5 and keeps the rest of the default, while a
				// longer password is cut to the key length.
				System.arraycopy(bytesPasswd, 0, bytes, 0, bytesPasswd.length < bytes.length ? bytesPasswd.length : bytes.length);
			}
			SecretKeySpec seckey = new SecretKeySpec(bytes, "AES");
            IvParameterSpec ivspec = new IvParameterSpec(iv);
			cipher = Cipher.getInstance("AES/CFB8/NoPadding");
			cipher.init(encryptMode, seckey, ivspec);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return cipher;
	}

	/**
	 * Write errors are ignored here, unlike in writeLines.
	 */
	private static void writeHeader(CipherOutputStream outStream) {
		try {
			outStream
					.write(((encodeBase64("tsflb") + "\n")
							.getBytes()));
		} catch (Exception e) {
		}
	}

    /**
     * Writes each non-null string as one newline-terminated line, and a null list writes nothing.
     * The strings must not contain newlines, because restoreBackup reads the file line by line.
     */
    private static void writeLines(CipherOutputStream outStream,
                                   ArrayList<String> list) {
        if (list != null) {
            for (String str : list) {
                if (str == null)
                    continue;
                try {
                    outStream
                            .write(((str + "\n").getBytes()));
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    /**
     * Extracts info.dat first as a check, then the data file, and reads that file inside one
     * transaction. Returns true only when parsing ends without failure and the decrypting stream
     * was opened.
     */
    public static boolean restoreBackup(boolean restorePreviousUserData
            , int mode //1-приготовление к восстановлению MODE_BACKUP // 2-непосредственно восстановление MODE_RESTORE
            , Uri bcpZipUri, Activity activity, ReservationDb rsrvnDb) {
        CipherInputStream inStream = null;
        FileInputStream fileInStream = null;
        boolean failed = false;

        ContentValues configParams = SettingsStore.readConfigValues(activity);
        if (configParams == null)
            return false;
        String zipPath = configParams.getAsString(activity
                .getString(R.string.app_cfg_param_bcp_path));

        // The info-only pass must leave info.dat in zipPath; if it is absent, the Uri is rejected
        // before any files are unpacked.
        BackupZip.restoreBackup(activity, bcpZipUri
                , zipPath
                , BackupZip.MODE_INFO_ONLY);
        File infoFile = new File(zipPath + File.separator
                + "info.dat");
        if (infoFile.exists()) {
        } else
            return false;

        if (!BackupZip.restoreBackup(activity, bcpZipUri
                , zipPath
                , BackupZip.MODE_FILES_ONLY))
            return false;

        String filePath = zipPath + File.separator
                + activity.getString(R.string.text_bcp_DbDataFileName);
        File f = new File(filePath);
        if (f.exists()) {
        } else {
            return false;
        }

        try {
            // The "RM" action is sent before any table changes. The "ST" action follows on every
            // later exit, including a failed beginTransaction.
            ReminderService.dispatchAction(activity, "RM", "");
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        try {
            rsrvnDb.getWritableDatabase().beginTransaction();
        } catch (Exception e1) {
            e1.printStackTrace();
            try {
                ReminderService.dispatchAction(activity, "ST", "");
            } catch (Exception e2) {
                e2.printStackTrace();
            }
            return false;
        }
        try {
            Cipher c2 = createCipher(activity, Cipher.DECRYPT_MODE);
            fileInStream = new FileInputStream(filePath);
            inStream = new CipherInputStream(fileInStream, c2);
            BufferedReader bufReader = new BufferedReader(
                    new InputStreamReader(inStream));
            // With restorePreviousUserData, existing rows are kept and prepared by prepareRestore.
            // Without it, finishRestore empties the tables first. MODE_BACKUP skips both.
            if (mode == MODE_RESTORE && restorePreviousUserData) {
                prepareRestore(activity, rsrvnDb, restorePreviousUserData);
            } else if (mode == MODE_RESTORE && !restorePreviousUserData) {
                finishRestore(activity, rsrvnDb, restorePreviousUserData);
            }
            // Discards the header line written by writeHeader without checking it.
            String line = bufReader.readLine();
            String brcTagRestored = null;
            while (true) {
                line = bufReader.readLine();
                if (line == null) {
                    break;
                }

                // A tag line sets the table for itself and for the lines that follow. Only "a0f"
                // through "a49f" pass; any other tag fails the whole restore.
                if (line.startsWith("<t>")) {
                    brcTagRestored = line.substring(line.indexOf("<t>") + 3
                            , line.indexOf("</t>"));
                    boolean valid = false;
                    for (int i = 0; i < 50; i++) {
                        if (brcTagRestored.equals("a" + i + "f")) {
                            valid = true;
                            break;
                        }
                    }
                    if (!valid) {
                        failed = true;
                        break;
                    }
                }

                Long rowId = null;
                String[] xtensParts;
                // The row id lies between "<dr=" and the character before "<f0>". For
                // "<t>a2f</t><dr=17><f0>x</f0></dr>" this yields "17". A missing "<f0>" makes
                // substring throw, and the outer catch turns that into a failure.
                int delimInd = line.indexOf("<dr=") + 4;
                String rowIdStr = line.substring(delimInd, line.indexOf("<f0>") - 1);
                line = line.substring(line.indexOf("<f0>")
                        , line.length());
                try {
                    // A non-numeric id leaves rowId null, and the loop then ends as failed.
                    rowId = Long.parseLong(rowIdStr);
                } catch (Exception e) {
                }
                if (rowId == null) {
                    failed = true;
                    break;
                }
                // Splitting what follows "<f0>" turns "<f0>x</f0><f1>y</f1></dr>" into ["<f0>x",
                // "<f1>y"], because trailing empty strings are dropped. Each part keeps its
                // opening field tag.
                Pattern xtensPattern = Pattern
                        .compile("</t>|</f[0-9]+>|</dr>");
                xtensParts = xtensPattern.split(line);

                for (String xtPart : xtensParts) {
                }

                // Rows are written only in MODE_RESTORE, and only after a tag line has been seen.
                if (mode == MODE_RESTORE
                        && brcTagRestored != null && !brcTagRestored.equals("")) {
                    xtensParts = xtensPattern.split(line);
                    restoreEntry(activity, rsrvnDb, brcTagRestored
                            , rowId, xtensParts, restorePreviousUserData);
                }
            }

            // postRestore runs only after a complete merging restore. It runs before the commit,
            // so its deletions are part of the same transaction.
            if (!failed && mode == MODE_RESTORE && restorePreviousUserData) {
                postRestore(activity, rsrvnDb);
            }

            if (!failed) {
                //commit data
                rsrvnDb.getWritableDatabase()
                        .setTransactionSuccessful();
            }
        } catch (Exception e) {
            e.printStackTrace();
            failed = true;
        } finally {
            //rolls back unless the transaction was marked successful
            rsrvnDb.getWritableDatabase()
                    .endTransaction();
        }
        // The streams are closed after the transaction ends, and close errors are ignored.
        try {
            if (inStream != null)
                inStream.close();
            if (fileInStream != null)
                fileInStream.close();
        } catch (Exception e2) {
        }
        try {
            ReminderService.dispatchAction(activity, "ST", "");
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        try {
            WebCalSyncState mcwDbObject = new WebCalSyncState();
            // Both update records get the current time once the restore attempt ends, whether it
            // succeeded or not.
            mcwDbObject.setLastDataUpdate(activity, System.currentTimeMillis()
                    , 1);
            mcwDbObject.setLastDataUpdate(activity, System.currentTimeMillis()
                    , 2);
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        if (failed)
            return false;
        else {
            // Temporary files are deleted only after success; on failure the extracted data file
            // and info.dat stay in zipPath.
            f = new File(filePath);
            if (f.exists())
                f.delete();
            f = new File(zipPath + File.separator
                    + "info.dat");
            if (f.exists())
                f.delete();
        }
        return inStream != null ? true : false;
    }
	
	//hands a restored row to the table that its tag names
	private static void restoreEntry(Activity activity, ReservationDb rsrvnDb, String brcTagRestored,
			long recId, String[] xtensParts, boolean restorePreviousUserData){
		// Tags are compared with string resources, so a tag that passes restoreBackup's check but
		// matches none of these writes nothing. EntryStore is the only branch that does not
		// receive restorePreviousUserData.
		if (brcTagRestored.equals(activity.getResources().getString(R.string.a0f))) {
			// The config branch ignores recId and saves the parsed parts directly.
			AppConfigStore.saveConfigList(activity, rsrvnDb, xtensParts);
		} else if (brcTagRestored.equals(activity.getResources().getString(R.string.a2f))) {
			ServantDb.importServant(activity, rsrvnDb, recId, xtensParts, restorePreviousUserData);
		} else if (brcTagRestored.equals(activity.getResources().getString(R.string.a3f))) {
			UserRepository.importUserFromTags(activity, rsrvnDb, recId, xtensParts, restorePreviousUserData);
		} else if (brcTagRestored.equals(activity.getResources().getString(R.string.a15f))) {
			AppointmentDao.saveParsedAppointment(activity, rsrvnDb, recId, xtensParts, restorePreviousUserData);
		} else if (brcTagRestored.equals(activity.getResources().getString(R.string.a17f))) {
			TodoTaskStore.saveTask(activity, rsrvnDb, recId, xtensParts, restorePreviousUserData);
		}
		else if (brcTagRestored.equals(activity.getResources().getString(R.string.a40f))) {
			EntryStore.importEntry(activity, rsrvnDb, recId, xtensParts);
		}
	}
	
	/**
	 * Used when merging. It resets the rdb ids in four stores without deleting their rows, and
	 * leaves EntryStore as it is.
	 */
	private static void prepareRestore(Activity activity,
			ReservationDb clnrDb, boolean restorePreviousUserData) {
		AppointmentDao.resetRdbIds(activity, clnrDb);
		UserRepository.resetRdbIds(activity, clnrDb);
		ServantDb.resetRdbIds(activity, clnrDb);
		TodoTaskStore.resetRdbIds(activity, clnrDb);
	}

	/**
	 * Runs after all rows are merged and removes unsynced or temporary records in the same four
	 * stores.
	 */
	private static void postRestore(Activity activity, ReservationDb clnrDb) {
		AppointmentDao.deleteUnsyncedAppointments(activity, clnrDb);
		UserRepository.deleteUnsynced(activity, clnrDb);
		ServantDb.deleteTemporaryServants(activity, clnrDb);
		TodoTaskStore.deleteUnsyncedTasks(activity, clnrDb);
	}

	//clears the tables before the backup data replaces them
	private static void finishRestore(Activity activity, ReservationDb clnrDb, boolean restorePreviousUserData) {
		// EntryStore is cleared here as well, while AppConfigStore is not cleared.
		AppointmentDao.deleteAllAppointments(activity, clnrDb);
		UserRepository.deleteAllUsers(activity, clnrDb);
		ServantDb.deleteAllServants(activity, clnrDb);
		TodoTaskStore.deleteAllTasks(activity, clnrDb);
		EntryStore.deleteAllEntries(activity, clnrDb);
	}

}
