/*
 * Reads one template from the config table through SettingsStore, lets the user edit it and insert
 * placeholder strings at the cursor, and writes it back on OK. The mode from the intent indexes
 * both CONFIG_KEYS and TITLES, so the two arrays must keep the same length and order.
 */
package gmin.app.reservations.servant.free;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Edits one message template of the config table, picked by the extra "md": 0 simple
 * (appCfg_msgSimpleTemplate), 1 extended (appCfg_msgExtTemplate), 2 SMS reminder
 * (appCfg_msgRmdTemplate), 3 on reservation created, 4 on reservation cancelled
 * (appCfg_msgAutoConfirmOnRsv*Template). Buttons insert the placeholders that the message code
 * fills for that template. OK saves and returns RESULT_OK; cancel returns RESULT_CANCELED.
 */
public class EditMessageTemplatesAct extends Activity {

    private static final int[] CONFIG_KEYS = {
            R.string.appCfg_msgSimpleTemplate, R.string.appCfg_msgExtTemplate, R.string.appCfg_msgRmdTemplate,
            R.string.appCfg_msgAutoConfirmOnRsvCreatedTemplate, R.string.appCfg_msgAutoConfirmOnRsvCancelTemplate };
    private static final int[] TITLES = {
            R.string.text_tpl_simple, R.string.text_tpl_extended, R.string.text_tpl_reminder,
            R.string.text_tpl_created, R.string.text_tpl_cancelled };
    // The simple template is filled with names and signature only; the others with all six.
    private static final int[] SIMPLE_PLACEHOLDERS = {
            R.string.smsPattern_fname, R.string.smsPattern_name, R.string.smsPattern_signature };
    private static final int[] ALL_PLACEHOLDERS = {
            R.string.smsPattern_fname, R.string.smsPattern_name, R.string.smsPattern_date,
            R.string.smsPattern_duration, R.string.smsPattern_gpsLocation, R.string.smsPattern_signature };

    /**
     * Lets the inner listeners pass the activity where a Context is needed.
     */
    private Activity activity = this;
    private int mode = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UiHelper.applyThemeFromPrefs(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.edit_msg_templates_act);

        mode = getIntent().getIntExtra("md", 0);
        // An out-of-range mode finishes with RESULT_CANCELED before any array is indexed; for
        // example, md = 5 would otherwise throw on TITLES[5].
        if (mode < 0 || mode >= CONFIG_KEYS.length) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        ((TextView) findViewById(R.id.hdr_label)).setText(TITLES[mode]);

        final EditText templateEt = (EditText) findViewById(R.id.comment_et);
        // The template is loaded only on a fresh start. After recreation the EditText restores its
        // own text, and reloading it would discard unsaved edits.
        if (savedInstanceState == null) {
            String template = SettingsStore.getConfigValue(activity, getString(CONFIG_KEYS[mode]));
            templateEt.setText(template == null ? "" : template);
        }

        LinearLayout placeholders = (LinearLayout) findViewById(R.id.items_ll);
        for (int placeholderRes : (mode == 0 ? SIMPLE_PLACEHOLDERS : ALL_PLACEHOLDERS)) {
            final String placeholder = getString(placeholderRes);
            Button b = new Button(activity);
            b.setText(placeholder);
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A selection index can be -1 when there is no cursor, so it is clamped to 0.
                    // min/max orders a backward selection: a selection from 7 to 3 replaces
                    // characters 3..7. When start equals end, the placeholder is simply inserted
                    // at the cursor.
                    int start = Math.max(templateEt.getSelectionStart(), 0);
                    int end = Math.max(templateEt.getSelectionEnd(), 0);
                    templateEt.getText().replace(Math.min(start, end), Math.max(start, end), placeholder);
                }
            });
            placeholders.addView(b);
        }

        findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Saves the current text, which may be empty, under the same key it was loaded
                // from.
                SettingsStore.setConfigValue(activity, getString(CONFIG_KEYS[mode]), templateEt.getText().toString());
                setResult(RESULT_OK);
                finish();
            }
        });
        findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }
}
