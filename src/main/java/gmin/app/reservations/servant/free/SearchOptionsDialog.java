/*
 * Shows a bottom-anchored options dialog for a search, with from and to date buttons, save and
 * delete buttons, and optionally three checkboxes for search-in-title, search-in-description and
 * highlighting. Every button and checkbox reports to the caller through dispatchOptionClick, which
 * posts a Message carrying a view id to a Handler built on the supplied callback. Buttons close
 * the dialog after reporting. Checkboxes keep it open and also store their state in the
 * SharedPreferences file named after the package.
 */
package gmin.app.reservations.servant.free;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

public class SearchOptionsDialog {
    /**
     * sFromDate and sToDate become the labels of the from and to buttons;
     * bInsertTextRelatedOptions decides whether the checkbox row is shown.
     */
    public static void showSearchOptions (View v, String sCriteria, Handler.Callback callback, String sFromDate, String sToDate, boolean bInsertTextRelatedOptions) {

        final Dialog dialog = new Dialog(v.getContext());
        dialog.setContentView(R.layout.search_options_dialog);
        dialog.setTitle(v.getContext().getResources().getText(R.string.app_options_label_text));

        UiHelper.applyTitleStyle(dialog);
        dialog.setCancelable(true);

        // Do not show title
        try {
            // The platform title view may be absent, so any failure to find or hide it is ignored.
            TextView tv = ((TextView) dialog.findViewById(android.R.id.title));
            tv.setVisibility(View.GONE);
        } catch (Exception e) {}

        Window dlgWindow = dialog.getWindow();
        WindowManager.LayoutParams windowParams = dlgWindow.getAttributes();
        // The dialog sits at the bottom of the screen. Dimming, not-focusable, not-touch-modal,
        // keep-screen-on and layout-beyond-screen flags are cleared, and setAttributes applies the
        // changed copy.
        windowParams.gravity = Gravity.BOTTOM;
        windowParams.flags &= ~(WindowManager.LayoutParams.FLAG_DIM_BEHIND | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_TOUCHABLE_WHEN_WAKING |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

        dlgWindow.setAttributes(windowParams);
        // The dialog is shown before its buttons are wired. The views already exist from
        // setContentView, so the lookups below still find them.
        dialog.show();

        Button btn;
        // All four buttons go through the same dispatch; the callback tells them apart by the view
        // id in arg1.
        btn = (Button) dialog.findViewById(R.id.srch_opt_from);
        btn.setText(sFromDate);
        btn.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SearchOptionsDialog.dispatchOptionClick(v, dialog, callback);
            }
        });
        btn = (Button) dialog.findViewById(R.id.srch_opt_to);
        btn.setText(sToDate);
        btn.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SearchOptionsDialog.dispatchOptionClick(v, dialog, callback);
            }
        });
        btn = (Button) dialog.findViewById(R.id.srch_opt_save);
        btn.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SearchOptionsDialog.dispatchOptionClick(v, dialog, callback);
            }
        });
        btn = (Button) dialog.findViewById(R.id.srch_opt_del);
        btn.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SearchOptionsDialog.dispatchOptionClick(v, dialog, callback);
            }
        });

        if (bInsertTextRelatedOptions == false)
            dialog.findViewById(R.id.textsearch_cboxes_ll).setVisibility(View.GONE);
        else {
            dialog.findViewById(R.id.textsearch_cboxes_ll).setVisibility(View.VISIBLE);

            // Initial checkbox states are read from the package-named preferences file, defaulting
            // to true when a key was never stored.
            SharedPreferences sharedPref = v.getContext().getSharedPreferences(
                    v.getContext().getPackageName(), v.getContext().MODE_PRIVATE);
            ((CheckBox) dialog.findViewById(R.id.opt_title_cb)).setChecked(sharedPref.getBoolean(v.getContext().getString(R.string.appShPref_searchInTitle), true));
            ((CheckBox) dialog.findViewById(R.id.opt_descr_cb)).setChecked(sharedPref.getBoolean(v.getContext().getString(R.string.appShPref_searchInDescr), true));
            ((CheckBox) dialog.findViewById(R.id.opt_highlight_cb)).setChecked(sharedPref.getBoolean(v.getContext().getString(R.string.appShPref_highlightText), true));

            ((CheckBox) dialog.findViewById(R.id.opt_title_cb)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                // Each change is committed synchronously before the callback is notified, so a
                // handler that reads the preference sees the new value.
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    SharedPreferences sharedPref = v.getContext().getSharedPreferences(
                            v.getContext().getPackageName(), v.getContext().MODE_PRIVATE);
                    SharedPreferences.Editor mEditor = sharedPref.edit();
                    mEditor.putBoolean(v.getContext().getString(R.string.appShPref_searchInTitle), b);
                    mEditor.commit();

                    SearchOptionsDialog.dispatchOptionClick(dialog.findViewById(R.id.opt_title_cb), dialog, callback);
                }
            });
            ((CheckBox) dialog.findViewById(R.id.opt_descr_cb)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    SharedPreferences sharedPref = v.getContext().getSharedPreferences(
                            v.getContext().getPackageName(), v.getContext().MODE_PRIVATE);
                    SharedPreferences.Editor mEditor = sharedPref.edit();
                    mEditor.putBoolean(v.getContext().getString(R.string.appShPref_searchInDescr), b);
                    mEditor.commit();

                    SearchOptionsDialog.dispatchOptionClick(dialog.findViewById(R.id.opt_title_cb), dialog, callback);
                }
            });
            ((CheckBox) dialog.findViewById(R.id.opt_highlight_cb)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    SharedPreferences sharedPref = v.getContext().getSharedPreferences(
                            v.getContext().getPackageName(), v.getContext().MODE_PRIVATE);
                    SharedPreferences.Editor mEditor = sharedPref.edit();
                    mEditor.putBoolean(v.getContext().getString(R.string.appShPref_highlightText), b);
                    mEditor.commit();

                    SearchOptionsDialog.dispatchOptionClick(dialog.findViewById(R.id.opt_title_cb), dialog, callback);
                }
            });
        }

    }
    /**
     * Posts a Message whose arg1 is the view id. The Handler binds to the calling thread's Looper,
     * so this must run on a thread that has one, such as the UI thread. The callback then runs
     * later on that thread, not before this returns. The dialog is dismissed unless the view is
     * one of the three checkboxes. Always returns true.
     */
    static public boolean dispatchOptionClick(View v, Dialog dialog, Handler.Callback callback) {
        Handler optMenuItemHandler = new Handler(callback);

        Message m = new Message();
        m.arg1 = v.getId();
        optMenuItemHandler.sendMessage(m);
        if (v.getId() == R.id.opt_highlight_cb ||
                v.getId() == R.id.opt_title_cb ||
                v.getId() == R.id.opt_descr_cb)
            ;
        else
            dialog.dismiss();
        return true;
    }
}
