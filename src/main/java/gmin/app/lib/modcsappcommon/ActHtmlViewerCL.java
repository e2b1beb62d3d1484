package gmin.app.lib.modcsappcommon;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import gmin.app.lib.modcsappcommon.saf.SafFsUtils;

import java.io.InputStream;

/**
 * Shows the HTML document whose content Uri string arrives in extra "fp", themed by the theme
 * index in extra "thx" (0..6), and lets the user share or print it. Without "fp", onCreate returns
 * before any button is wired. Same layout as the file-path viewer (R.layout.html_viewer_act).
 */
public class ActHtmlViewerCL extends Activity {

    /**
     * Static, so it is shared by every instance. It is set in onCreate (and by a caller that is
     * about to wait for the viewer), and cleared when the visible page finishes loading and on
     * destroy.
     */
    private static boolean loaded = false;

    /** Holds the offscreen print WebView so it stays reachable while its page loads. */
    private WebView printWebView;

    public static synchronized void markLoaded() {
        loaded = true;
    }

    public static synchronized boolean isLoaded() {
        return loaded;
    }

    private static synchronized void clearLoaded() {
        loaded = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        applyTheme(getIntent().getIntExtra("thx", -1));
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.html_viewer_act);

        if (!getIntent().hasExtra("fp")) return;

        markLoaded();

        findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(0);
                finish();
            }
        });

        findViewById(R.id.share_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent sendFileIntent = new Intent(Intent.ACTION_SEND);
                sendFileIntent.setType("text/html");
                sendFileIntent.putExtra(Intent.EXTRA_STREAM, getDocumentUri());
                sendFileIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(Intent.createChooser(sendFileIntent, getResources().getText(R.string.text_Send)));
            }
        });

        findViewById(R.id.prt_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!canRead(getDocumentUri())) {
                    finish();
                    return;
                }
                // Printing uses a separate offscreen WebView and starts only from onPageFinished,
                // so the print adapter always wraps a fully loaded page.
                final WebView webView = new WebView(getApplicationContext());
                printWebView = webView;
                webView.getSettings().setAllowContentAccess(true);
                webView.getSettings().setLoadWithOverviewMode(true);
                webView.getSettings().setUseWideViewPort(true);
                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView wView, String url) {
                        return false;
                    }

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        printPage(view, getDocumentName());
                    }
                });
                webView.loadUrl(getDocumentUri().toString());
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (!getIntent().hasExtra("fp")) return;

        // Loads the page 250 ms after start and shows the document's name in the header.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Uri uri = getDocumentUri();
                if (!canRead(uri)) {
                    clearLoaded();
                    finish();
                    return;
                }

                ((TextView) findViewById(R.id.hdr_label)).setText(getDocumentName());

                WebView webView = (WebView) findViewById(R.id.web_view);
                webView.getSettings().setAllowContentAccess(true);
                webView.getSettings().setBuiltInZoomControls(true);
                webView.getSettings().setDisplayZoomControls(false);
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
                        clearLoaded();
                    }
                });

                try {
                    webView.loadUrl(uri.toString());
                } catch (Exception e) {
                }
            }
        }, 250);
    }

    @Override
    protected void onDestroy() {
        clearLoaded();
        super.onDestroy();
    }

    private Uri getDocumentUri() {
        return Uri.parse(getIntent().getStringExtra("fp"));
    }

    /** The document's display name, or the Uri string when the provider gives none. */
    private String getDocumentName() {
        String name = null;
        try {
            name = new SafFsUtils().getDisplayName(this, getDocumentUri());
        } catch (Exception e) {
        }
        return (name == null || name.isEmpty()) ? getIntent().getStringExtra("fp") : name;
    }

    private boolean canRead(Uri uri) {
        try {
            InputStream in = getContentResolver().openInputStream(uri);
            if (in == null) return false;
            in.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Theme index as stored by the app (0..6); any other value keeps the manifest's theme. */
    private void applyTheme(int index) {
        int theme;
        switch (index) {
            case 0: theme = R.style.Theme_CUSTOM_BLACK; break;
            case 1: theme = R.style.Theme_CUSTOM_DARK_BLUE; break;
            case 2: theme = R.style.Theme_CUSTOM_DARK_GREEN; break;
            case 3: theme = R.style.Theme_CUSTOM_DARK_PURPLE; break;
            case 4: theme = R.style.Theme_CUSTOM_LIGHT_BLUE; break;
            case 5: theme = R.style.Theme_CUSTOM_LIGHT_BLUE2; break;
            case 6: theme = R.style.Theme_CUSTOM_LIGHT_BLUE3; break;
            default: return;
        }
        setTheme(theme);
    }

    private void printPage(WebView webView, String pageName) {
        PrintManager printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);
        // The job is named app name + "/" + document name, for example "App/report.html".
        printManager.print(getString(R.string.app_name) + "/" + pageName,
                webView.createPrintDocumentAdapter(pageName), new PrintAttributes.Builder().build());
    }
}
