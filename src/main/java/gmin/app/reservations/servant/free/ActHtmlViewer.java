/*
 * Shows a local HTML file whose path comes in the "fp" extra, and offers to share it or print it.
 * The page is loaded into the layout's WebView 250 ms after each onStart. Printing builds a
 * separate offscreen WebView, loads the same file, and hands it to PrintManager once the page has
 * finished loading. The static pageReady flag is set in onCreate and cleared when the shown page
 * finishes loading or the activity is destroyed.
 */
package gmin.app.reservations.servant.free;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;

public class ActHtmlViewer extends Activity {

    public static String htmlMimeType = "text/html";
    public static String charset = "UTF-8";

    /**
     * Static, so it is shared by every instance of the viewer.
     */
    private static boolean pageReady = false;

    /** Keeps the offscreen print WebView reachable while its page loads. */
    private WebView printWebView;

    public static synchronized void markPageReady(){

        pageReady = true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){

        super.onCreate(savedInstanceState);

        UiHelper.applyThemeFromPrefs(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.html_viewer_act);

        // Without "fp" the buttons get no listeners, and the delayed loader in onStart also
        // returns early, so the screen stays empty.
        if( !getIntent().hasExtra("fp") ) return;

        markPageReady();

        View cancelBtn = findViewById(R.id.cancel_btn);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Result code 0 equals Activity.RESULT_CANCELED.
                setResult(0);
                finish();
            }
        });

        View shareBtn = findViewById(R.id.share_btn);
        shareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent sendFileIntent = new Intent(Intent.ACTION_SEND);
                final File file = new File(getIntent().getStringExtra("fp"));
                // The authority is packageName + ".provider". A FileProvider with that authority
                // whose paths cover the file must be declared, or getUriForFile throws
                // IllegalArgumentException.
                Uri fileUri = FileProvider.getUriForFile(getApplicationContext(),
                        getApplicationContext().getPackageName() + ".provider", file);
                sendFileIntent.setDataAndType(fileUri, "text/html");
                sendFileIntent.putExtra(Intent.EXTRA_STREAM, fileUri);

                // The read grant lets the app chosen in the chooser open the content URI.
                sendFileIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(Intent.createChooser(sendFileIntent, getResources().getText(R.string.text_Send)));
            }
        });

        View prtBtn = findViewById(R.id.prt_btn);
        prtBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final File printFile = new File(getIntent().getStringExtra("fp"));
                // A missing or unreadable file closes the viewer instead of printing.
                if (!printFile.exists() || !printFile.canRead()) {
                    finish();
                    return;
                }

                final WebView webView = new WebView(getApplicationContext());
                printWebView = webView;

                webView.getSettings().setJavaScriptEnabled(true);
                webView.getSettings().setSaveFormData(true);
                webView.getSettings().setLoadWithOverviewMode(true);
                webView.getSettings().setUseWideViewPort(true);

                // Printing waits for onPageFinished so the print adapter is made from the loaded
                // page. Each click builds a new WebView and submits one print job.
                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView wView, String url) {

                        // Returning false keeps link navigation inside the WebView instead of
                        // handing it to another app.
                        return false;
                    }

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        printPage(view, printFile.getName());
                    }
                });

                webView.loadUrl("file:///" + printFile.getPath());
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        pageReady = false;
        super.onDestroy();
    }

    @Override
    protected void onStart() {

        super.onStart();

        Handler handler = new Handler();
        // Runs 250 ms after every onStart, so coming back to the viewer reloads the page.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {

                // A missing extra returns quietly, while a missing or unreadable file finishes the
                // activity.
                if (getIntent().getStringExtra("fp") == null) return;
                final File file = new File(getIntent().getStringExtra("fp"));
                if (!file.exists() || !file.canRead()) {
                    finish();
                    return;
                }

                TextView tv = (TextView) findViewById(R.id.hdr_label);
                tv.setText(file.getAbsolutePath());

                WebView webView = (WebView) findViewById(R.id.web_view);

                webView.getSettings().setBuiltInZoomControls(true);
                webView.getSettings().setDisplayZoomControls(false);

                webView.getSettings().setJavaScriptEnabled(true);
                webView.getSettings().setSaveFormData(true);
                webView.getSettings().setBuiltInZoomControls(true);
                webView.getSettings().setSupportZoom(true);
                webView.getSettings().setLoadWithOverviewMode(true);
                webView.getSettings().setUseWideViewPort(true);

                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView wView, String url) {

                        return false;
                    }

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        pageReady = false;
                    }
                });

                // Load exceptions are ignored and the viewer stays open.
                try {
                    webView.loadUrl("file:///" + file.getPath());
                } catch (Exception e) {
                }
            }
        }, 250);
    }

    /**
     * Below KitKat there is no printing framework, so it shows a message with the OS release.
     * Otherwise it submits one job named app_name + "/" + file name with default print attributes.
     */
    private void printPage(WebView webView, String pageName){
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            UiHelper.showTemporaryMessage(this, getString(R.string.text_Os44orLaterRequired)
            + " " + Build.VERSION.RELEASE);
        } else {
            ArrayList<Object> printJobs = new ArrayList<Object>();
            PrintManager printManager = (PrintManager) this.getSystemService(Context.PRINT_SERVICE);
            PrintDocumentAdapter printDocumentAdapter = webView.createPrintDocumentAdapter();

            PrintJob printJob = printManager.print(getString(R.string.app_name) + "/" + pageName,
                    printDocumentAdapter, new PrintAttributes.Builder().build());

            printJobs.add(printJob);
        }
    }

}
