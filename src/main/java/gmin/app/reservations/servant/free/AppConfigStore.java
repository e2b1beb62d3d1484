/*
 * Exports and imports the app's configuration table as Base64-encoded text records framed by
 * delimiter strings taken from resources. loadConfigList reads each row and keeps only rows whose
 * parameter name is in a fixed list of known settings. It emits one record per kept row, holding
 * the Base64 name and value. saveConfigList takes the lines of one record and decodes the name and
 * value into ContentValues. It then passes them to updateConfig, which overwrites the row that has
 * that parameter name.
 */
package gmin.app.reservations.servant.free;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;

public class AppConfigStore {
	static String idColumn = "_id";
	
    public static ArrayList<String> loadConfigList(Activity activ, ReservationDb db) {
    	ArrayList<String> lst = new ArrayList<String>();
    	String table = activ.getResources().getString(R.string.db_tbl_config);
    	final String b64EndOfRecord = activ.getResources().getString(R.string.a0f);
    	final String[] columns = { "*" };  
    	Cursor cur_in = db.getWritableDatabase().query(table, columns, null, null,  
				null, null, null, null);
    	String b64StartOfValue = activ.getResources().getString(R.string.lt);
    	String b64EndOfValue   = activ.getResources().getString(R.string.nlt);
    	String b64EndOfTag     = activ.getResources().getString(R.string.gt);
    	String b64EndAndStartOfTag     = activ.getResources().getString(R.string.dr);
    	String b64EndOfRecordTag   = activ.getResources().getString(R.string.ndr);
    	// The buffer starts with a header built from three resource strings and is reset to empty
    	// after each record, so only the first record in the returned list carries that header.
    	String b64EncBuffer = activ.getResources().getString(R.string.ltt) + b64EndOfRecord 
    			+ activ.getResources().getString(R.string.nltt);
    	
    	// These are the parameter names that get exported; a row whose name is not listed is
    	// skipped, so a new setting must be added here to appear in exports.
    	String[] sett = { activ.getResources().getString(R.string.app_cfg_param_time_slot_size),
    	                  activ.getResources().getString(R.string.app_cfg_param_show_from_hour),
    			          activ.getResources().getString(R.string.app_cfg_param_show_to_hour),
    	                  activ.getResources().getString(R.string.app_cfg_param_sms_sign),
    	                  activ.getResources().getString(R.string.appCfg_msgSimpleTemplate),
    	                  activ.getResources().getString(R.string.appCfg_msgExtTemplate),
    	                  activ.getResources().getString(R.string.appCfg_msgRmdTemplate),
    	                  activ.getResources().getString(R.string.appCfg_msgAutoConfirmOnRsvCreatedTemplate),
    	                  activ.getResources().getString(R.string.appCfg_msgAutoConfirmOnRsvCancelTemplate),
    	                  activ.getResources().getString(R.string.appCfg_autoSmsOnRsvCreated),
    	                  activ.getResources().getString(R.string.appCfg_autoSmsOnRsvCancelled),
    	                  activ.getResources().getString(R.string.appCfg_defaultRsvDur),
    	                  activ.getResources().getString(R.string.appCfg_defaultRsvRmd),
    	                  activ.getResources().getString(R.string.appCfg_defaultRsvSmsRmd),
    	                  activ.getResources().getString(R.string.appCfg_paymentUnits),
    	                  activ.getResources().getString(R.string.appCfg_webCal_coName),
    	                  activ.getResources().getString(R.string.appCfg_webCal_coDescr),
    	                  activ.getResources().getString(R.string.appCfg_webCal_coTel),
    	                  activ.getResources().getString(R.string.appCfg_webCal_coEma),
    	                  activ.getResources().getString(R.string.appCfg_webCal_coLocLat),
    	                  activ.getResources().getString(R.string.appCfg_webCal_coLocLng),
    	                  activ.getResources().getString(R.string.appCfg_webCal_subDir),
    	                  activ.getResources().getString(R.string.appCfg_webCal_pass),
    	                  activ.getResources().getString(R.string.appCfg_webCal_orderNo),
    	                  activ.getResources().getString(R.string.app_cfg_param_calendar_layout_type),
    	                  activ.getResources().getString(R.string.app_cfg_param_view_days),
    	                  activ.getResources().getString(R.string.app_cfg_param_show_days),
    	                  activ.getResources().getString(R.string.app_cfg_param_keep_days),
    	                  activ.getResources().getString(R.string.app_cfg_param_use_as_label),
    	                  activ.getResources().getString(R.string.app_cfg_param_useGsm),
    	                  activ.getResources().getString(R.string.appCfg_alertPeriodMs),
    	                  activ.getResources().getString(R.string.app_cfg_param_alertOnCollisions),
    	};
    	boolean proceedStage = false;
        if (cur_in != null  ) {
        	proceedStage = cur_in.moveToFirst();        
        	
        	// id numbers the exported records from 0 and counts only kept rows, while ordercounter
        	// is their position in the list; the two advance together.
        	long id = 0;
        	int ordercounter = 0;
        	int ln = sett.length;
        	boolean found = false;
        	while (proceedStage) {
        		
        		// only known settings are exported
        		found = false;
        		for (int i = 0; i < ln; i++) {
        			if (cur_in.getString(	cur_in.getColumnIndex( activ.getResources().getString(R.string.tc_cfg_param_name))
        					).equals(sett[i])) {
        				found = true;
        				break;
        			}
        		}
        		if (found) {
        			// Each record is built in order: a record-start tag holding id, then field 0
        			// with the Base64 name, then field 1 with the Base64 value, each wrapped in
        			// start and end markers that carry the field number, and finally the
        			// end-of-record tag.
        			b64EncBuffer += b64EndAndStartOfTag + id + b64EndOfTag;
	 	    	   	id++;
	 	    	   	// Prefixing with "" turns a null column into the text "null" before encoding,
	 	    	   	// so encodeBase64 is never given null.
	 	    	   	b64EncBuffer += b64StartOfValue + "0" + b64EndOfTag
	 	    	   			+ DbBackup.encodeBase64("" + cur_in.getString(cur_in.getColumnIndex( 
	 	    	   					activ.getResources().getString(R.string.tc_cfg_param_name))
	 	    	   			)) + b64EndOfValue + "0" + b64EndOfTag;
	 	    	   	b64EncBuffer += b64StartOfValue + "1" + b64EndOfTag
	 	    	   			+ DbBackup.encodeBase64("" + cur_in.getString(cur_in.getColumnIndex( 
	 	    	   					activ.getResources().getString(R.string.tc_cfg_param_value))
	 	    	   			)) + b64EndOfValue + "1" + b64EndOfTag;
	 	    	   	b64EncBuffer += b64EndOfRecordTag;
	 	    	   	lst.add(ordercounter++, b64EncBuffer);
	 	    	   	b64EncBuffer = "";
        		}
 	    	   	proceedStage = cur_in.moveToNext();
        	} // while (proceedStage)
        } // if (cur_in != null)
        // With no rows, moveToFirst returns false and an empty list is returned.
        if (cur_in != null) cur_in.close();
    	return lst;
    }
    
    /**
     * cfgLst holds the lines of one record. Lines with the field-0 prefix set the name, lines with
     * the field-1 prefix set the value, and all other lines are ignored. A later line for the same
     * field overwrites an earlier one.
     */
    public static void  saveConfigList(Activity activ, ReservationDb db, 
    		String[] cfgLst) {
		String recTagStart = activ.getResources().getString(R.string.lt);
		String recTagEnd = activ.getResources().getString(R.string.gt);
		ContentValues cv = new ContentValues();
		try {		
			for (String lin : cfgLst) {
				if (lin.startsWith(""+recTagStart+"0"+recTagEnd)) {
					// The payload is everything after the first '>' in the line, decoded from
					// Base64.
					cv.put( activ.getResources().getString(R.string.tc_cfg_param_name),
							DbBackup.decodeBase64( lin.substring(lin.indexOf(">")+1,lin.length())));
				} else if (lin.startsWith(""+recTagStart+"1"+recTagEnd)) {
					cv.put( activ.getResources().getString(R.string.tc_cfg_param_value),
							DbBackup.decodeBase64( lin.substring(lin.indexOf(">")+1,lin.length())));
				}
			}
		} catch (Exception e) {
			// Any exception, such as a decode failure, drops the whole record, so no partial
			// update reaches the database.
			cv = null;
		}
		if (cv != null) {
			updateConfig(cv, activ, db);
		}
    }
    
    /**
     * Updates the row whose name column equals the name in cv and never inserts, so an unknown
     * name changes nothing; it returns true however many rows matched.
     */
    public static boolean updateConfig(ContentValues cv, Activity activ, ReservationDb db) {
    	String table = activ.getResources().getString(R.string.db_tbl_config);
    	String idCol = activ.getResources().getString(R.string.tc_cfg_param_name);
    	String where = idCol + " = ?";
    	String[] whereArgs = { ""+ cv.getAsString(activ.getResources().getString(R.string.tc_cfg_param_name))} ;
    	db.getWritableDatabase().update(table, cv, where, whereArgs);
		return true;
    }
    
}
