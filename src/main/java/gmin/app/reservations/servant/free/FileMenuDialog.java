/*
 * Shows an action menu for one file or folder picked from a list: view, share, delete and cancel.
 * Folders get only delete and cancel; files get view only when the extension ends in html or txt,
 * and share in every case. A confirmed delete or a cancelled confirmation reports to the caller's
 * callback through finishDialog with arg1 1 or 0, while the menu's own cancel button only
 * dismisses and sends nothing.
 */
package gmin.app.reservations.servant.free;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import androidx.core.content.FileProvider;

import gmin.app.lib.modcsappcommon.StyledDialog;

import java.io.File;
import java.util.Calendar;

/**
 * Dialog from files list: view, share, delete
 */
public class FileMenuDialog {

    public static void showFileMenu(Activity activity, File file, Handler.Callback callback) {
        final StyledDialog dialog = new StyledDialog(activity, R.style.custom_dialog_style);
        dialog.setContentView(R.layout.dlg_file_menu);
        dialog.setTitle("?");
        UiHelper.applyTitleStyle(dialog);
        dialog.setCancelable(true);
        // Folders hide the view and share buttons together with their separator lines.
        if (file.isDirectory()) {
            dialog.findViewById(R.id.view_btn).setVisibility(View.GONE);
            dialog.findViewById(R.id.view_btn_sepln).setVisibility(View.GONE);
            dialog.findViewById(R.id.share_btn).setVisibility(View.GONE);
            dialog.findViewById(R.id.share_btn_sepln).setVisibility(View.GONE);
        } else {
            // The extension is the text after the last dot, or the whole name when there is none:
            // "report.HTML" gives "HTML", which matches once lowercased, and "page.xhtml" matches
            // too because endsWith is used.
            String fileExt = file.getName().substring(file.getName().lastIndexOf(".") + 1, file.getName().length());
            if (fileExt.toLowerCase().endsWith("html") || fileExt.toLowerCase().endsWith("txt")) {
                dialog.findViewById(R.id.view_btn).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent viewIntent = new Intent(activity, ActHtmlViewer.class);
                        // The viewer receives the file path in the "fp" extra.
                        viewIntent.putExtra("fp", file.getPath());
                        viewIntent.setAction(Intent.ACTION_VIEW);
                        viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        viewIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        activity.startActivity(viewIntent);
                        dialog.dismiss();
                    }
                });
            } else {
                dialog.findViewById(R.id.view_btn).setVisibility(View.GONE);
                dialog.findViewById(R.id.view_btn_sepln).setVisibility(View.GONE);
            }
            dialog.findViewById(R.id.share_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    // The authority is the package name plus ".provider", which must match a
                    // FileProvider declared for the app; a file outside its configured paths makes
                    // getUriForFile throw.
                    Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", file);
                    sendIntent.setDataAndType(uri, "application/zip");
                    // The read grant lets the receiving app open the content URI; the MIME type is
                    // "application/zip" whatever the file is.
                    sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name) + " - " +
                            activity.getString(R.string.text_BackupC) + "  " +
                            DateTimeFormats.formatDateTime(activity, Calendar.getInstance()));
                    activity.startActivity(Intent.createChooser(sendIntent, activity.getResources().getText(R.string.text_Send)));
                    dialog.dismiss();
                }
            });
        }
        // Delete
        dialog.findViewById(R.id.delete_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // OK deletes the file, or the whole folder tree, and reports 1; cancel reports 0;
                // the menu is dismissed either way.
                ConfirmDeleteDialog.showConfirmDialog(v, activity.getString(R.string.text_confirm2delete), new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        if (msg.arg1 == R.id.ok_btn) {
                            if (!file.isDirectory()) file.delete();
                            else deleteTree(file);
                            finishDialog(1, dialog, callback);
                        } else if (msg.arg1 == R.id.cancel_btn) {
                            finishDialog(0, dialog, callback);
                        }
                        if (dialog != null) dialog.dismiss();
                        return false;
                    }
                }, false);
            }
        });
        // Cancel
        dialog.findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * The Handler is bound to the calling thread's Looper, so the callback runs later on that
     * thread, after this method has returned; the result is always true.
     */
    public static boolean finishDialog(int arg1, Dialog dialog, Handler.Callback callback) {
        Handler handler = new Handler(callback);
        Message msg = new Message();
        msg.arg1 = arg1;
        handler.sendMessage(msg);
        dialog.dismiss();
        return true;
    }

    /**
     * Children are deleted first because File.delete fails on a folder that still has content.
     */
    private static void deleteRecursively(File f) {
        if (f.isDirectory() && f.listFiles() != null && f.listFiles().length > 0)
            for (File cf : f.listFiles()) deleteRecursively(cf);
        try {
            f.delete();
        } catch (Exception ignored) {
        }
    }

    /**
     * Same steps as deleteRecursively, used as the entry point for a folder delete.
     */
    private static void deleteTree(File f) {
        if (f.isDirectory() && f.listFiles() != null && f.listFiles().length > 0)
            for (File cf : f.listFiles()) deleteRecursively(cf);
        try {
            f.delete();
        } catch (Exception ignored) {
        }
    }

}
