/*
 * Shows storage information and the size of the map tile folder, and lets the user erase it
 * through ClearMapCacheService. onCreate resolves the tiles folder, wires the erase and OK buttons
 * and registers a local broadcast receiver. onStart refills the storage table, shows a progress
 * bar and sends the service action AGS with the folder path. Broadcasts on the package name plus
 * ".dc" drive the size label and the erase button's percentage text. onDestroy unregisters the
 * receiver and sends the action AST.
 */
package gmin.app.reservations.servant.free;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.util.Map;

import gmin.app.lib.modcsappcommon.saf.SafFsUtils;

public class DiskSpaceInfoAct extends Activity {
  Activity activity = this;
  /**
   * Created in onCreate on the UI thread; the receiver posts all of its view updates through this
   * handler.
   */
  Handler handler = null;
  String tilesDir = "";
  /**
   * Total taken from a "ci" broadcast and used as the divisor for the erase percentage. Zero means
   * no total has arrived yet.
   */
  long bufferSize = 0L;


  /**
   * Rebuilds the table, one row per map entry, with the key on the left and the value on the
   * right, in the map's iteration order.
   */
  private void fillMemoryTable() {
    TableRow tableRow;
    TextView l1, l2;

    TableLayout freeMemTl = (TableLayout) findViewById(R.id.freememTbl_tl);
    freeMemTl.removeAllViews();
    Map<String, String> info = StorageUtils.getStorageInfo(this.activity);
    for (Map.Entry<String, String> singleInfo : info.entrySet()) {

      tableRow = new TableRow(activity);
      l1 = new TextView(activity);
      l1.setTextAppearance(activity, R.style.dataForm_labelStyle);
      l1.setTextColor(UiHelper.getColorFromAttr(activity, R.attr.textWhiteColor));
      l1.setText(singleInfo.getKey());
      tableRow.addView(l1);

      l2 = new TextView(activity);
      l2.setTextAppearance(activity, R.style.dataForm_labelStyle);
      l2.setTextColor(UiHelper.getColorFromAttr(activity, R.attr.textWhiteColor));
      l2.setText(singleInfo.getValue());
      tableRow.addView(l2);
      ((TableLayout) findViewById(R.id.freememTbl_tl)).addView(tableRow);
    }
    ((TableLayout) findViewById(R.id.freememTbl_tl)).invalidate();
  }


  /**
   * Handles four extras on one action: "ds" carries a size string and ends the busy state, "ci"
   * stores a total, "dc" reports a counter shown as a percentage, and "df" resets the label to "0
   * B". "ds" is checked on its own, so it can arrive together with one of the others.
   */
  private BroadcastReceiver resultReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, final Intent intent) {
      if (!intent.getAction().equals(getApplicationContext().getPackageName() + ".dc"))
        return;
      if (intent.hasExtra("ds")) {
        final String size = intent.getStringExtra("ds");
        handler.post(new Runnable() {
          @Override
          public void run() {
            ((Button) findViewById(R.id.eraseBuffer_btn)).setEnabled(true);
            ((Button) findViewById(R.id.eraseBuffer_btn)).setTextColor(0xFFFFCC66);
            ((Button) findViewById(R.id.eraseBuffer_btn)).setText(activity.getString(R.string.text_Erase));
            ((Button) findViewById(R.id.eraseBuffer_btn)).invalidate();
            ((ProgressBar) findViewById(R.id.calcMemSizeProgress_pb)).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.tempBufferSize_tv)).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.tempBufferSize_tv)).setText(size);
            ((TextView) findViewById(R.id.tempBufferSize_tv)).invalidate();
          }
        });

      }
      if (intent.hasExtra("ci")) {
        bufferSize = intent.getLongExtra("ci", 0);
        handler.post(new Runnable() {
          @Override
          public void run() {
            ((Button) findViewById(R.id.eraseBuffer_btn)).setText("0 %");
          }
        });

      } else if (intent.hasExtra("dc")) {
        // Without a total the percentage would divide by zero, so counters that arrive before any
        // "ci" are dropped.
        if (bufferSize == 0)
          return;
        handler.post(new Runnable() {
          @Override
          public void run() {
            long decCounter = intent.getLongExtra("dc", -1);
            // A zero counter is replaced by one hundredth of the total. With a total of 500,
            // counter 250 shows 50 % and counter 0 becomes 5, which shows 1 %.
            if (decCounter == 0)
              decCounter = bufferSize / 100;
            ((Button) findViewById(R.id.eraseBuffer_btn)).setText(decCounter * 100 / bufferSize + " %");
          }
        });
        return;
      } else if (intent.hasExtra("df")) {
        handler.post(new Runnable() {
          @Override
          public void run() {
            ((Button) findViewById(R.id.eraseBuffer_btn)).setEnabled(true);
            ((Button) findViewById(R.id.eraseBuffer_btn)).setTextColor(0xFFFFCC66);
            ((Button) findViewById(R.id.eraseBuffer_btn)).setText(activity.getString(R.string.text_Erase));
            ((ProgressBar) findViewById(R.id.calcMemSizeProgress_pb)).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.tempBufferSize_tv)).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.tempBufferSize_tv)).setText("0 B");
            ((TextView) findViewById(R.id.tempBufferSize_tv)).invalidate();
          }
        });

      }

    }
  };


  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
  }


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    UiHelper.applyDialogThemeFromPrefs(activity);

    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.disk_space_act);
    handler = new Handler();
    tilesDir = StorageUtils.getOsmdroidPath(activity);
    // Without a tiles path the method stops here, before the label, the buttons and the receiver
    // are set up.
    if(tilesDir==null || tilesDir.isEmpty())
      return;
    // Points the path at the tiles subfolder, so "/a/b" becomes "/a/b/tiles". A path already
    // ending in that folder is left as it is.
    if(!tilesDir.endsWith(File.separator+"tiles"))
      tilesDir += File.separator+"tiles";

    // The label shows the storage root's label in parentheses, then the path on a second line.
    SafFsUtils sfu = new SafFsUtils();
    SafFsUtils.StoragePath sp = sfu.getStorageRoots(activity,tilesDir);
    ((TextView)findViewById(R.id.tilesDirPath_lbl)).setText("( "+sp.getLabel() + " )\n"+sp.getPath());

    activity.findViewById(R.id.eraseBuffer_btn).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        ((Button) findViewById(R.id.eraseBuffer_btn)).setEnabled(false);
        ((Button) findViewById(R.id.eraseBuffer_btn)).setTextColor(0xFFC0C0C0);
        ((TextView) findViewById(R.id.tempBufferSize_tv)).setVisibility(View.GONE);
        ((ProgressBar) findViewById(R.id.calcMemSizeProgress_pb)).setVisibility(View.VISIBLE);
        // The button stays disabled and the progress bar visible until a "ds" or "df" broadcast
        // restores them. The request uses action AER and passes the tiles folder as FD.
        Intent cmip = new Intent(activity, ClearMapCacheService.class);
        cmip.setAction("AER");
        cmip.putExtra("FD", new String(tilesDir));
        activity.startService(cmip);
      }
    });
    activity.findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });

    // Registered only when a tiles path exists. LocalBroadcastManager delivers only intents sent
    // within this app.
    LocalBroadcastManager.getInstance(this).registerReceiver(resultReceiver, new IntentFilter(getApplicationContext().getPackageName() + ".dc"));
  }


  @Override
  protected void onDestroy() {
    // The receiver is removed first; then the service gets action AST, with no folder extra.
    if (resultReceiver != null)
      LocalBroadcastManager.getInstance(this).unregisterReceiver(resultReceiver);

    Intent cmip = new Intent(activity, ClearMapCacheService.class);
    cmip.setAction("AST");
    activity.startService(cmip);

    super.onDestroy();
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
  protected void onStart() {
    super.onStart();

    // Runs on every start: the storage table is refilled, and the size label stays hidden behind
    // the progress bar until a broadcast shows it.
    fillMemoryTable();
    ((TextView) findViewById(R.id.tempBufferSize_tv)).setText("0 B");
    ((TextView) findViewById(R.id.tempBufferSize_tv)).setVisibility(View.GONE);
    ((ProgressBar) findViewById(R.id.calcMemSizeProgress_pb)).setVisibility(View.VISIBLE);
    // Sends action AGS with the tiles folder as FD. The service's replies reach the view through
    // resultReceiver.
    Intent cmip = new Intent(activity, ClearMapCacheService.class);
    cmip.setAction("AGS");
    cmip.putExtra("FD", new String(tilesDir));
    activity.startService(cmip);

  }

}
