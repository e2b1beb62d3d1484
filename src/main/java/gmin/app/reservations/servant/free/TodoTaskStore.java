/*
 * Stores, reads, imports and exports task rows in one SQLite table, taking the table and column
 * names from string resources. Each method opens its own connection through ReservationDb and
 * closes any cursor it opens. exportTasks turns each row into a text record of fields tagged 0 to
 * 9, and saveTask parses that same tag layout back. On import it either inserts the values as they
 * are, or maps the appointment reference to a local id and then updates a matching task or inserts
 * a new one. The rdb id column links a row to a remote key, and -1 there marks a row without one.
 */
package gmin.app.reservations.servant.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Holds only static methods and no state; every call needs the caller's Activity or Context to
 * look up names, and a ReservationDb to open the connection.
 */
public class TodoTaskStore {
	
	// find the id of an existing task
	static long findTaskId(
			Activity activity,
			ReservationDb db,
			long rsv_id,
			long create_ts ) {
		// Stays -1 when no row has both the given create timestamp and appointment id; if several
		// match, the first row the cursor returns wins.
		long id = -1;
		
		String tableName = activity.getResources().getString(R.string.db_tbl_todotask);
		String[] columns = {
				activity.getResources().getString(R.string.tc_id),
				activity.getResources().getString(R.string.tc_create_ts),
				activity.getResources().getString(R.string.tc_todotask_rsv_id)
				};
		
		String where = activity.getResources().getString(R.string.tc_create_ts) + " = ? AND " +
				activity.getResources().getString(R.string.tc_todotask_rsv_id) + " = ? ";
		// Both numbers are bound as decimal text, for example create_ts 1500 and rsv_id 7 become
		// "1500" and "7".
		String[] whereArgs = {""+create_ts, ""+rsv_id};
		
		SQLiteDatabase dbConnection = db.getReadableDatabase();
		Cursor cursor = dbConnection.query(tableName, columns, where, whereArgs, null, null, null, null);
		
		// moveToFirst is false for an empty result, so id keeps its -1 default.
		if(cursor!=null && cursor.moveToFirst())
		{
			id = cursor.getLong(cursor.getColumnIndex(activity.getResources().getString(R.string.tc_id)));
		}
		
		if(cursor!=null) cursor.close();
		
		return id;
	}
	
	// store content values at a new task
	public static long insertTask(ContentValues values, Activity activity, ReservationDb db)
	{
		long recordId = 0;
		
		String tableName = activity.getResources().getString(R.string.db_tbl_todotask);
		SQLiteDatabase dbConnection = db.getWritableDatabase();
		// insertOrThrow raises an SQLException on a failed insert instead of returning -1; the new
		// row id it returns is ignored by saveTask.
		recordId = dbConnection.insertOrThrow(tableName, null, values);
		
		return recordId;
	}
	
	// read all values from an existing task
	public static ContentValues readTask(long key, Context context, ReservationDb db)
	{
		// Copies ten columns into values but not the id column itself, so callers must keep the
		// key they passed in.
		ContentValues values = new ContentValues();
		
		String tableName = context.getResources().getString(R.string.db_tbl_todotask);
		String[] columns = {"*"};
		String where = context.getResources().getString(R.string.tc_id) + " = ?";
		String[] whereArgs = {""+key};
		SQLiteDatabase dbConnection = db.getReadableDatabase();
		Cursor cursor = dbConnection.query(tableName, columns, where, whereArgs, null, null, null, null);
		
		if(cursor!=null && cursor.moveToFirst())
		{
			values.put(
					context.getResources().getString(R.string.tc_todotask_due_ts),
					cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_todotask_due_ts)))
					);
			values.put(
					context.getResources().getString(R.string.tc_todotask_rsv_id),
					cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_todotask_rsv_id)))
					);
			values.put(
					context.getResources().getString(R.string.tc_todotask_subitem_id),
					cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_todotask_subitem_id)))
					);
			values.put(
					context.getResources().getString(R.string.tc_todotask_subitem_type),
					cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_todotask_subitem_type)))
					);
			values.put(
					context.getResources().getString(R.string.tc_todotask_done),
					cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_todotask_done)))
					);
			values.put(
					context.getResources().getString(R.string.tc_todotask_done_ts),
					cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_todotask_done_ts)))
					);
			values.put(
					context.getResources().getString(R.string.tc_todotask_title),
					cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_todotask_title)))
					);
			values.put(
					context.getResources().getString(R.string.tc_todotask_desc),
					cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_todotask_desc)))
					);
			values.put(
					context.getResources().getString(R.string.tc_todotask_progress),
					cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_todotask_progress)))
					);
			values.put(
					context.getResources().getString(R.string.tc_create_ts),
					cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_create_ts)))
					);
		}
		else
		{
			// A key with no row yields null rather than an empty ContentValues, so callers must
			// check before calling getAs methods.
			values = null;
		}
		
		if(cursor!=null) cursor.close();
		
		return values;
	}

	// load all task keys and values
	public static ArrayList<RowValues> loadTasks(Activity activity, ReservationDb db)
	{
		ArrayList<RowValues> rows = new ArrayList<RowValues>();
		
		String tableName = activity.getResources().getString(R.string.db_tbl_todotask);
		String[] columns = {"*"};
		String where = null;
		String[] whereArgs = null;
		// The column name is wrapped in backquotes, and rows come back with the earliest due
		// timestamp first.
		String order = "`" + activity.getResources().getString(R.string.tc_todotask_due_ts) + "` ASC";
		// A writable connection is opened even though this method only reads.
		SQLiteDatabase dbConnection = db.getWritableDatabase();
		Cursor cursor = dbConnection.query(tableName, columns, where, whereArgs, null, null, order, null);
		
		// An empty table gives an empty list here, while exportTasks returns null in the same
		// case.
		if(cursor!=null && cursor.moveToFirst())
		{
			int cnt = 0;
			do
			{
				Long key = new Long(cursor.getLong(cursor.getColumnIndex(activity.getResources().getString(R.string.tc_id))));
				ContentValues values = new ContentValues();
				values.put(
						activity.getResources().getString(R.string.tc_todotask_due_ts),
						cursor.getLong(cursor.getColumnIndex(activity.getResources().getString(R.string.tc_todotask_due_ts)))
						);
				values.put(
						activity.getResources().getString(R.string.tc_todotask_rsv_id),
						cursor.getLong(cursor.getColumnIndex(activity.getResources().getString(R.string.tc_todotask_rsv_id)))
						);
				values.put(
						activity.getResources().getString(R.string.tc_todotask_subitem_id),
						cursor.getLong(cursor.getColumnIndex(activity.getResources().getString(R.string.tc_todotask_subitem_id)))
						);
				values.put(
						activity.getResources().getString(R.string.tc_todotask_subitem_type),
						cursor.getInt(cursor.getColumnIndex(activity.getResources().getString(R.string.tc_todotask_subitem_type)))
						);
				values.put(
						activity.getResources().getString(R.string.tc_todotask_done),
						cursor.getInt(cursor.getColumnIndex(activity.getResources().getString(R.string.tc_todotask_done)))
						);
				values.put(
						activity.getResources().getString(R.string.tc_todotask_done_ts),
						cursor.getLong(cursor.getColumnIndex(activity.getResources().getString(R.string.tc_todotask_done_ts)))
						);
				values.put(
						activity.getResources().getString(R.string.tc_todotask_title),
						cursor.getString(cursor.getColumnIndex(activity.getResources().getString(R.string.tc_todotask_title)))
						);
				values.put(
						activity.getResources().getString(R.string.tc_todotask_desc),
						cursor.getString(cursor.getColumnIndex(activity.getResources().getString(R.string.tc_todotask_desc)))
						);
				values.put(
						activity.getResources().getString(R.string.tc_todotask_progress),
						cursor.getString(cursor.getColumnIndex(activity.getResources().getString(R.string.tc_todotask_progress)))
						);
				values.put(
						activity.getResources().getString(R.string.tc_create_ts),
						cursor.getLong(cursor.getColumnIndex(activity.getResources().getString(R.string.tc_create_ts)))
						);
				RowValues rowValues = new RowValues(key, values);
				// cnt always equals the current list size, so each row is appended in cursor order
				// and the due-time sort is kept.
				rows.add(cnt++, rowValues);
			}while(cursor.moveToNext());
		}
			
		if(cursor!=null) cursor.close();
		
		return rows;
	}

	// store an imported task
	public static void saveTask(
			// activity instance
			Activity activity,
			// database instance
			ReservationDb db,
			// the remote item key
			long tid,
			// the string array containing all item values
			String[] lines,
			// resolve flag
			// true: values are resolved locally
			//		 resolve remote reference
			//	false: store all plain values
			boolean resolve )
	{
		// Collects the decoded fields of one imported record; the key is added first so the
		// non-resolving path inserts the row under the remote key.
		ContentValues values = new ContentValues();

		String lt = activity.getResources().getString(R.string.lt);
		String gt = activity.getResources().getString(R.string.gt);
		
		try
		{
			values.put(activity.getResources().getString(R.string.tc_id), tid);
			
			String valueString;
			Long longValue;
			Integer intValue;
			for(String line : lines)
			{
				// Tags 0 to 9 map to due ts, rsv id, subitem id, subitem type, done, done ts,
				// title, desc, progress and create ts, the same order exportTasks writes. A line
				// with no known tag is skipped.
				if(line.startsWith(lt+"0"+gt))
				{
					// The text after the first '>' is decoded and then parsed; text that is not a
					// number throws NumberFormatException, which the catch below handles.
					longValue = new Long(
							BackupHelper.decodeBase64(
									line.substring(
											line.indexOf(">")+1, 
											line.length()
										)
									)
							);
					values.put(
							activity.getResources().getString(R.string.tc_todotask_due_ts), 
							longValue
							);
				}
				
				else
				if(line.startsWith(lt+"1"+gt))
				{
					// For example, tag 1 with an encoded "7" stores rsv id 7, and an encoded "-1"
					// stores -1, meaning no appointment.
					longValue = new Long(
							BackupHelper.decodeBase64(
									line.substring(
											line.indexOf(">")+1, 
											line.length()
										)
									)
							);
					values.put(
							activity.getResources().getString(R.string.tc_todotask_rsv_id), 
							longValue.longValue()
							);
				}
	
				else
				if(line.startsWith(lt+"2"+gt))
				{
					longValue = new Long(
							BackupHelper.decodeBase64(
									line.substring(
											line.indexOf(">")+1, 
											line.length()
										)
									)
							);
					values.put(
							activity.getResources().getString(R.string.tc_todotask_subitem_id), 
							longValue.longValue()
							);
				}

				else
				if(line.startsWith(lt+"3"+gt))
				{
					// The subitem type and done fields are parsed as int, so a value outside int
					// range throws and the whole record is dropped.
					intValue = new Integer(
							BackupHelper.decodeBase64(
									line.substring(
											line.indexOf(">")+1, 
											line.length()
										)
									)
							);
					values.put(
							activity.getResources().getString(R.string.tc_todotask_subitem_type), 
							intValue.intValue()
							);
				}
				
				else
				if(line.startsWith(lt+"4"+gt))
				{
					intValue = new Integer(
							BackupHelper.decodeBase64(
									line.substring(
											line.indexOf(">")+1, 
											line.length()
										)
									)
							);
					values.put(
							activity.getResources().getString(R.string.tc_todotask_done), 
							intValue.intValue()
							);
				}

				else
				if(line.startsWith(lt+"5"+gt))
				{
					longValue = new Long(
							BackupHelper.decodeBase64(
									line.substring(
											line.indexOf(">")+1, 
											line.length()
										)
									)
							);
					values.put(
							activity.getResources().getString(R.string.tc_todotask_done_ts), 
							longValue
							);
				}

				else
				if(line.startsWith(lt+"6"+gt))
				{
					// Text fields are stored as decoded strings with no parsing, so only a decode
					// failure can reject them.
					valueString = line.substring(
							line.indexOf(">")+1, 
							line.length()
						);
					values.put(
							activity.getResources().getString(R.string.tc_todotask_title),
							BackupHelper.decodeBase64(valueString) 
							);
				}

				else
				if(line.startsWith(lt+"7"+gt))
				{
					valueString = line.substring(
							line.indexOf(">")+1, 
							line.length()
						);
					values.put(
							activity.getResources().getString(R.string.tc_todotask_desc),
							BackupHelper.decodeBase64(valueString) 
							);
				}

				else
				if(line.startsWith(lt+"8"+gt))
				{
					valueString = line.substring(
							line.indexOf(">")+1, 
							line.length()
						);
					values.put(
							activity.getResources().getString(R.string.tc_todotask_progress),
							BackupHelper.decodeBase64(valueString) 
							);
				}
				
				else
				if(line.startsWith(lt+"9"+gt))
				{
					longValue = new Long(
							BackupHelper.decodeBase64(
									line.substring(
											line.indexOf(">")+1, 
											line.length()
										)
									)
							);
					values.put(
							activity.getResources().getString(R.string.tc_create_ts), 
							longValue
							);
				}
			}
		}
		catch(Exception ignore)
		{
			// A single bad line discards the whole record, so nothing is stored and no error
			// reaches the caller.
			values = null;
		}
		
		if(values!=null)
		{
			// When resolve is false, the values are inserted with the id column set to tid and no
			// rdb id, so the remote key becomes the local key.
			if(resolve)
			{
				// get the RDB.id value of the appointment reference
				long rsv_id = values.getAsLong(activity.getResources().getString(R.string.tc_todotask_rsv_id));
	
				// remove reference from values
				values.remove(activity.getResources().getString(R.string.tc_todotask_rsv_id));
	
				// resolve reference to appointment, if applicable
				long rsvId_local = -1;
				// Only a real reference is looked up through AppointmentDao.findIdByRdbId; -1 is
				// put back unchanged, and rsvId_local stays -1, so the match below then looks for
				// tasks with no appointment.
				if(rsv_id!=-1)
				{
					// find the local id of the referenced appointment
					rsvId_local = AppointmentDao.findIdByRdbId(activity, db, rsv_id);
					values.put(activity.getResources().getString(R.string.tc_todotask_rsv_id), rsvId_local);
				}
				else
				{
					values.put(activity.getResources().getString(R.string.tc_todotask_rsv_id), rsv_id);																		
				}
	
				// local key of an existing matching task, if any
	            long recordId = findTaskId(activity, db, rsvId_local, values.getAsLong(activity.getResources().getString(R.string.tc_create_ts)));
				
				// set the RDB.id value to the remote tid value
				values.put(activity.getResources().getString(R.string.tc_rdb_id), new Long(tid));
				// remove the local db.id value
				values.remove(activity.getResources().getString(R.string.tc_id));
				// replace existing record or insert new one
	            if(recordId!=-1)
	            {
	            	// remove all unsettable values from the values set
	            	// these shall stay unchanged on the instance being updated
	            	values.remove(activity.getResources().getString(R.string.tc_todotask_rsv_id));
	            	// The values that stay afterwards are the done flag, done ts, title, desc,
	            	// progress, create ts and rdb id, which is all an update of a matched task
	            	// changes.
	            	values.remove(activity.getResources().getString(R.string.tc_todotask_subitem_id));
	            	values.remove(activity.getResources().getString(R.string.tc_todotask_subitem_type));
	            	values.remove(activity.getResources().getString(R.string.tc_todotask_due_ts));
	            	
	            	// The match is found by findTaskId, which uses the local appointment id and
	            	// the create timestamp, so a re-imported record with the same pair overwrites
	            	// one row rather than duplicating it.
	            	updateTask(recordId, values, activity, db);
	            }
	            else
	            {
	            	// The insert carries rdb id = tid but no id column, so the remote key is kept
	            	// in rdb id and not written as the local id.
	            	insertTask(values, activity, db);
	            }
			}
			else
			{
        		// unresolved references were requested
        		// all plain values can be directly inserted
        		insertTask(values, activity, db);
			}
		}
	}

	// delete an existing task
	public static boolean deleteTask(long key, Activity activity, ReservationDb db)
	{
		// Stays true whatever the delete removes, even when no row had the key.
		boolean success = true;
		
		String tableName = activity.getResources().getString(R.string.db_tbl_todotask);
		// Uses the literal column name "_id" rather than the tc_id resource, so both must name the
		// same column.
		String where = "_id = ?";
		String[] whereArgs = {""+key};
		db.getWritableDatabase().delete(tableName, where, whereArgs);
		
		return success;
	}

	// update an existing task
	public static boolean updateTask(long recordId, ContentValues values, Activity activity, ReservationDb db)
	{
		// Stays true regardless of how many rows update() changed.
		boolean success = true;
		
		String tableName = activity.getResources().getString(R.string.db_tbl_todotask);
		String where = "_id = ?";
		String[] whereArgs = {""+recordId};
		// Only the columns present in values change; updating a missing recordId changes nothing
		// and still returns true.
		db.getWritableDatabase().update(tableName, values, where, whereArgs);
		
		return success;
	}
	
	// find id and due timestamp of the task matching an appointment and subitem
	public static long[] queryTaskKeys(
			long rsv_key,
			long ita_key,
			long due_ts,
			Activity activity,
			ReservationDb db )
	{
		// Both results stay -1 when no row matches, so callers get {-1, -1}.
		long ita_key_found = -1;
		long due_ts_found = -1;

		String tableName = activity.getResources().getString(R.string.db_tbl_todotask);
		String[] columns = {"*"};
		String where = activity.getResources().getString(R.string.tc_todotask_rsv_id) + " = ? AND " +
				activity.getResources().getString(R.string.tc_todotask_subitem_id) + " = ?";
		String[] whereArgs = {""+rsv_key, ""+ita_key};
		
		// With ita_key -1 the match uses only appointment and subitem, for example rsv 4 and
		// subitem -1. With ita_key 9 the due timestamp must also be equal, so one subitem can have
		// several tasks at different due times.
		if(ita_key!=-1)
		{
			where = 
					activity.getResources().getString(R.string.tc_todotask_rsv_id) + " = ? AND " +
					activity.getResources().getString(R.string.tc_todotask_subitem_id) + " = ? AND " +
					activity.getResources().getString(R.string.tc_todotask_due_ts) + " = ?";
			whereArgs = new String[] {""+rsv_key, ""+ita_key, ""+due_ts};
		}
		
		SQLiteDatabase dbConnection = db.getReadableDatabase();
		Cursor cursor = dbConnection.query(tableName, columns, where, whereArgs, null, null, null, null);
		
		if(cursor!=null && cursor.moveToFirst())
		{
			// Despite its name, ita_key_found holds the task row id from the id column, not a
			// subitem key.
			ita_key_found = cursor.getLong(cursor.getColumnIndex(activity.getResources().getString(R.string.tc_id)));
			due_ts_found = cursor.getLong(cursor.getColumnIndex(activity.getResources().getString(R.string.tc_todotask_due_ts)));
		}
		
		if(cursor!=null) cursor.close();

		long keys[] = {ita_key_found, due_ts_found};
		
		return keys;
	}
	
	// delete done tasks not related to an appointment and due more than two years ago,
	// and appointment related tasks without an RDB reference
	public static boolean deleteExpiredTasks(Activity activity, ReservationDb db)
	{
		// Holds whether exactly one row was deleted; any other count, including zero, gives false.
		boolean result = true;
		
		String tableName = activity.getResources().getString(R.string.db_tbl_todotask);
		// The first group takes tasks with no appointment (-1) that are done (1) and due before
		// the cutoff. The second takes tasks that have an appointment but rdb id -1. The five
		// question marks bind in that order from whereArgs.
		String where 	= "( " +  activity.getResources().getString(R.string.tc_todotask_rsv_id) + " == ? AND " + 
										activity.getResources().getString(R.string.tc_todotask_due_ts) + " < ? AND " +
										activity.getResources().getString(R.string.tc_todotask_done) + " = ? ) OR ( " +
							  activity.getResources().getString(R.string.tc_todotask_rsv_id) + " <> ? AND " +
								activity.getResources().getString(R.string.tc_rdb_id) + " = ? )";

		// start of current day, less 2 years
		Calendar cal = Calendar.getInstance();
		// Hour, minute and second are set, but milliseconds keep their current value, so the
		// cutoff is the current day at 00:00:05 plus some milliseconds, moved back two years.
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 5);
		cal.add(Calendar.YEAR, -2);
		
		// Bound in order: rsv id -1, cutoff millis, done 1, rsv id not -1, rdb id -1.
		String[] whereArgs = {"-1", ""+cal.getTimeInMillis(), "1", "-1", "-1"};
		
		SQLiteDatabase dbConnection = db.getWritableDatabase();
		// delete returns the number of rows removed, so removing two or more expired tasks also
		// reports false.
		result = (dbConnection.delete(tableName, where, whereArgs)==1)?true:false;

		return result;
	}
	
	// delete all task entries
	public static boolean deleteAllTasks(Activity activity, ReservationDb db)
	{
		boolean result = true;
		
		String tableName = activity.getResources().getString(R.string.db_tbl_todotask);
		
		SQLiteDatabase dbConnection = db.getWritableDatabase();
		// A row count is never negative, so the result is true whenever delete returns.
		result = (dbConnection.delete(tableName, null, null)>=0)?true:false;
		
		return result;
	}

	// export all task entries to a string array list
	public static ArrayList<String> exportTasks(
			Activity activity, 
			ReservationDb db)
	{
			// Each entry is one encoded task record and the list follows cursor order; the caller
			// gets null instead of an empty list when there are no rows.
			ArrayList<String> itemList = new ArrayList<String>();

		   String tableName = activity.getResources().getString(R.string.db_tbl_todotask);
		   // The separator appears only inside the prefix, which goes on the first record only.
		   String sep = activity.getResources().getString(R.string.a17f);
		   
		   String[] columns = {
				   activity.getResources().getString(R.string.tc_id)
				   };
		   
		   String where = null;
		   String[] whereArgs = null;
		   
		   SQLiteDatabase dbConnection = db.getReadableDatabase();
		  		// Only ids are fetched here; each full row is then read again through readTask,
		  		// one query per task.
		  		Cursor cursor = dbConnection.query(tableName, columns, where, whereArgs, null, null, null, null);
		   		
		   		String lt = activity.getResources().getString(R.string.lt);
		   		String nlt = activity.getResources().getString(R.string.nlt);
		   		String gt = activity.getResources().getString(R.string.gt);
		   		
		   		String dr = activity.getResources().getString(R.string.dr);
		   		String ndr = activity.getResources().getString(R.string.ndr);
		   		
		   		// Header placed before the first record only, since prefix is cleared after each
		   		// item.
		   		String prefix = activity.getResources().getString(R.string.ltt) + sep +
		   				activity.getResources().getString(R.string.nltt);
		   		
		   		if(cursor!=null && cursor.moveToFirst())
		   		{
		   			int cnt = 0;
		   			do
		   			{
		   				Long key = new Long(cursor.getLong(cursor.getColumnIndex(activity.getResources().getString(R.string.tc_id))));
		   				String item = "";
		   				item += prefix;
		   				// Opens the record with the local key between the dr and gt resource
		   				// strings.
		   				item += dr + key + gt;
		   				
		   				ContentValues values = readTask(key, activity, db);
		   				// readTask is called with a key this cursor just returned, so it finds the
		   				// row and values is not null here.
		   				if(values.getAsLong(activity.getResources().getString(R.string.tc_todotask_due_ts))==-1)
		   				{
		   	   				values.getAsLong(activity.getResources().getString(R.string.tc_todotask_subitem_id)).longValue();
		   				}
		   				
		   				RowValues rowValues = new RowValues(key, values);
		   				
		   				// Each field is wrapped as lt + tag + gt, encoded value, nlt + tag + gt;
		   				// saveTask reads only the opening tag and everything after the first '>'
		   				// on a line.
		   				item += lt + "0" + gt;
		   				// Each numeric field is turned into text with "" + value before encoding.
		   				// A null text field is exported as "".
		   				item += BackupHelper.encodeBase64("" + rowValues.getValues().getAsLong(activity.getResources().getString(R.string.tc_todotask_due_ts)));
		   				item += nlt + "0" + gt;
		   				item += lt + "1" + gt;
		   				item += BackupHelper.encodeBase64("" + rowValues.getValues().getAsLong(activity.getResources().getString(R.string.tc_todotask_rsv_id)));
		   				item += nlt + "1" + gt;
		   				item += lt + "2" + gt;
		   				item += BackupHelper.encodeBase64("" + rowValues.getValues().getAsLong(activity.getResources().getString(R.string.tc_todotask_subitem_id)));
		   				item += nlt + "2" + gt;
		   				item += lt + "3" + gt;
		   				item += BackupHelper.encodeBase64("" + rowValues.getValues().getAsInteger(activity.getResources().getString(R.string.tc_todotask_subitem_type)));
		   				item += nlt + "3" + gt;
		   				item += lt + "4" + gt;
		   				item += BackupHelper.encodeBase64("" + rowValues.getValues().getAsInteger(activity.getResources().getString(R.string.tc_todotask_done)));
		   				item += nlt + "4" + gt;
		   				item += lt + "5" + gt;
		   				item += BackupHelper.encodeBase64("" + rowValues.getValues().getAsLong(activity.getResources().getString(R.string.tc_todotask_done_ts)));
		   				item += nlt + "5" + gt;
		   				String textValue = rowValues.getValues().getAsString(activity.getResources().getString(R.string.tc_todotask_title));
		   				item += lt + "6" + gt;
		   				// A null text field becomes an empty string here; on import, saveTask
		   				// stores that back as an empty string, not as null.
		   				item += BackupHelper.encodeBase64(textValue == null ? "" : textValue);
		   				item += nlt + "6" + gt;
		   				textValue = rowValues.getValues().getAsString(activity.getResources().getString(R.string.tc_todotask_desc));
		   				item += lt + "7" + gt;
		   				item += BackupHelper.encodeBase64(textValue == null ? "" : textValue);
		   				item += nlt + "7" + gt;
		   				textValue = rowValues.getValues().getAsString(activity.getResources().getString(R.string.tc_todotask_progress));
		   				item += lt + "8" + gt;
		   				item += BackupHelper.encodeBase64(textValue == null ? "" : textValue);
		   				item += nlt + "8" + gt;
		   				item += lt + "9" + gt;
		   				item += BackupHelper.encodeBase64("" + rowValues.getValues().getAsLong(activity.getResources().getString(R.string.tc_create_ts)));
		   				item += nlt + "9" + gt;
		   				
		   				// ndr closes the record; the full text of every field is joined into one
		   				// string per task.
		   				item += ndr;
		   				itemList.add(cnt++, item);
		   				prefix = "";
		  			}while(cursor.moveToNext());
		  		}
		  		else
		  		{
		  			// With an empty table the result is null rather than an empty list, so callers
		  			// must check it before iterating.
		  			itemList = null;
		  		}
		  		if(cursor!=null) cursor.close();
		  		
		  		return itemList;
	
	}

	// delete all records without an RDB reference
	public static void deleteUnsyncedTasks(Activity activity, ReservationDb db)
	{
		String tableName = activity.getResources().getString(R.string.db_tbl_todotask);
		// Matches rows whose rdb id is -1, which includes tasks saved locally and every row after
		// resetRdbIds.
		String where = activity.getResources().getString(R.string.tc_rdb_id) + " = ?";
		String[] whereArgs = {"-1"};
		db.getWritableDatabase().delete(tableName, where, whereArgs);
	}
	
	// reset all RDB.ID values to -1
	public static void resetRdbIds(Activity activity, ReservationDb db)
	{
		String tableName = activity.getResources().getString(R.string.db_tbl_todotask);
		ContentValues values = new ContentValues();
		// After this update every row has rdb id -1, so calling deleteUnsyncedTasks next removes
		// all tasks, and deleteExpiredTasks removes every task linked to an appointment.
		values.put(activity.getResources().getString(R.string.tc_rdb_id), -1);
		db.getWritableDatabase().update(tableName, values, null, null);
	}
}
