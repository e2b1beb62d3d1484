/*
 * Drives the modal dialog shown during a sync. Mode 1 asks the user to accept the export, mode 2
 * shows a spinner while data is prepared, and mode 3 shows a horizontal progress bar during
 * transmission. Every view change is posted to the handler, so worker threads such as SyncThread
 * and its sender can call show, setMode, setTitle and setProgress directly. The OK button of mode
 * 1 moves the paired SyncThread into state 2. Every cancel path goes through dismissDialog, which
 * also cancels that thread.
 */
package gmin.app.reservations.ts.free.sync;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import gmin.app.lib.modcsappcommon.StyledDialog;
import gmin.app.reservations.servant.free.R;
import gmin.app.reservations.servant.free.UiHelper;

public class SyncDialog {
    String deviceName = Build.MODEL + "  ";
    StyledDialog dialog         = null;
    Activity activity       = null;
    SyncThread syncThread;
    /**
     * Views may only be touched on the thread that created them, so this handler must run on the
     * UI thread.
     */
    Handler handler = null;

    /**
     * show writes progressMode at once, but applyMode writes it only when the posted task runs.
     * getMode can therefore lag behind a setMode that was just issued.
     */
    int progressMode;

    public SyncDialog(Activity context_, Handler handler_, SyncThread syncThread_) {
        activity = context_;
        handler = handler_;
        syncThread = syncThread_;
    }

    //API
    public void dismissDialog() {
        // cancel calls back into dismissDialog. It sets state 0 first, so the nested cancel
        // returns early and does not recurse.
        if (syncThread != null) {
            syncThread.cancel();
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                // A dismiss that arrives before show has created the dialog does nothing.
                if (dialog == null) {
                    return;
                }

                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });
    }

    //API
    public void show(final int mode) {
        progressMode = mode;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (activity == null) {
                    return;
                }

                // The dialog is created once and reused, and each show replaces its content view
                // through applyMode with reset true.
                if (dialog == null) {
                    dialog = new StyledDialog(activity, R.style.custom_dialog_style);
                }

                applyMode(progressMode, true);

                UiHelper.applyTitleStyle(dialog);
                // Back presses and outside taps cannot close the dialog, so only the cancel button
                // or dismissDialog can.
                dialog.setCancelable(false);


                // confirmation mode: OK starts the export
                if (progressMode == 1) {
                    ImageButton okButton = dialog.findViewById(R.id.ok_btn);
                    if (okButton != null) {

                        okButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Remote state 2 marks this device as the sending side.
                                // SyncThread's state 2 step then exports and sends the backup.
                                syncThread.setRemoteState((byte) 2);
                                syncThread.setState((byte) 2);
                            }
                        });

                    }
                }

                ImageButton cancelButton = dialog.findViewById(R.id.cancel_btn);
                if (cancelButton != null) {
                    cancelButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dismissDialog();
                        }
                    });
                }

                try {
                    // Any exception from show is swallowed, so the posted task cannot throw on the
                    // handler's thread.
                    dialog.show();
                } catch (Exception e) {
                    // ignored
                }
            }
        });
    }

    //API
    public void setMode(final int mode_, final boolean reset_) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                applyMode(mode_, reset_);
            }
        });
    }

    //API
    public void setTitle(final String title_) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (dialog == null)
                    return;

                if (dialog.isShowing()) {
                    dialog.setTitle(title_);
                }
            }
        });
    }

    //API
    public int getMode() {
        return progressMode;
    }

    /**
     * progress_ is a percentage from the sender thread. The bar changes only while the dialog is
     * showing a layout that holds progressHoriz.
     */
    public void setProgress(final int progress_) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                //update progress bar
                if (dialog != null && dialog.isShowing()) {
                    ProgressBar pb = dialog.findViewById(R.id.progressHoriz);
                    if (pb == null) {
                        return;
                    }
                    pb.setProgress(progress_);
                    pb.invalidate();
                }
            }
        });
    }

    /**
     * Runs on the handler thread. With reset_ true the layout is reloaded, which drops earlier
     * listeners. With false the current layout is kept, and if it lacks the progress rows the
     * method returns before setting the title.
     */
    void applyMode(int mode_, boolean reset_) {
        progressMode = mode_;
        if (progressMode == 1) {
            if (dialog == null) {
                return;
            }
            dialog.setContentView(R.layout.accept_dlg);

            dialog.setTitle(dialog.getContext().getResources().getString(R.string.text_acceptDataExport));
        } else if (progressMode == 2) {
            if (dialog == null) {
                return;
            }

            if (reset_ == true) {
                // The cancel listener is attached again because setContentView replaces the button
                // that show set up.
                dialog.setContentView(R.layout.sync_progress_dlg);
                ImageButton cancelButton = dialog.findViewById(R.id.cancel_btn);
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissDialog();
                    }
                });
            }
            // Mode 2 shows the spinner row and hides the bar row, and mode 3 does the reverse. A
            // missing row ends the method early.
            LinearLayout ll = dialog.findViewById(R.id.progressCircleLL);
            if (ll == null) {
                return;
            }
            ll.setVisibility(View.VISIBLE);

            ll = dialog.findViewById(R.id.progressHorizLL);
            if (ll == null) {
                return;
            }
            ll.setVisibility(View.GONE);

            dialog.setTitle(dialog.getContext().getResources().getString(R.string.text_dataPreparation));

            ImageButton okButton = dialog.findViewById(R.id.ok_btn);
            // The OK button is hidden in modes 2 and 3, since only mode 1 takes a confirmation.
            okButton.setVisibility(View.GONE);
        } else if (progressMode == 3) {
            if (dialog == null) {
                return;
            }
            if (reset_ == true) {
                dialog.setContentView(R.layout.sync_progress_dlg);
                ImageButton cancelButton = dialog.findViewById(R.id.cancel_btn);
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissDialog();
                    }
                });
            }
            LinearLayout ll = dialog.findViewById(R.id.progressCircleLL);
            if (ll == null) {
                return;
            }
            ll.setVisibility(View.GONE);

            ll = dialog.findViewById(R.id.progressHorizLL);
            if (ll == null) {
                return;
            }
            ll.setVisibility(View.VISIBLE);

            ImageButton okButton = dialog.findViewById(R.id.ok_btn);
            if (okButton == null) {
                return;
            }
            okButton.setVisibility(View.GONE);

            dialog.setTitle(dialog.getContext().getResources().getString(R.string.text_dataTransmission));
        }
    }

}
