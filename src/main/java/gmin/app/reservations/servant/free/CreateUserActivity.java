/*
 * Provides a form for creating, editing and deleting one customer row in the user table,
 * optionally linked to a phone contact. onCreate reads the "user_db_id" and "servant_id" extras:
 * -1 means a new record, prefilled from intent extras and the default group, while any other id is
 * loaded by loadUser into whichever fields are still blank. The location travels through shared
 * preferences: onCreate resets it to -1, loadUser writes the stored coordinates, and onResume
 * reads them back and picks the map icon. handleButton saves, returns or deletes, and saveCallback
 * finishes a delete confirmed in a dialog. Each exit hands "user_db_id" back to the caller through
 * setResult.
 */
package gmin.app.reservations.servant.free;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdView;

import gmin.app.lib.modcsappcommon.StyledDialog;
import gmin.app.lib.modcsappcommon.LinkDialog;
import gmin.app.reservations.tiles.free.map.MapItemLocationAct;

import java.util.Date;
import java.util.List;

public class CreateUserActivity extends Activity {

    /**
     * Request code for the map picker, matched in onActivityResult to read "lat" and "lng".
     */
    private final int mapRequestCode = 43615;
    /**
     * Both hostActivity and ownerActivity hold this activity, so anonymous callbacks can use it as
     * their context.
     */
    Activity hostActivity = this;
    ReservationDb dbHelper;
    SettingsStore cfgReader;
    /**
     * Config snapshot loaded once in onCreate; the contact dialog, save and delete read its useGsm
     * entry, so it must be loaded before any button is used.
     */
    private ContentValues defaultValues = null;
    private String tableName;
    private EditText firstNameField=null;
    private EditText nameField=null;
    private EditText telField=null;
    private EditText emailField=null;
    private EditText noteField=null;
    /**
     * Equals noId (-1) while the record is unsaved; after an insert it holds the new row id, so a
     * later OK press updates instead of inserting again.
     */
    private long userId=-1;
    private String prefillName="";
    private String prefillTel="";
    /**
     * Servant id shown on the group button; -1 until it is chosen, loaded from the row or set to
     * the default servant.
     */
    private long groupId=-1;
    /**
     * Id of the linked phone contact, saved in the row; only a value above 0 counts as linked.
     */
    private int phonebookId = -1;
    /**
     * Sentinel for "no record", reset to -1 in onCreate and compared with userId and phonebookId
     * throughout.
     */
    private static long noId = -1;
    private long servantId=-1;
    private Activity ownerActivity=this;
    private AdView adView;
    /**
     * A location is treated as absent only when latitude and longitude are both -1.
     */
    private double latitude=-1;
    private double longitude=-1;

    /**
     * Receives the choice from the phone-number options dialog, with the clicked button id in
     * msg.arg1.
     */
    Handler.Callback calllogCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // sprawdz, czy jest objekt CallLogService
            if (msg.arg1==R.id.from_calllog_btn) {
                // When the call log service cannot be resolved, the install prompt is shown
                // instead of launching an activity that may not exist.
                if (! isCallLogServiceAvailable(hostActivity)) {
                    promptCallLogInstall(hostActivity);
                    return false;
                }
                // Explicit intent to the call log library's list activity, with package and class
                // taken from resources; "thi" passes the theme index, and the chosen number
                // returns under request code 21092.
                Intent chooser = new Intent(Intent.ACTION_MAIN);
                chooser.setClassName(getString(R.string.libcalllog_pkg)
                        , getString(R.string.libcalllog_clist_act));
                chooser.putExtra("thi", UiHelper.getThemeIndex(hostActivity));
                startActivityForResult(chooser, 21092);
            } else if (msg.arg1==R.id.enter_number_btn) {
                        // Focus and keyboard are posted with a 30 ms delay so they run after the
                        // current message is handled; exceptions are swallowed so a missing view
                        // or input manager cannot crash the form.
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    EditText amountRepeat = (EditText) findViewById(R.id.tel_no);
                                    amountRepeat.requestFocus();
                                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                                } catch (Exception ex) {
                                }
                            }
                        }, 30);
            }
            // Every branch returns false.
            return false;
        }
    };

    /**
     * Shows a link dialog titled "!" with the library-required message and a download address.
     */
    public static void promptCallLogInstall(Activity at) {
        // Call Log ...
        String title = "!";
        String msg = at.getString(R.string.text_CallLogLibRequired);
        String url = "http://www.example-vendor.example/apps/CallLogLib";
        LinkDialog.show(at, title, msg, url);
    }

    /**
     * Reads the single row whose _id matches and copies each column only into a field that is
     * empty after trimming, so a prefilled or already typed value wins over the stored one.
     */
    private void loadUser(long id) {

        String[] columns = {"_id"
                , getResources().getString(R.string.tc_user_group_id)
                , getResources().getString(R.string.tc_user_phonebook_id)
                , getResources().getString(R.string.tc_user_name)
                , getResources().getString(R.string.tc_user_surname)
                , getResources().getString(R.string.tc_user_tel_no)
                , getResources().getString(R.string.tc_user_email)
                , getResources().getString(R.string.tc_user_address)
                , getResources().getString(R.string.tc_user_loc_lat)
                , getResources().getString(R.string.tc_user_loc_lng)
                , getResources().getString(R.string.tc_user_note)
        };
        // The id is bound as a query argument instead of being concatenated into the SQL.
        String whereClause = "_id = ?";
        String[]whereArgs = new String[] {""+ id};
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.query(tableName, columns, whereClause, whereArgs, null, null, null, null);
        // If no row matches, the form is left untouched and only the cursor is closed.
        if (cursor != null && cursor.moveToFirst()) {
            // last name
            if (firstNameField.getText().toString().trim().length() == 0) {
                firstNameField.setText(cursor.getString(cursor.getColumnIndex(getResources().getString(R.string.tc_user_surname))));
            }
            // name
            if (nameField.getText().toString().trim().length() == 0) {
                nameField.setText(cursor.getString(cursor.getColumnIndex(getResources().getString(R.string.tc_user_name))));
            }
            // tel
            if (telField.getText().toString().trim().length() == 0) {
                telField.setText(cursor.getString(cursor.getColumnIndex(getResources().getString(R.string.tc_user_tel_no))));
            }
            // email
            if (emailField.getText().toString().trim().length() == 0) {
                emailField.setText(cursor.getString(cursor.getColumnIndex(getResources().getString(R.string.tc_user_email))));
            }
            // address
            if (((EditText)findViewById(R.id.address)).getText().toString().trim().length() == 0) {
                ((EditText)findViewById(R.id.address)).setText(cursor.getString(cursor.getColumnIndex(getResources().getString(R.string.tc_user_address))));
            }
            // note
            if (noteField.getText().toString().trim().length() == 0) {
                noteField.setText(cursor.getString(cursor.getColumnIndex(getResources().getString(R.string.tc_user_note))));
            }
            // phonebook ..
            Integer pbid = cursor.getInt(cursor.getColumnIndex(getResources().getString(R.string.tc_user_phonebook_id)));
            ((CheckBox) findViewById(R.id.chk_cp_to_phone)).setChecked(false);
            if (pbid!=null) {
                phonebookId=pbid;
                if (pbid>0) {
                    ((CheckBox) findViewById(R.id.chk_cp_to_phone)).setChecked(true);
                }
            }

            // group
            if (groupId == -1) {
                groupId = cursor.getLong(cursor.getColumnIndex(getResources().getString(R.string.tc_user_group_id)));
            }
            showGroup(groupId);
            // Coordinates are loaded only when both are still -1. They are also written to shared
            // preferences because onResume, which runs after onCreate, reloads latitude and
            // longitude from there and sets the icon from them.
            if ((latitude==-1)&&(longitude==-1)) {
                latitude = cursor.getDouble(cursor.getColumnIndex(getResources().getString(R.string.tc_user_loc_lat)));
                longitude = cursor.getDouble(cursor.getColumnIndex(getResources().getString(R.string.tc_user_loc_lng)));
                SharedPreferences prefs = getApplicationContext().getSharedPreferences(getApplicationContext().getPackageName(), 0);
                SharedPreferences.Editor editor = prefs.edit();
                // Storing as Float narrows the double coordinates to float precision.
                editor.putFloat(getString(R.string.appShPref_retValCuGpsLat), new Float(latitude));
                editor.putFloat(getString(R.string.appShPref_retValCuGpsLng), new Float(longitude));
                editor.commit();
                ((ImageView) findViewById(R.id.location_iv)).setImageResource(
                        UiHelper.getResourceIdFromAttr(hostActivity, R.attr.formBtnMapLocOFFico));
            } else {
                ((ImageView) findViewById(R.id.location_iv)).setImageResource(
                        UiHelper.getResourceIdFromAttr(hostActivity, R.attr.formBtnMapLocONico));
            }
        }
        // The cursor is closed whether or not a row was found.
        if (cursor != null) {
            cursor.close();
        }

    }

    // call log
    public static boolean isCallLogServiceAvailable(Context ctx) {
        // Builds an explicit service intent from resource names and reports true when
        // PackageManager resolves at least one matching service.
        Intent callLogService = new Intent();
        callLogService.setClassName(ctx.getString(R.string.libcalllog_pkg)
                , ctx.getString(R.string.libcalllog_clist_srvc));
        PackageManager packageManager = ctx.getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentServices(callLogService, 0);
        int size = list.size();
        if (size > 0) {
            return true;
        }
        return false;
    }

    /**
     * Handles buttons of the contact dialog. Call and SMS load the saved user by userId, fill the
     * message template, then send or dial; WhatsApp builds a display name and opens its own
     * dialog. Each break leads to the dismiss at the end.
     */
    private void onDialogAction(Dialog dialog, View v) {
        switch (v.getId()) {
            case R.id.call_btn:
            case R.id.sms_btn:
                // With no saved row, for example on a new unsaved form, nothing is sent and the
                // dialog just closes.
                ContentValues rec = UserRepository.loadUser(userId, hostActivity, dbHelper);
                if (rec==null) {
                    break;
                }
                String tel = rec.getAsString(getApplicationContext().getResources()
                        .getString(R.string.tc_user_tel_no)).trim();

                // sms template..
                String msg = cfgReader.readConfigValue(hostActivity.getString(R.string.appCfg_msgSimpleTemplate));
                msg = msg.replace(hostActivity.getString(R.string.smsPattern_fname)
                            , UserRepository.getDisplayName(hostActivity, dbHelper, userId, 0));
                msg = msg.replace(hostActivity.getString(R.string.smsPattern_name)
                            , UserRepository.getDisplayName(hostActivity, dbHelper, userId, 1));
                msg = msg.replace(hostActivity.getString(R.string.smsPattern_signature)
                            , cfgReader.readConfigValue(hostActivity.getString(R.string.app_cfg_param_sms_sign)));

                if (v.getId() == R.id.email_btn) {
                    final String recipient = rec.getAsString(hostActivity.getString(R.string.tc_user_email))
                            .trim();
                    if (recipient.length()<4) {
                        break;
                    }
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.putExtra(Intent.EXTRA_EMAIL, new String[]{recipient});
                    intent.putExtra(Intent.EXTRA_SUBJECT, " ... ?");
                    intent.putExtra(Intent.EXTRA_TEXT, msg);
                    intent.setType("message/rfc822");
                    startActivity(Intent.createChooser(intent, getResources().getString(R.string.text_email)));
                } else if (v.getId() == R.id.sms_btn) {
                    // A number shorter than 4 characters after trimming, such as "12", is skipped
                    // without sending.
                    if (tel.length()<4) {
                        break;
                    }
                    PhoneCallReceiver.sendSms(this, tel, msg, false);
                } else {
                    if (tel.length()<4) {
                        break;
                    }
                    PhoneCallReceiver.dial(this, tel);
                }

                break;
            // Both the WhatsApp button and its surrounding row lead here.
            case R.id.whatsapp_btn:
            case R.id.whatsapp_ll:
                ContentValues user = UserRepository.loadUser(userId, hostActivity, dbHelper);
                if (user==null) {
                    break;
                }
                String phone = user.getAsString(getApplicationContext().getResources()
                        .getString(R.string.tc_user_tel_no)).trim();
                // The full name is surname, a space, then name, for example "Smith" and "Ann" give
                // "Smith Ann". When the surname is null or empty, it stays empty even if a name
                // exists.
                String fullName = user.getAsString(getString(R.string.tc_user_surname)) == null ? "" : user.getAsString(getString(R.string.tc_user_surname));
                if (!fullName.isEmpty()) {
                    fullName += " " + user.getAsString(getString(R.string.tc_user_name));
                }
                WhatsAppHelper.showWhatsAppDialog(hostActivity, phone, fullName);
                break;
            default:
                break;
        }
        // Runs after every case, including default, so the cancel button also closes the dialog.
        dialog.dismiss();
    }

    private void showGroup(long id) {
        // A separate ReservationDb is opened here rather than the field. If the servant is not found,
        // the button and groupId stay unchanged.
        ReservationDb dbHelper = new ReservationDb(ownerActivity);
        ContentValues r = ServantDb.loadServant(id, ownerActivity, dbHelper);
        if (r==null) {
            return;
        }
        ((Button)ownerActivity.findViewById(R.id.customer_group_sel_btn))
                .setBackgroundResource(ServantDb.getServantIconRes(ownerActivity
                        , r.getAsInteger(ownerActivity.getString(R.string.tc_servant_const_id))));
        ((Button)ownerActivity.findViewById(R.id.customer_group_sel_btn)).setTextColor(Color.WHITE);
        ((Button)ownerActivity.findViewById(R.id.customer_group_sel_btn))
                .setText(r.getAsString(ownerActivity.getString(R.string.tc_servant_surname))
                        + r.getAsString(ownerActivity.getString(R.string.tc_servant_name)));
        // groupId changes only after the servant row was found. The button text joins surname and
        // name with no separator.
        groupId = id;
    }

    Handler.Callback groupCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // The cast unboxes msg.obj, which must be a Long; any other type throws
            // ClassCastException and null throws NullPointerException.
            long id = (long)msg.obj;
            showGroup(id);
            return true;
        }
    };

    /**
     * Builds the contact options dialog. Rows are hidden first by config and device capability,
     * then by the contact mask stored for the user; the dialog appears only if at least one of
     * SMS, call or WhatsApp remains visible.
     */
    public void showContactDialog(View btn, String title){
        final StyledDialog dialog = new StyledDialog(this, R.style.custom_dialog_style);
        dialog.setContentView(R.layout.cu_list_item_dialog);
        dialog.setTitle(title);
        DateTimeFormats.applyTitleStyle(dialog);
        dialog.setCancelable(true);
        // hide buttons not used on this screen
        dialog.findViewById(R.id.edit_btn_ll).setVisibility(View.GONE);
        dialog.findViewById(R.id.search_btn_ll).setVisibility(View.GONE);
        dialog.findViewById(R.id.email_btn_ll).setVisibility(View.GONE);
        // The live config value must be exactly "Y" after trimming for calling or SMS to be
        // offered.
        boolean useGSM = SettingsStore.getConfigValue(hostActivity
                , hostActivity.getString(R.string.app_cfg_param_useGsm)).trim().equals("Y");
        if ((!useGSM)||(!PhoneCallReceiver.isVoiceCapable(hostActivity))) {
            dialog.findViewById(R.id.call_btn_ll).setVisibility(View.GONE);
        }
        if ((!useGSM)||(!PhoneCallReceiver.isSmsCapable(hostActivity))) {
            dialog.findViewById(R.id.sms_btn_ll).setVisibility(View.GONE);
        }
        // In the mask, bit value 1 gates the phone-based options and bit value 2 gates email; for
        // example, 3 enables both and 0 enables neither.
        int mask = UserRepository.getContactMask(userId, hostActivity, dbHelper);
        if ((mask & 2)!=0) {
            Button byEmail = (Button)dialog.findViewById(R.id.email_btn);
            byEmail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onDialogAction(dialog, v);
                }
            });
        } else {
            dialog.findViewById(R.id.email_btn_ll).setVisibility(View.GONE);
        }
        // zaladuj contact detail, sprawdz, co tam jest
        if ((defaultValues.getAsString(getResources().getString(R.string.app_cfg_param_useGsm)).trim().equals("Y")
                            && ((mask & 1)!=0))) {
            Button bySms = (Button)dialog.findViewById(R.id.sms_btn);
            bySms.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onDialogAction(dialog, v);
                }
            });
            Button byPhone = (Button)dialog.findViewById(R.id.call_btn);
            byPhone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onDialogAction(dialog, v);
                }
            });
        } else {
            dialog.findViewById(R.id.sms_btn_ll).setVisibility(View.GONE);
            dialog.findViewById(R.id.call_btn_ll).setVisibility(View.GONE);
        }
        // opcja: whatsapp
        if ((WhatsAppHelper.isWhatsAppInstalled(hostActivity))&&
                ((mask & 1)!=0)) {
            dialog.findViewById(R.id.whatsapp_ll).setVisibility(View.VISIBLE);
            View byWhatsapp = dialog.findViewById(R.id.whatsapp_btn);
            byWhatsapp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onDialogAction(dialog, v);
                }
            });
        } else {
            dialog.findViewById(R.id.whatsapp_ll).setVisibility(View.GONE);
        }
        View cancelButton = dialog.findViewById(R.id.cancel_btn);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDialogAction(dialog, v);
            }
        });
        // When no contact channel is visible, the method returns without showing the dialog, which
        // is then simply dropped.
        if ((dialog.findViewById(R.id.sms_btn_ll).getVisibility()!=View.VISIBLE)
                && (dialog.findViewById(R.id.call_btn_ll).getVisibility()!=View.VISIBLE)
                && (dialog.findViewById(R.id.whatsapp_ll).getVisibility()!=View.VISIBLE)) {
            return;
        }
        dialog.show();
    }


    /**
     * Dispatches on the button id: OK validates, saves and returns the record; cancel returns
     * without saving; delete asks for confirmation. It always returns true.
     */
    public boolean handleButton(View button) {

        Intent resConfIntent = new Intent();

        if (button.getId()==R.id.ok_btn) {
            // validate ..
            if (firstNameField.getText().toString().trim().length()<2) {
                if (nameField.getText().toString().trim().length()<2) {
                    return true;
                }
            }

            // assemble user record
            ContentValues r = new ContentValues();
            // The record holds every form column plus group and coordinates; the phonebook id is
            // added later, once any contact sync has decided it.
            r.clear();
            r.put(getResources().getString(R.string.tc_user_group_id)
                    , groupId);
            r.put(getResources().getString(R.string.tc_user_surname)
                    , firstNameField.getText().toString().trim());
            r.put(getResources().getString(R.string.tc_user_name)
                    , nameField.getText().toString().trim());
            r.put(getResources().getString(R.string.tc_user_tel_no)
                    , telField.getText().toString().trim());
            r.put(getResources().getString(R.string.tc_user_email)
                    , emailField.getText().toString().trim());
            r.put(getResources().getString(R.string.tc_user_address)
                    , ((EditText)findViewById(R.id.address)).getText().toString().trim());
            r.put(getResources().getString(R.string.tc_user_note)
                    , noteField.getText().toString().trim());
            r.put(getResources().getString(R.string.tc_user_loc_lat)
                    ,latitude);
            r.put(getResources().getString(R.string.tc_user_loc_lng)
                            ,longitude);
            // phonebook
            if (((CheckBox)findViewById(R.id.chk_cp_to_phone)).isChecked()) {
                // A phone contact is created only when the box is ticked and either the user is
                // new or an existing user has no linked contact (phonebookId equal to -1).
                if (((userId != noId) && (phonebookId == noId)) || (userId == noId)) {
                    // request contacts permission first
                    if (true == PermissionHelper.requestPermissions(this, new Handler(), 1)) {
                        return true;
                    }

                    // The id returned for the new contact is kept so it can be saved in the row.
                    phonebookId = ContactsHelper.addContact(ownerActivity
                            , firstNameField.getText().toString().trim()
                            , nameField.getText().toString().trim()
                            , telField.getText().toString().trim()
                            , emailField.getText().toString().trim()
                            ,((EditText)findViewById(R.id.address)).getText().toString().trim()
                    );
                }
            } else if (PhoneCallReceiver.isSmsCapable(hostActivity.getApplicationContext())
                    &&defaultValues.getAsString(getResources().getString(R.string.app_cfg_param_useGsm)).trim().equals("Y")
                    ) {
                if (phonebookId>0) {
                    if (true == PermissionHelper.requestPermissions(this, new Handler(), 1)) {
                        return true;
                    }
                    ContactsHelper.deleteContact(ownerActivity, phonebookId);
                    phonebookId = -1;
                }
            }

            // update / insert
            if (userId != noId) {
                String whereClause = "_id = ?";
                String[] whereArgs = new String[] {"" + userId};
                r.put(getResources().getString(R.string.tc_user_phonebook_id), phonebookId);
                // phonebook
                if (phonebookId>0) {
                    ContactsHelper.updateContact(ownerActivity, phonebookId
                            , firstNameField.getText().toString().trim()
                            , nameField.getText().toString().trim()
                            , telField.getText().toString().trim()
                            , emailField.getText().toString().trim()
                            , ((EditText)findViewById(R.id.address)).getText().toString().trim()
                            );
                }
                // update customer record
                dbHelper.getWritableDatabase().update(tableName, r, whereClause, whereArgs);
            } else {
                // insertOrThrow throws SQLException on failure instead of returning -1. The new
                // row id becomes userId, and a second update writes phonebookId, which the
                // inserted record did not contain.
                userId = dbHelper.getWritableDatabase().insertOrThrow(tableName, null, r);
                // update customer record with phonebook id
                String whereClause = "_id = ?";
                String[] whereArgs = new String[] {"" + userId};
                r.clear();
                r.put(getResources().getString(R.string.tc_user_phonebook_id), phonebookId);
                dbHelper.getWritableDatabase().update(tableName, r, whereClause, whereArgs);
            }

            // return id
            resConfIntent.putExtra("user_db_id", userId);
            resConfIntent.putExtra(getApplicationContext().getResources().getString(R.string.tc_user_surname)
                    , firstNameField.getText().toString());
            resConfIntent.putExtra(getApplicationContext().getResources().getString(R.string.tc_user_name)
                    , nameField.getText().toString());

            // set return result ..
            resConfIntent.putExtra("servant_db_id", servantId);
            setResult(Activity.RESULT_OK, resConfIntent);
            finish();
        }

        if (button.getId()==R.id.cancel_btn) {
            // A saved user returns RESULT_OK with its id and names even on cancel, so the caller
            // can still refresh its data; an unsaved one returns RESULT_CANCELED.
            if (userId != noId) {
                // return id
                resConfIntent.putExtra("user_db_id", userId);
                resConfIntent.putExtra(getApplicationContext().getResources().getString(R.string.tc_user_surname)
                        , firstNameField.getText().toString());
                resConfIntent.putExtra(getApplicationContext().getResources().getString(R.string.tc_user_name)
                        , nameField.getText().toString());
                // set ok
                setResult(Activity.RESULT_OK, resConfIntent);
            } else {
                // set cancel
                setResult(Activity.RESULT_CANCELED, resConfIntent);
            }
            resConfIntent.putExtra("servant_db_id", servantId);
            finish();
        }

        if (button.getId()==R.id.delete_btn) {
            // Deletion is offered only for a saved row. The boolean passed to the confirm dialog
            // is true when a contact is linked, and saveCallback later checks for msg.arg2 equal
            // to 1 before deleting that contact.
            if (userId != noId) {
                if (phonebookId>0) {
                    ConfirmDeleteDialog.showConfirmDialog(button, "?", saveCallback, true);
                } else {
                    ConfirmDeleteDialog.showConfirmDialog(button, "?", saveCallback, false);
                }

            }
        }

        return true;
    }

    /**
     * Completes a delete confirmed in the dialog: optionally removes the phone contact, deletes
     * the row, detaches the person from appointments, then finishes.
     */
    Handler.Callback saveCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {

            if (msg.arg1 == R.id.ok_btn) {
                if (userId != noId) {

                    String whereClause = "_id = ?";
                    String[] whereArgs = new String[]{"" + userId};
                    // scenariusz skasowania kontaktu w telefonie
                    if (PhoneCallReceiver.isSmsCapable(hostActivity.getApplicationContext())
                            && defaultValues.getAsString(getResources().getString(R.string.app_cfg_param_useGsm)).trim().equals("Y")
                            && (phonebookId>0)
                            && (msg.arg2==1)) {
                        // zapyta, czy usunac .. 
                        ContactsHelper.deleteContact(hostActivity, phonebookId);
                    }
                    // The row is deleted before appointments are cleaned, and both steps use the
                    // same userId.
                    dbHelper.getWritableDatabase().delete(tableName, whereClause, whereArgs);
                    AppointmentDao.removePersonFromAppointments(userId, ownerActivity, dbHelper);
                    // intent
                    Intent resConfIntent = new Intent();
                    // Returning noId (-1) tells the caller that the record no longer exists.
                    resConfIntent.putExtra("user_db_id", noId);
                    setResult(Activity.RESULT_OK, resConfIntent);
                    finish();
                }
            }
            return false;
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Hides the progress overlay shown by the map click on every result; exceptions are
        // ignored.
        try {
            findViewById(R.id.running_circle_progress_rl).setVisibility(View.GONE);
        }catch (Exception ex) {
        }

        // The call-log result is handled before the result-code check, so the number is filled
        // whenever a "cn" extra is present.
        if (requestCode==21092) {
            // call log
            if (null == data) {
                return;
            }
            if (! data.hasExtra("cn")) { // nothing to fill
                return;
            }
            // fill
            telField.setText(data.getStringExtra("cn"));
        }


        // Every other result, including one from the group editor, requires RESULT_OK.
        if (resultCode != RESULT_OK) {
            return;
        }
        // A form still without a group falls back to the default servant.
        if (groupId==-1) {
            groupId=ServantQueries.getDefaultServantId(getApplicationContext());
        }
        if (requestCode == (mapRequestCode)) {
            if (null != data) {
                // Both extras must be present; if either is missing, the previous coordinates
                // stay. onResume, which runs next, reloads the coordinates from shared
                // preferences.
                if ((data.hasExtra("lat")) && (data.hasExtra("lng"))) {
                    latitude = data.getDoubleExtra("lat", -1);
                    longitude = data.getDoubleExtra("lng", -1);
                }
            }
        }
        // Refreshes the group button, so changes made in the group editor show up.
        showGroup(groupId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied and the title bar removed before setContentView, as Android
        // requires for window features.
        super.onCreate(savedInstanceState);
        UiHelper.applyThemeFromPrefs(hostActivity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.create_user);
        // Ads load only when AdPolicy.isPurchaseRequired returns false; otherwise adView stays
        // null, which the lifecycle methods check for.
        if (! AdPolicy.isPurchaseRequired(hostActivity)) {
            AdConsentManager consentManager = new AdConsentManager();
            adView = (AdView) findViewById(R.id.adView);
            adView.loadAd(consentManager.buildAdRequest(hostActivity));
            findViewById(R.id.adView).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.adView).setVisibility(View.GONE);
        }
        // Resetting the fields and the stored coordinates to -1 keeps onResume from showing a
        // location left over from an earlier form; loadUser may then write the row's own
        // coordinates.
        latitude = -1;
        longitude = -1;
        SharedPreferences prefs = getApplicationContext().getSharedPreferences(getApplicationContext().getPackageName(), 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putFloat(getString(R.string.appShPref_retValCuGpsLat), (float)-1);
        editor.putFloat(getString(R.string.appShPref_retValCuGpsLng), (float)-1);
        editor.commit();
        
        // The fields must be bound before the prefill and loadUser below, which read and write
        // them.
        firstNameField = (EditText)findViewById(R.id.first_name);
        nameField = (EditText)findViewById(R.id.name);
        telField = (EditText)findViewById(R.id.tel_no);
        emailField = (EditText)findViewById(R.id.email);
        noteField = (EditText)findViewById(R.id.note);

        dbHelper = new ReservationDb(hostActivity);
        cfgReader = new SettingsStore(hostActivity);
        defaultValues = SettingsStore.readConfigValues(hostActivity);
        tableName = getApplicationContext().getResources().getString(R.string.db_tbl_user);
        // userId defaults to noId when the extra is absent, which marks the form as new.
        noId = -1;
        userId = getIntent().getLongExtra("user_db_id", noId);
        prefillTel = "";
        servantId = getIntent().getLongExtra("servant_id", noId);

        findViewById(R.id.callsms_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View button) {
                showContactDialog(button, "?");
            }
        });

        ImageButton okButton = (ImageButton)findViewById(R.id.ok_btn);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View button) {
                handleButton(button);
            }
        });

        ImageButton deleteButton = (ImageButton)findViewById(R.id.delete_btn);
        // A new record has nothing to delete, so the button is hidden and gets no listener.
        if (userId==-1) {
            deleteButton.setVisibility(View.GONE);
        } else {
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View button) {
                    handleButton(button);
                }
            });
        }

        ImageButton cancelButton = (ImageButton)findViewById(R.id.cancel_btn);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View button) {
                handleButton(button);
            }
        });

        // Sends an email at once, without saving, to the address currently typed; it needs a saved
        // user and an address of at least 2 characters after trimming.
        ImageButton emailBtn = (ImageButton)findViewById(R.id.email_now);
        emailBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View button) {
                // send email right now .. check, if fields..
                if (userId == noId) {
                    return;
                }
                if (((EditText)findViewById(R.id.email)).getText().toString().trim().length()<2) {
                    return;
                }
                String recipient = ((EditText)findViewById(R.id.email)).getText().toString().trim();
                // Same placeholder substitution as the contact dialog, with the display names read
                // from the saved row and not from the form.
                String msg = cfgReader.readConfigValue(hostActivity.getString(R.string.appCfg_msgSimpleTemplate));
                msg = msg.replace(hostActivity.getString(R.string.smsPattern_fname)
                            , UserRepository.getDisplayName(hostActivity, dbHelper, userId, 0));
                msg = msg.replace(hostActivity.getString(R.string.smsPattern_name)
                            , UserRepository.getDisplayName(hostActivity, dbHelper, userId, 1));
                msg = msg.replace(hostActivity.getString(R.string.smsPattern_signature)
                            , cfgReader.readConfigValue(hostActivity.getString(R.string.app_cfg_param_sms_sign)));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{recipient});
                intent.putExtra(Intent.EXTRA_SUBJECT, "... ?");
                intent.putExtra(Intent.EXTRA_TEXT, msg);
                intent.setType("message/rfc822");
                startActivity(Intent.createChooser(intent, getResources().getString(R.string.text_email)));
            }
        });

        Button groupBtn = (Button)findViewById(R.id.customer_group_sel_btn);
        groupBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // groupCallback receives the selected servant id and updates the button.
                GroupSelectDialog.showGroupSelectDialog(hostActivity, dbHelper, groupCallback);
            }
        });

        ImageButton groupEdit = (ImageButton)findViewById(R.id.edit_cu_group_btn);
        groupEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the group editor for the current groupId; its result refreshes the group
                // button in onActivityResult.
                Intent editGroupIntent = new Intent(getApplicationContext(), UpdateServantActivity.class);
                editGroupIntent.putExtra("servant_id", groupId);
                startActivityForResult(editGroupIntent, getApplicationContext().getResources()
                        .getInteger(R.integer.EDIT_SERVANT_ACTIVITY_ID));
            }
        });

        // For new records, the phone and name extras, keyed by column names, are copied into the
        // form and the default group is applied.
        boolean isItNew = false;
        if (userId==-1) {
            isItNew = true;
            deleteButton.setEnabled(false);
            try {
                // getStringExtra gives null when the extra is absent. The prefilled name goes into
                // the first name field only.
                prefillTel = getIntent().getStringExtra(getApplicationContext().getResources().getString(R.string.tc_user_tel_no));
                telField.setText(prefillTel);
            } catch (Exception e) {
                // do nothing -> no prefill, fill with empty/null
            }
            try {
                prefillName = getIntent().getStringExtra(getApplicationContext().getResources().getString(R.string.tc_user_name));
                firstNameField.setText(prefillName);
            } catch (Exception e) {
                // do nothing -> no prefill, fill with empty/null
            }
            // set group for new users
            if (groupId == -1) {
                groupId = ServantQueries.getDefaultServantId(getApplicationContext());
                showGroup(groupId);
            }
        }
        // resumed / modified record
        if (!isItNew) {
            loadUser(userId);
        }

        // notes ..
        // ico_search_text
        ((ImageView) findViewById(R.id.ico_search_text)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the text search screen with the trimmed note text in the "tx" extra.
                Intent startSearch = new Intent(getApplicationContext(), SearchTextAct.class);
                startSearch.putExtra("tx", ((EditText) findViewById(R.id.note)).getText().toString().trim());
                // show
                startActivity(startSearch);
            }
        });
        ((ImageView) findViewById(R.id.ico_hrsep)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((EditText)findViewById(R.id.note)).append(
                      "\n------\n"
                );
            }
        });
        ((ImageView) findViewById(R.id.ico_dt)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Appends " * <date>  <time> *  " to the note, using the device's locale date and
                // time formats.
                java.text.DateFormat dayFormat = android.text.format.DateFormat.getDateFormat(ownerActivity.getApplicationContext());
                java.text.DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(ownerActivity.getApplicationContext());
                ((EditText)findViewById(R.id.note)).append(" * "
                            + dayFormat.format(new Date())
                            + "  "
                            + timeFormat.format(new Date())
                            + " *  "
                 );
            }
        });

        // ------------  map GPS icon
        // location_iv
        ((ImageView) findViewById(R.id.location_iv)).setOnClickListener(new View.OnClickListener() {
            // Shows the progress overlay, which onActivityResult hides, then opens the map with
            // the current coordinates (-1 when unset), fixed "l4" and "ee" values, and the
            // person's name in "lt".
            @Override
            public void onClick(View v) {
                // show progress while the map opens
                ((RelativeLayout) findViewById(R.id.running_circle_progress_rl)).setVisibility(View.VISIBLE);
                Intent startMap = new Intent(getApplicationContext(), MapItemLocationAct.class);
                startMap.putExtra("l4", 1);
                startMap.putExtra("lat", latitude);
                startMap.putExtra("lng", longitude);
                startMap.putExtra("ee", 0b1111011);
                // ime
                String personName = "";
                // The name is the first-name text, a space only when that part is non-empty, then
                // the name text; for example, "" and "Ann" give "Ann".
                if (((EditText)findViewById(R.id.first_name)).getText().toString() != null) {
                    personName = ((EditText)findViewById(R.id.first_name)).getText().toString();
                }
                if (((EditText)findViewById(R.id.name)).getText().toString() != null) {
                    if (! personName.isEmpty()) {
                        personName += " ";
                    }
                    personName += ((EditText)findViewById(R.id.name)).getText().toString();
                }
                startMap.putExtra("lt", personName);
                // start Intent
                startActivityForResult(startMap, mapRequestCode);
            }
        });

        // Gaining focus on an empty phone field opens a three-button options dialog (call log,
        // type number, cancel) handled by calllogCallback; losing focus or a non-empty field does
        // nothing.
        telField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // change focus
                if (! hasFocus) {
                    return;
                }
                if (((EditText)v).getText().toString() != null) {
                    if (! ((EditText)v).getText().toString().isEmpty()) {
                        return;
                    }
                }
                int optBtnsIds[] = {R.id.from_calllog_btn , R.id.enter_number_btn, R.id.dialog_cancel_btn};
                DialogUtils.showOptionsDialog(hostActivity, calllogCallback
                    , R.layout.phone_number_dlg, optBtnsIds
                    , getString(R.string.text_tel_no)
                    , Gravity.CENTER);

            }
        });
    }

    @Override
    protected void onDestroy() {
        if (adView!=null) {
            adView.destroy();
        }
        if (dbHelper!=null) {
            dbHelper.close();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Pauses the ad view, if any, before the activity pauses.
        if (adView!=null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Forwards the permission outcome to PermissionHelper.
        PermissionHelper.onPermissionsResult(this, new Handler(), requestCode, permissions, grantResults);
    }

    /**
     * Reloads the coordinates from shared preferences, widening float to double, and shows the OFF
     * map icon only when both are -1, else the ON icon.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (adView!=null) {
            adView.resume();
        }
        SharedPreferences prefs = getApplicationContext().getSharedPreferences(getApplicationContext().getPackageName(), 0);
        latitude = prefs.getFloat(getString(R.string.appShPref_retValCuGpsLat), (float)-1);
        longitude = prefs.getFloat(getString(R.string.appShPref_retValCuGpsLng), (float)-1);
        if ((latitude==-1)&&(longitude==-1)) {
            ((ImageView) findViewById(R.id.location_iv)).setImageResource(
                    UiHelper.getResourceIdFromAttr(hostActivity, R.attr.formBtnMapLocOFFico));
        } else {
            ((ImageView) findViewById(R.id.location_iv)).setImageResource(
                    UiHelper.getResourceIdFromAttr(hostActivity, R.attr.formBtnMapLocONico));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The same new-customer title is set whether the record is new or existing.
        setTitle(getApplicationContext().getResources().getString(R.string.text_act_title_new_customer));
    }
}
