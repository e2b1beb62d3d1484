/*
 * Static helpers over the Android contacts provider for creating, finding, reading, updating and
 * deleting a phonebook contact. addContact first calls findContactId to reuse a contact with the
 * same display name (and phone, if given). Otherwise it batches inserts of one raw contact plus
 * name, mobile phone, e-mail and postal DATA4 rows, and maps the new raw contact id to a contact
 * id via getContactIdForRawContact. getContactDetails reads the first row of each of those four
 * kinds back under short keys, and updateContact rewrites the same four kinds by contact id and
 * MIME type. getUnlinkedContacts lists phonebook contacts whose ids are absent from
 * UserRepository.loadPhonebookIds. No state is kept between calls; each method queries the
 * provider afresh.
 */
package gmin.app.reservations.servant.free;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.RawContacts;
import android.telephony.PhoneNumberUtils;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Reads and writes phonebook contacts.
 */
public class ContactsHelper {
	
    /**
     * Adds a new contact entry unless a matching one already exists.
     * Returns the contact id of the matching or the new contact, or -1.
     */
    public static int addContact(Activity activityContext, String firstName, String lastName, String phoneNum, String emailAddr, String addr1)
    {
    	// check if there's match
    	int cxnId = ContactsHelper.findContactId(firstName, lastName, phoneNum, activityContext);
    	// Any id other than -1 means a contact with this name and phone already exists, so it is
    	// returned and nothing is inserted.
    	if (cxnId != -1) {
    		return cxnId; // already exists
    	}
    	
        // batch of operations for the new contact
    	ArrayList <ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();

        // The list is still empty, so this is 0: the index of the raw contact insert added next.
        // Every data insert below back-references the raw contact id that operation produces, so
        // that insert must stay first.
        int backRefIndex = operationList.size();
        // Create our RawContact
        ContentProviderOperation op   = ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
                .withValue(RawContacts.ACCOUNT_TYPE, null)
                .withValue(RawContacts.ACCOUNT_NAME, null)
                .withValue(RawContacts.AGGREGATION_MODE, RawContacts.AGGREGATION_MODE_DISABLED)
                .build();
        // Null account type and name make a local raw contact not bound to a sync account, and
        // disabled aggregation keeps the provider from merging it into another contact.
        operationList.add(op);

        // Create a Data record of common type 'StructuredName' for our RawContact
        op   = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, backRefIndex)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, firstName + " " + lastName)
                .build();
        // The display name is built as firstName + " " + lastName, e.g. "Ann" and "Lee" give "Ann
        // Lee". This is the form findContactId compares against, though it also trims both parts.
        operationList.add(op);

        // phone number record
        op   = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, backRefIndex)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phoneNum)
                .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
                                .build();
        // The number is stored with the mobile phone type.
        operationList.add(op);
        
        // e-mail record
        op   = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, backRefIndex)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Email.DATA, emailAddr)               
                .build();
        operationList.add(op);
        
        // postal address record
        op   = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, backRefIndex)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.StructuredPostal.DATA4, addr1)               
                .build();
        // The address goes only into the DATA4 column of the postal kind; getContactDetails and
        // updateContact use that same column.
        operationList.add(op);

        // Stays -1 if the batch throws or its result cannot be parsed.
        int rawContactId = -1;
        // ask the Contact provider to create a new contact
        try {
        	ContentProviderResult[] opResult  = 
                    activityContext.getContentResolver().applyBatch(ContactsContract.AUTHORITY,operationList);
        	// Result 0 belongs to the raw contact insert, and its URI ends in "/" followed by the
        	// new id. For example, a URI ending in "raw_contacts/42" yields the substring "42"
        	// after the last slash.
        	int last_idx = opResult[0].uri.toString().lastIndexOf("/");
        	int last_idx2 = opResult[0].uri.toString().length();
        	String raw_contact_id = ((String) opResult[0].uri.toString().subSequence(last_idx+1, last_idx2));
			rawContactId = Integer.parseInt(raw_contact_id);
        }
        catch(Exception e) {
        	// something went wrong!
        }
        // The parsed value is a raw contact id, so it is translated into the aggregated contact
        // id. A value that is not positive is returned as is, giving -1 on failure.
        int res_id = rawContactId>0 ? ContactsHelper.getContactIdForRawContact(activityContext, rawContactId) : rawContactId;
		return res_id;
    }
  
    /**
     * Finds a contact whose display name is the full name and whose phone
     * matches, if a phone is given. Returns the contact id or -1.
     */
    public static int findContactId(String f_name, String l_name, String phone_, Context activity) {

		String projection[] = {
				ContactsContract.Data.CONTACT_ID,
				ContactsContract.Contacts._ID,
				"name" };
		
		// Columns read from each phone row: the phone row id, its contact id, the contact's
		// display name and the number.
		String projn[] = {ContactsContract.CommonDataKinds.Phone._ID,
				ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
				ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, 
				ContactsContract.CommonDataKinds.Phone.NUMBER};
		
		ContentResolver cr = activity.getContentResolver();
		// The query runs over phone data, so only contacts with at least one phone row can ever
		// match; rows arrive in display-name order.
		Cursor cur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projn, null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);		
		
		boolean phone_match = false;
		String acc_name_match = null;
		int acc_match = 0;		
		// Each part is trimmed and joined with one space, so " Ann " and "Lee " become "Ann Lee".
		// The comparison below is exact and case-sensitive.
		String full_name_tomatch = f_name.trim() + " " + l_name.trim();

		int cx_id = -1;
		if (cur != null && cur.moveToFirst()) {
			do {
				if (cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)) != null) {
					// Reset for every row so that one row's result never carries over to the next.
					phone_match = false;
					acc_name_match = null;
					acc_match = 0;

					if (phone_ != null && !phone_.isEmpty()
							&& cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)) != null) {
						// Both numbers are reduced by PhoneNumberUtils.toCallerIDMinMatch and the
						// two keys are compared, so numbers written in different formats can still
						// match.
						phone_match = PhoneNumberUtils.toCallerIDMinMatch(phone_)
								.equals(PhoneNumberUtils.toCallerIDMinMatch(cur
										.getString(cur
												.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))));
					}
					else {
						// Reached when no phone was given, or when this row has no number; in both
						// cases the name alone decides.
						phone_match = true;//no need to match phone
					}

					// full name match
					acc_name_match = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
					if (acc_name_match != null && acc_name_match.equals(full_name_tomatch)) {
						acc_match++;
					}

					// acc_match is 0 or 1 for each row. The first row in name order with both a
					// name and a phone match supplies the contact id.
					if (phone_match && acc_match == 1) {
						cx_id = cur.getInt(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
						break;
					}
				}
			} while (cur.moveToNext());
		}
		if (cur != null) {
			cur.close();
		}
		// -1 when the cursor was null, empty, or no row matched.
		return cx_id;
	}
    
    /**
     * Reads name, phone, e-mail and address of a contact into the keys
     * "fn", "nm", "tn", "em" and "ad".
     */
    public static ContentValues getContactDetails(Activity activityContext, int contactId)
	{
		ArrayList<String> details = new ArrayList<String>();
		ContentValues cv = new ContentValues();

        // get name
        Cursor c = activityContext.getContentResolver().query(ContactsContract.Data.CONTENT_URI, 
        		new String[] {ContactsContract.Data._ID, ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME},
                        ContactsContract.Data.CONTACT_ID + "=?" + " AND " 
                           + ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "'", 
                           new String[] {String.valueOf(contactId)}, null);
        // Left as "" when the contact has no structured-name row; for each kind only the first row
        // returned is read.
        String name = "";
        if (c != null && c.moveToNext()) {
           name  = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME));            
        }
        if (c!=null) {
        	c.close();
        }

        //get Phone numbers
        c = activityContext.getContentResolver().query(ContactsContract.Data.CONTENT_URI, 
        		new String[] {ContactsContract.Data._ID, ContactsContract.CommonDataKinds.Phone.NUMBER},
                ContactsContract.Data.CONTACT_ID + "=?" + " AND " 
                          + ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "'", 
                          new String[] {String.valueOf(contactId)}, null);

        // Same pattern as the name: the first phone row's number is read, or "" when there is
        // none.
        String strTeleph = "";
       if (c != null && c.moveToNext()) {
    	   strTeleph = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));      
       }
       if (c!=null) {
        	c.close();
       }
       
       //get Email
       c = activityContext.getContentResolver().query(ContactsContract.Data.CONTENT_URI, 
       		new String[] {ContactsContract.Data._ID, ContactsContract.CommonDataKinds.Email.DATA},
               ContactsContract.Data.CONTACT_ID + "=?" + " AND " 
                         + ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE + "'", 
                         new String[] {String.valueOf(contactId)}, null);

       // First e-mail row only, or "" when the contact has none.
       String strEmail = "";
       if (c != null && c.moveToNext()) {
    	   strEmail = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
       }
       if (c!=null) {
        	c.close();
       }
       
       // get addr1
       c = activityContext.getContentResolver().query(ContactsContract.Data.CONTENT_URI, 
       		new String[] {ContactsContract.Data._ID, 
    	   ContactsContract.CommonDataKinds.StructuredPostal.DATA4},
               ContactsContract.Data.CONTACT_ID + "=?" + " AND " 
                         + ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE + "'", 
                         new String[] {String.valueOf(contactId)}, null);

       // Reads the postal DATA4 column that addContact and updateContact write.
       String strAddr1 = "";
       if (c != null && c.moveToNext()) {
    	   strAddr1 = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.DATA4));
       }
       if (c!=null) {
        	c.close();
       }
       
        // Splits on single spaces or tabs; the first token becomes "fn" and the rest, joined by
        // spaces, "nm". For example, "Ann Marie Lee" gives "Ann" and "Marie Lee". An empty name
        // splits into one empty token, so both parts stay "".
        String[] tokens = name.split("[ \t]");
        String f_name = ""; // first name
        String l_name = ""; // last name
        // first token is the first name, the rest the last name
        for(int itok = 0; itok<tokens.length; itok++) {
        	if (itok == 0) {
        		f_name = tokens[itok];
        		continue;
        	}
        	// A space is added only between parts, so the last name never starts with one.
        	if (l_name.length() > 0)
    			l_name+=" ";
        	l_name+=tokens[itok];
        }
        // These keys form the contract with callers: fn first name, nm last name, tn phone, em
        // e-mail, ad address.
        cv.put("fn", f_name);
        cv.put("nm", l_name);
        cv.put("tn", strTeleph);
        cv.put("em", strEmail);
        cv.put("ad", strAddr1);

        if (c != null) {
            c.close();
            c = null;
        }
        return cv;
	}

	/**
     * Updates name, phone, e-mail and address of a contact.
     */
	public static void updateContact(Activity activityContext, int contactId, String f_name, String l_name, String strTeleph, String strEmail, String strAddr1) {
		
		// Each update selects by contact id and MIME type, so it rewrites every row of that kind
		// the contact has. A kind with no row is left untouched, because an update never creates
		// rows.
		ArrayList <ContentProviderOperation > operationList = new ArrayList<ContentProviderOperation>();
    	ContentProviderOperation op ;
    	// Name
		op = 
    			ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
    			.withSelection(
    		ContactsContract.CommonDataKinds.StructuredName.CONTACT_ID + "=? AND " + 
    				ContactsContract.CommonDataKinds.StructuredName.MIMETYPE + " = ?"   				, 
					new String[] { 
						"" + contactId, 
						ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE})
					.withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, f_name + " " + l_name)
					.build();
		operationList.add(op);
		// phone num
		op = 
    			ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
    			.withSelection(
    		ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=? AND " + 
    				ContactsContract.CommonDataKinds.Phone.MIMETYPE + " = ?"   				, 
					new String[] { 
						"" + contactId, 
						ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE}) 
					.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, strTeleph)
					.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM)
					.build();
		operationList.add(op);
		// email
		op = 
    			ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
    			.withSelection(
    		ContactsContract.CommonDataKinds.Email.CONTACT_ID + "=? AND " + 
    				ContactsContract.CommonDataKinds.Email.MIMETYPE + " = ?"   				, 
					new String[] { 
						"" + contactId, 
						ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE}) 
					.withValue(ContactsContract.CommonDataKinds.Email.DATA, strEmail)
					.withValue(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_CUSTOM)
					.build();
		operationList.add(op);
		// addr1
		op = 
    			ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
    			.withSelection(
    		ContactsContract.CommonDataKinds.StructuredPostal.CONTACT_ID + "=? AND " + 
    				ContactsContract.CommonDataKinds.StructuredPostal.MIMETYPE + " = ?"   				, 
					new String[] { 
						"" + contactId, 
						ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE}) 
					.withValue(ContactsContract.CommonDataKinds.StructuredPostal.DATA4, strAddr1)
					.withValue(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, ContactsContract.CommonDataKinds.StructuredPostal.TYPE_CUSTOM)
					.build();
		operationList.add(op);
		
		// All four updates go to the provider in one batch. An exception is printed and swallowed,
		// so the caller gets no signal of failure.
		try {
			activityContext.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operationList);
		} catch (Exception e) {
			// failed
			e.printStackTrace();
		}

        ContactsHelper.getContactIdForRawContact(activityContext, contactId);
	}
    
    /**
     * Returns the phonebook contacts whose ids are not among the ids known
     * to the app database, as "name cxn:id", sorted.
     */
    public static String[] getUnlinkedContacts(Activity activityContext, ReservationDb mDb)
	{
		ArrayList<String> details = new ArrayList<String>();
		String res[] = null;

        // Ids of contacts already referenced in the app database; contacts with these ids are left
        // out of the list.
        int[] cxnIds = UserRepository.loadPhonebookIds(activityContext, mDb);
        
		try {
        // Queries every contact with all columns and no filter or order.
        Cursor phones = activityContext.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null,null,null, null); 

        if (phones != null && phones.getCount() > 0) {
        while (phones.moveToNext())
        { 
        	String row = "";

        	String name=phones.getString(phones.getColumnIndex(
        			ContactsContract.Contacts.DISPLAY_NAME));
        	int phoneIndex=phones.getColumnIndex(ContactsContract.Contacts._ID);

        	// The value read here is the contact's _ID column, not a number from a phone row.
        	String phoneNumber=phones.getString(phoneIndex );

        	// our format: 
        	row += name; 
        	// Each row reads "<display name> cxn:<id>", e.g. "Ann Lee cxn:42".
        	row += " cxn:" + phoneNumber;
    		boolean is_linked = false;
        	for (int icx : cxnIds) {
        		// Linear scan of the known ids; the _ID text is parsed as an int for the
        		// comparison.
        		if (Integer.parseInt(phoneNumber) == icx) {
        			is_linked = true;
        			break;
        		}
        	}
        	if (is_linked != true) {
            	details.add(row);
        	}
        }
    }
        if (phones != null) {
        	phones.close();
        }
        }
        catch(Exception e) {
        }

        // If the query or parsing throws, the rows gathered so far are still returned. The result
        // is never null, at worst an empty array.
        res = new String[details.size()];
        for (int ires=0; ires<details.size(); ires++) {
        	res[ires] = details.get(ires); 
        }
        // Sorting uses string order, so rows come out ordered by display name.
        Arrays.sort(res);
        return res;
        
	}

    /**
     * Deletes the raw contacts of a contact.
     */
    public static void deleteContact(Activity activityContext, int contactId)
	{
		ArrayList <ContentProviderOperation > operationList = new ArrayList<ContentProviderOperation>();
 		
		// Deletes every raw contact linked to this contact id; an exception is printed and
		// swallowed.
		ContentProviderOperation op = 
    			ContentProviderOperation.newDelete(RawContacts.CONTENT_URI)
    			.withSelection(
    		RawContacts.CONTACT_ID + "=?", 
					new String[] {"" + contactId}) 
					.build();
		operationList.add(op);
		
		try {
			activityContext.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operationList);
		} catch (Exception e) {
			// failed
			e.printStackTrace();
		}
	}

    /**
     * Looks up the contact id of a raw contact, or -1.
     */
   	private static int getContactIdForRawContact(Activity activityContext, int rawContactId) {

   		// Reads every data row in the provider with all columns and searches them in Java, so the
   		// cost grows with the size of the whole phonebook.
   		Cursor cur = activityContext.getContentResolver().query(
   				ContactsContract.Data.CONTENT_URI,
   				null, 
   				null, 
   				null, 
				null);

		if (cur == null)
			return -1;

		int cx_id = -1;
		// Bounded by the row count; each pass advances the cursor by one row.
		for (int icolum=0; icolum<cur.getCount(); icolum++) {
			if (cur.moveToNext()) {
				// Rows with no contact id are skipped; the first row whose raw contact id equals
				// the argument supplies the result.
				if (cur.getString(cur.getColumnIndex(ContactsContract.Data.CONTACT_ID)) != null) {
					// check raw contactId
					int raw = cur.getInt(cur
							.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID));
					if (raw == rawContactId) {
						cx_id = cur.getInt(cur.getColumnIndex(ContactsContract.Data.CONTACT_ID));
						break;
					}
				}
			}
		}

		if (cur!=null) {
			cur.close();
		}

		// -1 when no data row belongs to the raw contact.
		return cx_id;
	}

}
