/*
 * Shows how to use the web calendar: a prompt to create one, demo links, or the user's own
 * calendar links and embed code. onCreate binds the views only when the starting intent carries
 * scg or sdr, and bindCalendarLinks then picks one of three layouts. With scg true only a create
 * button is shown, which opens ActWebCal. Otherwise the sdr id picks the demos when empty, or
 * replaces the YOUR_CALENDAR_ID placeholder in the layout's link texts and embed code.
 */
package gmin.app.reservations.ts.free.webcal;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import gmin.app.reservations.servant.free.R;
import gmin.app.reservations.servant.free.UiHelper;

public class ActWebCalUsageInfo extends Activity{
    Activity activity = this;

    /**
     * calId is the sdr extra and is null when only scg was passed.
     */
    private void bindCalendarLinks(final String calId){
        findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        findViewById(R.id.features_seeUrl_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.webcal-vendor.example/webcal-info")));
            }
        });

        // scg mode returns here, so the id handling below is skipped.
        if (getIntent().getBooleanExtra("scg", false)){
            findViewById(R.id.calendar_liks).setVisibility(View.GONE);
            findViewById(R.id.features_ll).setVisibility(View.GONE);
            findViewById(R.id.features_seeUrl_btn).setVisibility(View.GONE);
            findViewById(R.id.emailCheckNote_ll).setVisibility(View.GONE);

            findViewById(R.id.create_now_btn).setVisibility(View.VISIBLE);
            findViewById(R.id.create_now_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i=new Intent(getApplicationContext(), ActWebCal.class);
                    startActivity(i);
                }
            });
            return;
        }

        // With scg false and no sdr, only the OK and info-link buttons get listeners.
        if (!getIntent().hasExtra("sdr"))
            return;

        findViewById(R.id.create_now_btn).setVisibility(View.GONE);

        // A known id hides the account setup notes.
        if (!getIntent().getStringExtra("sdr").isEmpty()){
            findViewById(R.id.accountHowTo_ll).setVisibility(View.GONE);
            findViewById(R.id.emailCheckNote_ll).setVisibility(View.GONE);
        }

        // demo calendar flavour chosen by the app's package suffix
        String demoSuffix = "";

        // Suffixes are checked in this order. For example, a package ending in .hr2.free gives hr
        // and one ending in .dds gives dds, while a name matching none leaves the suffix empty.
        if (activity.getPackageName().endsWith(".ds") || activity.getPackageName().endsWith(".ds.free") ||
           activity.getPackageName().endsWith(".pht") || activity.getPackageName().endsWith(".pht.free"))
            demoSuffix = "ds";
        else
            if (activity.getPackageName().endsWith(".hr") || activity.getPackageName().endsWith(".hr.free") ||
                activity.getPackageName().endsWith(".hr2") || activity.getPackageName().endsWith(".hr2.free") ||
                activity.getPackageName().endsWith(".hr2g") || activity.getPackageName().endsWith(".hr2g.free") ||
                activity.getPackageName().endsWith(".ts") || activity.getPackageName().endsWith(".ts.free"))
                demoSuffix = "hr";
            else
                if (activity.getPackageName().endsWith(".dds") || activity.getPackageName().endsWith(".dds.free") ||
                        activity.getPackageName().endsWith(".dds2") || activity.getPackageName().endsWith(".dds2.free"))
                    demoSuffix = "dds";

        // With no id the demo links open webCal_usage_url_base plus demo plus the suffix. For
        // suffix ds that gives demods/ and demods/index_e.html under the base.
        if (calId==null || calId.isEmpty()){
            findViewById(R.id.calendar_liks).setVisibility(View.GONE);
            findViewById(R.id.demos_ll).setVisibility(View.VISIBLE);
            ((TextView)findViewById(R.id.href_cal_demo)).setText(getString(R.string.text_Demo)+" 1");
            ((TextView)findViewById(R.id.href_cal_demo_emb)).setText(getString(R.string.text_Demo)+" 2");

            // Copied to a final local so the click listeners can capture it.
            final String dSuf = demoSuffix;
            findViewById(R.id.href_cal_demo).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.getContext().startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse(getString(R.string.webCal_usage_url_base)+"demo"+dSuf+"/")));
                }
            });
            findViewById(R.id.href_cal_demo_emb).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.getContext().startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse(getString(R.string.webCal_usage_url_base)+"demo"+dSuf+"/index_e.html")));
                }
            });

            return;
        }

        findViewById(R.id.demos_ll).setVisibility(View.GONE);

        ((TextView)findViewById(R.id.href_my_cal)).setText(((TextView)findViewById(R.id.href_my_cal)).getText().toString().replace("YOUR_CALENDAR_ID", calId));
        // Each link opens the URL shown in its own text, so the id substituted into that text is
        // part of the address.
        findViewById(R.id.href_my_cal).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(((TextView)v).getText().toString()));
                // Request code 21232 gets no handling of its own; onActivityResult only passes
                // results to the superclass.
                activity.startActivityForResult(i, 21232);
            }
        });

        ((TextView)findViewById(R.id.href_my_cal_emb)).setText(((TextView)findViewById(R.id.href_my_cal_emb)).getText().toString().replace("YOUR_CALENDAR_ID", calId));
        findViewById(R.id.href_my_cal_emb).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(((TextView)v).getText().toString()));
                activity.startActivityForResult(i, 21232);
            }
        });

        // In this branch the demo links also open their own layout text as the URL, unlike the
        // demo URLs built in the empty-id branch.
        findViewById(R.id.href_cal_demo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(((TextView)v).getText().toString()));
                activity.startActivityForResult(i, 21232);
            }
        });

        findViewById(R.id.href_cal_demo_emb).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(((TextView)v).getText().toString()));
                activity.startActivityForResult(i, 21232);
            }
        });

        ((TextView)findViewById(R.id.cal_ifr_code)).setText(((TextView)findViewById(R.id.cal_ifr_code)).getText().toString().replace("YOUR_CALENDAR_ID", calId));
        return;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        return;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UiHelper.applyThemeFromPrefs(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dlg_webcal_usage);

        if (getIntent()==null)
            return;

        // Without either extra no listener is bound and the layout keeps its default visibility.
        if (!getIntent().hasExtra("sdr") && !getIntent().hasExtra("scg"))
            return;

        bindCalendarLinks(getIntent().getStringExtra("sdr"));

    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

}
