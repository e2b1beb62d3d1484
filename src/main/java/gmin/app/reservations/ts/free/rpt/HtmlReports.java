/*
 * Writes HTML reports into an "HTML" folder under the configured backup path, or under the
 * external storage root when that setting is blank. Each public report method follows the same
 * sequence: open a FileWriter, append a raw header template, append the body sections, append a
 * footer, then flush and close. Only after that does it pass the file name to
 * SafFsUtils.moveFileToSaf and, when asked to, open the returned Uri in ActHtmlViewerCL. The range
 * report draws an hour axis and then day columns, using absolutely positioned divs on a grid of
 * 136 px columns and 33 px rows, and places the appointment table below them. Write errors are
 * caught and dropped at each step, so a partly written file can still be moved and shown. The
 * static colorPalette is shared state, and every day column refreshes it from color resources.
 */
package gmin.app.reservations.ts.free.rpt;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import gmin.app.lib.modcsappcommon.ActHtmlViewerCL;
import gmin.app.lib.modcsappcommon.saf.SafFsUtils;
import gmin.app.reservations.servant.free.R;
import gmin.app.reservations.servant.free.CalendarDayBuilder;
import gmin.app.reservations.servant.free.WorkingHours;
import gmin.app.reservations.servant.free.DateTimeFormats;
import gmin.app.reservations.servant.free.UiHelper;
import gmin.app.reservations.servant.free.SettingsStore;
import gmin.app.reservations.servant.free.ServantDb;
import gmin.app.reservations.servant.free.UserRepository;
import gmin.app.reservations.servant.free.AppointmentDao;
import gmin.app.reservations.servant.free.TodoTaskStore;
import gmin.app.reservations.servant.free.ReservationDb;
import gmin.app.reservations.ts.free.shape.AppointmentBlock;
import gmin.app.reservations.ts.free.tdl.ToDoTasksActivity;
import gmin.app.reservations.servant.free.RowValues;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

/**
 * Builds HTML reports and opens them in the HTML viewer.
 * <p>
 * Methods:
 *  - writeDayColumn(...): Renders one day's appointments as a column of blocks plus the day header.
 *    Returns the horizontal pixel offset for the next day column.
 *  - writeHourLabels(...): Renders a vertical axis with hour labels and grid lines.
 *  - writeAppointments(...): Renders a table of appointments with participants and details.
 *  - generateRangeReport(...): Builds a day-by-day schedule for a date range followed by the appointment table.
 *  - generateReport(...): Builds a report of service points, customers and appointments.
 *  - writeTasksReport(...): Builds a to-do list report and opens the HTML viewer.
 * <p>
 * Layout is fixed in pixels (136 px columns, 33 px rows).
 */
public class HtmlReports {
    /**
     * Background colors for appointment blocks, indexed by AppointmentBlock.getColorIndex(), so
     * that index must be in the range 0..15. Entry 0 stays white. initColors overwrites entries
     * 1..15 with resource colors in "#rrggbb" form on every call to writeDayColumn.
     */
    static final String[] colorPalette = {
            "#ffffff",
            "#aaccaa",
            "#aabbfe",
            "#dd9988",
            "#cccc88",
            "#99cec3",
            "#c692de",
            "#db91de",
            "#c2d587",
            "#77b6c6",
            "#d1b777",
            "#b7cafa",
            "#a7daea",
            "#b1ceb7",
            "#fba7da",
            "#e7b1a1"
    };

    /**
     * Renders one day column and returns the next X offset (px).
     */
    public static int writeDayColumn(int iCntHours, int iLeftPos, int iYear, int iMonth, int iDay, boolean withLines, Activity ctx, ReservationDb dbHelper, SettingsStore dbAdmin, FileWriter out) {
        // Passed unchanged as 0 to CalendarDayBuilder.loadDayShapes.
        int iPctHourStart = 0;

        // Refreshes the shared palette before any block is written, so that every block color
        // below comes from the current color resources.
        initColors(ctx);
        // Only the date fields of cal are read later: the day of week for the header style and the
        // header text itself. The hour of day is set to 1, and the remaining time fields keep the
        // current time.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, iYear);
        cal.set(Calendar.MONTH, iMonth);
        cal.set(Calendar.DAY_OF_MONTH, iDay);
        cal.set(Calendar.HOUR_OF_DAY, 1);

        // The shapes come back laid out on the grid. getColumn() gives the sub-column within the
        // day, getRow() gives the slot index under the header row, and getDuration() gives the
        // number of slots covered.
        ArrayList<AppointmentBlock> shapes = CalendarDayBuilder.loadDayShapes(ctx, dbHelper, dbAdmin, iCntHours, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), iPctHourStart);

        // iCol ends up as the highest used sub-column plus one, and it sets the header width. With
        // no shapes it stays 1, so the header is one column wide.
        int iCol = 1;
        // With a null shape list the offset stays at iLeftPos. A non-null list resets it to 0 and
        // then raises it to the rightmost xStart. An empty non-null list therefore leaves it at 0.
        int iXOffset = iLeftPos;
        if (shapes != null) {
            iXOffset = 0;
            for (AppointmentBlock shape : shapes) {
                // Each sub-column is 136 px wide. For example, column 1 with iLeftPos 81 gives
                // xStart 217.
                int xStart = shape.getColumn() * 136 + iLeftPos;
                // Tracks the x position of the rightmost block, which fixes where the separator
                // line goes and what this method returns.
                if (iXOffset < xStart) iXOffset = xStart;
                iCol = iCol < shape.getColumn() + 1 ? shape.getColumn() + 1 : iCol;
                // Half the block height. The div is a zero-size box whose four borders paint the
                // block. Duration 2 gives 2*33/2-2 = 31, so the block is 62 px tall inside 66 px
                // of rows. Duration 1 gives 16-2 = 14, so the block is 28 px tall.
                int iHalfHour = shape.getDuration() * 33 / 2 - 2;
                try {
                    // The left and right borders of 66 px each make a 132 px block inside a 136 px
                    // column. The top is row*33 plus 33 for the header row plus 2 px of spacing,
                    // so row 0 sits at 35 px.
                    out.append(
                            "<div class=\"gc3\" style=\"position: absolute; " +
                                    "border-top: " + iHalfHour + "px solid " + colorPalette[shape.getColorIndex()] + ";" +
                                    " border-bottom: " + iHalfHour + "px solid " + colorPalette[shape.getColorIndex()] + ";" +
                                    " border-left: " + 66 + "px solid " + colorPalette[shape.getColorIndex()] + ";" +
                                    " border-right: " + 66 + "px solid " + colorPalette[shape.getColorIndex()] + ";" +
                                    " top: " + (shape.getRow() * 33 + 33 + 2) + "px;" +
                                    " left: " + xStart + "px;\"" +
                                    "></div>"
                    );
                    // Top padding that roughly centers the label in the block. For duration 2
                    // (iHalfHour 31), a label shorter than 16 characters gets 31-13 = 18 px and a
                    // longer one gets 31-17 = 14 px. Single-slot blocks always get 4 px.
                    int iSpacing = shape.getDuration() > 1 ? (shape.getLabel().length() < 16 ? iHalfHour - 8 - 5 : iHalfHour - 17) : 4;
                    // Labels are only drawn when withLines is true. generateRangeReport always
                    // passes true.
                    if (withLines) {
                        out.append(
                                "<div class=\"lbl\" " +
                                        "style=\"position: absolute; " +
                                        "top: " + (shape.getRow() * 33 + 33 + 2) + "px;" +
                                        " left: " + xStart + "px;" +
                                        " width: " + (132 - 0) + "px;" +
                                        " height: " + (iHalfHour * 2) + "px; " +
                                        "padding-top: " + (iSpacing) + "px; " +
                                        " color: #ffffff; text-align: center;\">" +
                                        escapeHtml(shape.getLabel()) +
                                        "</div>"
                        );
                    }
                } catch (IOException e) {
                    // write failures are ignored
                }
            }
        } else {
            // With no shape list the offset keeps iLeftPos and is only clamped so that it is never
            // negative.
            iXOffset += 0;
            if (iXOffset <= 0) iXOffset = 0;
        }
        try {
            // Vertical day separator placed just right of the rightmost block column. It is a
            // zero-width div whose top border gives it a height of iCntHours rows (for example 5
            // rows → 165 px), starting below the 33 px header.
            out.append(
                    "<div style=\"position: absolute; " +
                            "top: " + (33) + "px;" +
                            " left: " + (iXOffset + 136 + 0) + "px;" +
                            " border-top: " + (iCntHours * 33) + "px solid #000;" +
                            " border-left: 1px solid #000; " +
                            "\"></div>"
            );
        } catch (IOException e) {
            // write failures are ignored
        }
        try {
            String sStyle1, sStyle2;
            // Sundays get a pink header box and red bold text. All other days get grey with normal
            // black text.
            if (cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
                sStyle1 = "#ffdddd";
                sStyle2 = "color: #cc0000; font-weight:bold;";
            } else {
                sStyle1 = "#ececec";
                sStyle2 = "color: #000; font-weight:normal;";
            }
            // The header spans every used sub-column. For iCol 2 it is 272 px, and the left and
            // right borders of 134 px each paint 268 px of it.
            int iWidth = iCol * 136;
            out.append(
                    "<div class=\"\" style=\"position: absolute; border-top: " + (16) + "px solid " + sStyle1 + "; border-bottom: " + (16) + "px solid " + sStyle1 + "; border-left: " + ((iWidth / 2 - 2)) + "px solid " + sStyle1 + "; border-right: " + ((iWidth / 2 - 2)) + "px solid " + sStyle1 + ";" +
                            " top: " + 0 + "px; left: " + iLeftPos + "px;" +
                            "\"></div>"
            );
            // Header label covering the same width. The Sunday check is repeated here and picks a
            // darker red than the one in sStyle2.
            out.append(
                    "<div class=\"lbl\" " +
                            "style=\"position: absolute; " +
                            "top: " + (0) + "px;" +
                            " left: " + iLeftPos + "px;" +
                            " width: " + (iWidth - 2) + "px;" +
                            " height: " + (33) + "px;" +
                            " padding-top: " + (4) + "px; " +
                            " text-align: center; " + (cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY ? "color: #AA0000; font-weight:bold;" : sStyle2) + " \">" +
                            String.format(Locale.getDefault(), "%ta %te %tb", cal, cal, cal) +
                            "</div>"
            );
        } catch (IOException e) {
            // write failures are ignored
        }

        // The next day column starts one column width plus a 4 px gap after the rightmost block
        // column. For example, with iLeftPos 81 and blocks in columns 0 and 1, iXOffset is 217 and
        // the method returns 357.
        return iXOffset + 136 + 4;
    }

    // Returns number of hour rows rendered
    public static int writeHourLabels(int iYear, int iMonth, int iDay, Activity ctx, ReservationDb dbHelper, SettingsStore dbAdmin, FileWriter out) {
        // The slot size in minutes and the shown "H:MM" start and end times come from the stored
        // configuration. The split below requires both times to contain a colon.
        ContentValues cfgValues = SettingsStore.readConfigValues(ctx);
        int iDurPeriodDots = Integer.parseInt(cfgValues.getAsString(ctx.getResources().getString(R.string.app_cfg_param_time_slot_size)));
        String sHours2Show = cfgValues.getAsString(ctx.getResources().getString(R.string.app_cfg_param_show_from_hour));
        String sHours2Show1 = cfgValues.getAsString(ctx.getResources().getString(R.string.app_cfg_param_show_to_hour));

        // Only the hour parts decide which rows are drawn. The parsed minutes do not affect the
        // loop.
        int iStartHours = Integer.parseInt(sHours2Show.split(":")[0].trim());
        int iStartMinutes = Integer.parseInt(sHours2Show.split(":")[1].trim());
        int iEndHours = Integer.parseInt(sHours2Show1.split(":")[0].trim());
        int iEndMinutes = Integer.parseInt(sHours2Show1.split(":")[1].trim());
        // Available working hours for the given day. A value of -1 in either slot means there is
        // no limit on that side.
        int[] iAvailHours = WorkingHours.getTimeRange(ctx, dbHelper, iYear, iMonth, iDay, 7);
        // Widens the shown range so that available hours outside the configured window still get
        // rows, for example a configured start of 8 with availability from 7 starts at 7.
        if (iAvailHours[0] != -1 && iAvailHours[0] < iStartHours) iStartHours = iAvailHours[0];
        if (iAvailHours[1] != -1 && iAvailHours[1] > iEndHours) iEndHours = iAvailHours[1];

        Calendar calendar = Calendar.getInstance();
        int iCntRows = 0;
        // The first row starts at 33 px, under the day header row that writeDayColumn draws at top
        // 0.
        int iTopPosition = 33;
        do {
            calendar.set(Calendar.HOUR_OF_DAY, iStartHours);
            calendar.set(Calendar.MINUTE, 0);
            // One row per slot within the hour. A 30-minute slot gives rows at :00 and :30.
            // iDurPeriodDots must be positive, otherwise the loop never advances.
            for (int iMinutes = 0; iMinutes < 60; iMinutes += iDurPeriodDots) {
                String sFormattedTime = "";
                // Hours of 24 or more wrap with modulo 24, so an end hour past midnight is labeled
                // as early morning.
                if (iStartHours >= 24) {
                    sFormattedTime = DateTimeFormats.formatTimeOfDay(ctx, iStartHours % 24, iMinutes);
                } else {
                    sFormattedTime = DateTimeFormats.formatTimeOfDay(ctx, iStartHours, iMinutes);
                }

                // Right-aligns short labels by shifting them 9 px for each character under 8. For
                // example, "9:00" (4 characters) is placed at 3+36 = 39 px.
                int iLeftPosition = 3;
                if (sFormattedTime.length() < 8) {
                    iLeftPosition += (8 - sFormattedTime.length()) * 9;
                }
                try {
                    // Each row is a horizontal grid line plus its time label, 4 px lower.
                    out.append(
                            "<div class=\"hr\" style=\"position: absolute; " +
                                    "top: " + iTopPosition + "px; left: " + (1) + "px; \"></div>"
                    );
                    out.append(
                            "<div class=\"lbl\" style=\"position: absolute; " +
                                    "top: " + (iTopPosition + 4) + "px; left: " + iLeftPosition + "px;\"" +
                                    ">" + sFormattedTime +
                                    "</div>"
                    );
                } catch (IOException e) {
                    // write failures are ignored
                }
                iTopPosition += 33;
                iCntRows += 1;

                // The final hour gets only its :00 row. For example, 8 to 10 with 30-minute slots
                // gives 8:00, 8:30, 9:00, 9:30 and 10:00, which is 5 rows.
                if (iStartHours == iEndHours) break;
            }
            iStartHours += 1;
        } while (iStartHours <= iEndHours);

        // The caller uses this count to size every day column's separator and to place the footer.
        return iCntRows;
    }

    public static String generateRangeReport(Activity ctx, ReservationDb dbHelper, SettingsStore dbAdmin, long lBaseDate, Calendar calFrom, Calendar calTo, boolean bAutoStartViewer) {
        // Both range ends are captured here because the loop below advances calFrom, which is the
        // caller's own Calendar object. The appointment table still needs the original start.
        long lDate1 = calFrom.getTimeInMillis();
        long lDate2 = calTo.getTimeInMillis();

        ContentValues cfgValues = SettingsStore.readConfigValues(ctx);
        // A blank backup path falls back to the external storage root, and reports go into its
        // "HTML" subfolder.
        String sBckpPath = cfgValues.getAsString(ctx.getResources().getString(R.string.app_cfg_param_bcp_path));
        if (sBckpPath.trim().equals(""))
            sBckpPath = Environment.getExternalStorageDirectory().getAbsolutePath();

        // The name is built from the range start as Rpt_YYYYMMDD.html, so a second report for the
        // same start date overwrites the first.
        String sFileName = "Rpt_" + String.format(Locale.getDefault(), "%tY%tm%td", calFrom, calFrom, calFrom) + ".html";

        FileWriter output = null;
        try {
            File exportDir = new File(sBckpPath + "/HTML");
            if (!exportDir.exists()) exportDir.mkdirs();
            File file = new File(exportDir, sFileName);
            output = new FileWriter(file);
        } catch (Exception e) {
            // fallthrough: null output indicates failure
        }
        // If the writer cannot be created, a failure dialog is shown and a message string is
        // returned instead of a path. Nothing is moved and no viewer is opened.
        if (null == output) {
            showResultDialog(ctx, false, "");
            return ctx.getResources().getString(R.string.text_file_not_saved);
        }

        try {
            // Two raw templates are written before any positioned content. readRawResource returns
            // null on a read error, and Writer.append(null) writes the text "null".
            output.append(readRawResource(ctx, R.raw.tc1));
            output.append(readRawResource(ctx, R.raw.rpt_hdr1));
        } catch (IOException e) {
            // write failures are ignored
        }

        // The hour axis is built from the first day's configuration and availability only. Its row
        // count then sizes every day column in the range.
        int iCntRows = writeHourLabels(calFrom.get(Calendar.YEAR), calFrom.get(Calendar.MONTH), calFrom.get(Calendar.DAY_OF_MONTH), ctx, dbHelper, dbAdmin, output);

        // The first day column starts at x = 81 px, which leaves room for the hour labels on the
        // left.
        int iLeftOffset = 37 + 44;
        int iCntDay = 0;
        // Emits one column per day while calFrom is more than one second before calTo, so a calTo
        // at exactly 00:00 of a day excludes that day.
        while (calFrom.getTimeInMillis() + 1000 < calTo.getTimeInMillis()) {
            iLeftOffset = writeDayColumn(iCntRows, iLeftOffset, calFrom.get(Calendar.YEAR), calFrom.get(Calendar.MONTH), calFrom.get(Calendar.DAY_OF_MONTH), true, ctx, dbHelper, dbAdmin, output);
            calFrom.add(Calendar.DAY_OF_MONTH, 1);
            // iCntDay is compared before it is incremented, so the break happens after the tenth
            // column. This caps the report at 10 days.
            if (8 < iCntDay++) break;
        }

        try {
            // The footer is placed one row below the last grid row. For example, 5 rows puts it at
            // (5+1)*33 = 198 px.
            output.append(
                    "<div class=\"lbl\" style=\" " +
                            "position: absolute; top: " + ((iCntRows + 1) * 33) + "px; left: " + (20) + "px; text-align: center; color: #000;\">" +
                            "'" + ctx.getString(R.string.app_name) + "' " +
                            ctx.getResources().getString(R.string.text_fotterLogoSuffix) +
                            "</div>"
            );
            // Three rows are reserved below the grid, so the table starts at (rows+3)*33 px, which
            // is 264 px for 5 rows.
            iCntRows += 3;

            // The table uses the original, unmodified range captured at the start of the method.
            writeAppointments(ctx, dbHelper, dbAdmin, lDate1, lDate2, output, (iCntRows) * 33);

            output.append(
                    "</body></html>"
            );
            // The file must be flushed and closed before moveFileToSaf below takes it from the
            // export folder.
            output.flush();
            output.close();
        } catch (IOException e) {
            // Closing/flushing failed: leave partially written file as best-effort output
        }

        // Resolve the saved file's Uri and open the viewer if requested
        String outDir = sBckpPath;
        SafFsUtils saf = new SafFsUtils();
        // Moves the file from the "HTML" folder under the backup path. The returned Uri is what
        // the viewer receives.
        android.net.Uri savedUri = saf.moveFileToSaf(ctx, outDir + File.separator + "HTML", sFileName);
        // The viewer gets the theme index as "thx" and the Uri string as "fp". REORDER_TO_FRONT
        // brings an already running viewer forward instead of stacking a new one.
        if (bAutoStartViewer) {
            Intent intent = new Intent(ctx, ActHtmlViewerCL.class);
            intent.putExtra("thx", UiHelper.getThemeIndex(ctx));
            intent.putExtra("fp", savedUri.toString());
            intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(android.content.Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            ctx.startActivity(intent);
        }
        // Returns the path relative to the backup folder whether or not the earlier writes
        // succeeded.
        return "/HTML/" + sFileName;
    }

    /**
     * Helper function to format duration from minutes to hours and minutes.
     * @param ctx Context for accessing string resources
     * @param totalMinutes Duration in total minutes
     * @return Formatted string with hours and minutes on separate lines; empty for 0
     */
    private static String formatDuration(Context ctx, int totalMinutes) {
        // Examples: 90 gives "1 <hours>\n30 <minutes>", 60 gives "1 <hours>", 45 gives "45
        // <minutes>", and 0 gives an empty string.
        String formattedDuration = "";
        if (totalMinutes >= 60) {
            int hours = totalMinutes / 60;
            formattedDuration += hours + " " + ctx.getString(R.string.text_unit_hours);
        }
        int minutes = totalMinutes % 60;
        if (minutes > 0) {
            // This can only be reached with a nonzero remainder, so totalMinutes > 60 here means
            // an hours part exists and the newline separates the two parts.
            if (totalMinutes > 60) {
                formattedDuration += "\n";
            }
            formattedDuration += minutes + " " + ctx.getString(R.string.text_unit_minutes);
        }
        return formattedDuration;
    }
    /**
     * synchronized on the class, so two general reports cannot write at the same time.
     */
    public static synchronized String generateReport(Activity ctx, ReservationDb dbHelper, boolean bAutoStartViewer) {
        // dbAdmin is only passed on to writeAppointments.
        SettingsStore dbAdmin = new SettingsStore(ctx);
        ContentValues cfgValues = SettingsStore.readConfigValues(ctx);
        Resources res = ctx.getResources();
        Calendar calFrom = Calendar.getInstance();
        long lDate1, lDate2;

        SharedPreferences sharedPreferences = ctx.getSharedPreferences(ctx.getPackageName(), Activity.MODE_PRIVATE);

        // Default = all appointments from “today” on
        calFrom.setTimeInMillis(System.currentTimeMillis());
        calFrom.set(Calendar.SECOND, 0); calFrom.set(Calendar.MINUTE, 0); calFrom.set(Calendar.HOUR_OF_DAY, 0);
        lDate1 = calFrom.getTimeInMillis();
        lDate2 = -1;
        // Stored dialog dates override the default only when the viewer is started. A stored 0
        // means that end was not set, so each end is optional on its own.
        if (bAutoStartViewer) {
            // if date range set, then use this date range. Each end optional
            long lDateFrom = sharedPreferences.getLong(ctx.getString(R.string.appShPref_htmlDlg_from), 0L);
            if(0<lDateFrom) {
                calFrom.setTimeInMillis(lDateFrom);
                lDate1 = lDateFrom;
            }
            long lDateTo = sharedPreferences.getLong(ctx.getString(R.string.appShPref_htmlDlg_to), 0L);
            if(0<lDateTo) {
                lDate2 = lDateTo;
            }
        }

        // Show period in title and file name
        String sPeriod = DateTimeFormats.formatFullDate(ctx, calFrom) + " ... ";
        // The base name from resources has ".html" removed, then gets _YYYYMMDD, plus -YYYYMMDD
        // when an end is set, and ".html" is added back at the end.
        String sFileName = res.getString(R.string.backup_file_name).replace(".html", "")
                + "_" + String.format(Locale.getDefault(), "%tY%tm%td", calFrom, calFrom, calFrom);
        if(0<lDate2) {
            // calFrom is reused here to format the end date. The start date has already been used
            // for both the title and the name.
            calFrom.setTimeInMillis(lDate2);
            sPeriod += DateTimeFormats.formatFullDate(ctx, calFrom);
            sFileName += "-" + String.format(Locale.getDefault(), "%tY%tm%td", calFrom, calFrom, calFrom);
        }
        sFileName += ".html";

        String sBckpPath = cfgValues.getAsString(ctx.getResources().getString(R.string.app_cfg_param_bcp_path));
        if (sBckpPath.trim().equals(""))
            sBckpPath = Environment.getExternalStorageDirectory().getAbsolutePath();

        FileWriter output = null;
        try {
            File exportDir = new File(sBckpPath + "/HTML");
            if (!exportDir.exists()) exportDir.mkdirs();
            File file = new File(exportDir, sFileName);
            output = new FileWriter(file);
        } catch (Exception e) {
            // fail
        }
        // On failure this shows the not-saved dialog and returns the generic failure text. Nothing
        // is moved and no viewer is opened.
        if (null == output) {
            showResultDialog(ctx, false, "");
            return res.getString(R.string.text_failed);
        }
        try {
            output.append(readRawResource(ctx, R.raw.rpt_hdr1));
        } catch (IOException e) {
            // write failures are ignored
        }

        //
        // Period
        //
        try {
            // The period table comes first, directly after the header template.
            output.append(
                    "<table class=\"bbrdo\"><tr><td id=\"c1\"><i>" +
                            ctx.getResources().getString(R.string.text_report) + "</i></td><td><b>" +
                            sPeriod +
                            "</b></td></tr></table><p>"
            );
        } catch (IOException e) {
            // write failures are ignored
        }

        // --- Service points/groups (optional) ---
        {
            // The preference defaults to true. It only matters when the viewer is started, because
            // without the viewer this section is always written.
            boolean includeGroups = sharedPreferences.getBoolean(ctx.getString(R.string.appShPref_htmlDlg_inc_groups), true);
            if(!bAutoStartViewer || (bAutoStartViewer && includeGroups) ) {
                try {
                    output.append(
                            "<table class=\"bbrdo\"><tr><th>" +
                                    ctx.getResources().getString(R.string.text_service_point) + "</th><th>" +
                                    ctx.getResources().getString(R.string.text_Description) + "</th>" +
                                    "</tr>"
                    );
                } catch (IOException e) {
                    // write failures are ignored
                }
                String[] cols2getFromDb = {
                        res.getString(R.string.tc_servant_name),
                        res.getString(R.string.tc_servant_surname),
                        res.getString(R.string.tc_servant_note),
                };
                String[] seltop = new String[1];
                seltop[0] = "*";
                SQLiteDatabase db = dbHelper.getReadableDatabase();
                // Reads every service point row with no filter or order, so the rows appear in the
                // order the database returns them.
                Cursor dbRows = db.query(
                        res.getString(R.string.db_tbl_servant), // String table,
                        cols2getFromDb, // String[] columns,
                        null, // String selection,
                        null, // String[] selectionArgs,
                        null, // String groupBy,
                        null, // String having,
                        null, // String orderBy,
                        null  // String limit
                );
                if (dbRows.moveToFirst()) {
                    Long lMsReCreateAt = 0L;
                    do {
                        // Any exception while formatting a row drops only that row, and the table
                        // continues with the next one.
                        try {
                            // Surname comes before name. The note is HTML-encoded first and its
                            // newlines are turned into <br> afterwards, so the inserted tags are
                            // not escaped.
                            output.append(
                                    "<tr><td id=\"cgrpnm\">" +
                                            escapeHtml(dbRows.getString(dbRows.getColumnIndex(res.getString(R.string.tc_servant_surname)))) + " " +
                                            escapeHtml(dbRows.getString(dbRows.getColumnIndex(res.getString(R.string.tc_servant_name)))) +
                                            "</td><td>" +
                                            TextUtils.htmlEncode(dbRows.getString(dbRows.getColumnIndex(res.getString(R.string.tc_servant_note)))).replace("\n", "<br>") +
                                            "</td></tr>"
                            );
                        } catch (Exception e) {
                            // row skipped
                        }
                    } while (dbRows.moveToNext());
                }
                // The cursor is closed before the table is ended, and the table is closed even
                // when there are no rows.
                dbRows.close();
                try {
                    output.append("</table>");
                } catch (IOException e) {
                    // write failures are ignored
                }
            }
        }
        // --- Customers (optional) ---
        {
            // Same rule as the service point section: the preference only applies when the viewer
            // is started.
            boolean includeCustomers = sharedPreferences.getBoolean(ctx.getString(R.string.appShPref_htmlDlg_inc_customers), true);
            if(!bAutoStartViewer || (bAutoStartViewer && includeCustomers) ) {
                try {
                    output.append(
                            "<table class=\"bbrdo\"><tr>" +
                                    "<th>" + ctx.getResources().getString(R.string.text_PersonC) + "</th><th>" +
                                    ctx.getResources().getString(R.string.text_service_point) + "</th><th>" +
                                    ctx.getResources().getString(R.string.text_tel_no)  + "<br>" + ctx.getResources().getString(R.string.text_email) + "</th><th>" +
                                    ctx.getResources().getString(R.string.text_address) + "</th><th>" +
                                    ctx.getResources().getString(R.string.text_Description) + "</th>" +
                                    "</tr>"
                    );
                } catch (IOException e) {
                    // hdr
                }
                String[] cols2getFromDb = {
                        res.getString(R.string.tc_user_surname),
                        res.getString(R.string.tc_user_name),
                        res.getString(R.string.tc_user_tel_no),
                        res.getString(R.string.tc_user_email),
                        res.getString(R.string.tc_user_address),
                        res.getString(R.string.tc_user_note),
                        res.getString(R.string.tc_user_group_id),
                };

                SQLiteDatabase db = dbHelper.getReadableDatabase();
                // Reads every customer row. Each one is joined to its service point by group id in
                // the loop below.
                Cursor dbRows = db.query(
                        res.getString(R.string.db_tbl_user), // String table,
                        cols2getFromDb, // String[] columns,
                        null, // String selection,
                        null, // String[] selectionArgs,
                        null, // String groupBy,
                        null, // String having,
                        null, // String orderBy,
                        null  // String limit
                );
                if (dbRows.moveToFirst()) {
                    Long lMsReCreateAt = 0L;
                    do {
                        // One lookup per customer. A group id with no matching service point
                        // leaves that cell empty.
                        ContentValues serviceAttrs = ServantDb.loadServant(dbRows.getLong(dbRows.getColumnIndex(res.getString(R.string.tc_user_group_id))), ctx, dbHelper);
                        String sUserGroup = null == serviceAttrs ? "" :
                                escapeHtml(serviceAttrs.get(res.getString(R.string.tc_servant_surname))) + " " +
                                        escapeHtml(serviceAttrs.get(res.getString(R.string.tc_servant_name)));
                        try {
                            // The phone number and email share one cell, separated by <br>. The
                            // address and note are encoded first and then get <br> for their
                            // newlines.
                            output.append(
                                    "<tr><td id=\"cgrpnm\">" +
                                            escapeHtml(dbRows.getString(dbRows.getColumnIndex(res.getString(R.string.tc_user_surname)))) + " " +
                                            escapeHtml(dbRows.getString(dbRows.getColumnIndex(res.getString(R.string.tc_user_name)))) +
                                            "</td><td>" + sUserGroup +
                                            "</td><td>" +
                                            escapeHtml(dbRows.getString(dbRows.getColumnIndex(res.getString(R.string.tc_user_tel_no)))) + "<br>" +
                                            escapeHtml(dbRows.getString(dbRows.getColumnIndex(res.getString(R.string.tc_user_email)))) +
                                            "</td><td>" +
                                            TextUtils.htmlEncode(dbRows.getString(dbRows.getColumnIndex(res.getString(R.string.tc_user_address)))).replace("\n", "<br>") +
                                            "</td><td>" +
                                            TextUtils.htmlEncode(dbRows.getString(dbRows.getColumnIndex(res.getString(R.string.tc_user_note)))).replace("\n", "<br>") +
                                            "</td></tr>"
                            );
                        } catch (Exception e) {
                            // row skipped
                        }
                    } while (dbRows.moveToNext());
                }
                dbRows.close();
                try {
                    output.append("</table>");
                } catch (IOException e) {
                    // ftr
                }
            }
        }

        // -1 writes the appointment table in normal document flow instead of at an absolute
        // position.
        writeAppointments(ctx, dbHelper, dbAdmin, lDate1, lDate2, output,  -1);

        try {
            // The footer here is unpositioned, unlike the positioned footer in
            // generateRangeReport.
            writeFooter(output, ctx);

            output.append("</body></html>");
            // The file is closed before the move below, which relocates it from the export folder.
            output.flush();
            output.close();
        } catch (IOException e) {
            // write failures are ignored
        }

        // Resolve the saved file's Uri and open the viewer if requested
        String outDir = sBckpPath;
        SafFsUtils saf = new SafFsUtils();
        android.net.Uri savedUri = saf.moveFileToSaf(ctx, outDir + File.separator + "HTML", sFileName);
        // The viewer is only opened when requested. Unlike the other reports, no REORDER_TO_FRONT
        // flag is added.
        if (bAutoStartViewer) {
            Intent intent = new Intent(ctx, ActHtmlViewerCL.class);
            intent.putExtra("fp", savedUri.toString());
            intent.putExtra("thx", UiHelper.getThemeIndex(ctx));
            intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(intent);
        }

        return "/HTML/" + sFileName;
    }

    public static void writeTasksReport(int iReportType,int iMinuts2Alert,int iHours2Complete, long lDate, Activity ctx, ReservationDb dbHelper) {
        // Tasks due after lBaseDate are left out of the list.
        long lBaseDate = lDate;
        SettingsStore dbAdmin = new SettingsStore(ctx);
        ContentValues cfgValues = SettingsStore.readConfigValues(ctx);
        Resources res = ctx.getResources();
        // The file name is a fixed resource string, so each task report overwrites the previous
        // one.
        String sFileName = res.getString(R.string.tasksHtml_fileName);

        String sBckpPath = cfgValues.getAsString(ctx.getString(R.string.app_cfg_param_bcp_path));
        if (sBckpPath.trim().equals(""))
            sBckpPath = Environment.getExternalStorageDirectory().getAbsolutePath();

        FileWriter output = null;
        File file=null;
        try {
            File exportDir = new File(sBckpPath + "/HTML");
            if (!exportDir.exists()) exportDir.mkdirs();
            file = new File(exportDir, sFileName);
            output = new FileWriter(file);
        } catch (Exception e) {
            // fail
        }
        // On failure a dialog is shown and the method returns without moving anything or opening
        // the viewer.
        if (null == output) {
            showResultDialog(ctx, false, "");
            return;
        }
        try {
            output.append(readRawResource(ctx, R.raw.rpt_hdr1));
        } catch (IOException e) {
            // write failures are ignored
        }

        Calendar cal = Calendar.getInstance();
        //
        // Period
        //
        try {
            output.append(
                    "<table class=\"bbrdo\"><tr><td id=\"c1\"><i>" +
                            ctx.getResources().getString(R.string.text_report) + "</i></td><td><b>" +
                            String.format(Locale.getDefault(), "%te %tB %tY", cal, cal, cal) +
                            "</b></td></tr>" +
                            "<tr><td>" +
                            ctx.getResources().getString(R.string.text_Tasks) + "</td><td>" +
                            ToDoTasksActivity.getTasksSummary(iReportType, iMinuts2Alert, iHours2Complete, ctx) +
                            "</table><p>"
            );
        } catch (IOException e) {
            // write failures are ignored
        }

        try {
            output.append("<table class=\"bbrdo\"><tr><th>" +
                    ctx.getResources().getString(R.string.text_Due) + "</th><th>" +
                    ctx.getResources().getString(R.string.text_Title) + "</th><th>" +
                    ctx.getResources().getString(R.string.text_Description) + "</th><th>" +
                    ctx.getResources().getString(R.string.text_Progress) + "</th>" +
                    "</tr>");
        } catch (IOException e) {
            // write failures are ignored
        }


        // If no task list is returned, the partial file is closed and the method returns without
        // moving it or opening the viewer.
        ArrayList<RowValues> loadTodos = TodoTaskStore.loadTasks(ctx, dbHelper);
        if (null == loadTodos) {
            try {
                output.close();
            } catch (IOException e) {
                // write failures are ignored
            }
            return;
        }

        Calendar calend = Calendar.getInstance();
        // timeStamp1 is 23:59:59 of yesterday and timeStamp2 is 23:59:59 of today. A due time in
        // the window (timeStamp1, timeStamp2] counts as today.
        Calendar calToday = Calendar.getInstance();
        calToday.add(Calendar.DATE, -1);
        calToday.set(Calendar.HOUR_OF_DAY, 23);
        calToday.set(Calendar.MINUTE, 59);
        calToday.set(Calendar.SECOND, 59);
        long timeStamp1 = calToday.getTimeInMillis();
        calToday.add(Calendar.DATE, 1);
        long timeStamp2 = calToday.getTimeInMillis();

        ContentValues appntValues = null;
        // Maps service point ids to names, so reservation titles below can be built without a
        // query for each task.
        HashMap<Long,String> serviceIdToNameMap = ServantDb.mapIdToName(ctx,dbHelper);
        for (RowValues row : loadTodos) {
            // Skips tasks due after the base date. Report type 2 keeps only standalone tasks
            // (rsv_id -1), type 1 keeps only reservation tasks, and any other type keeps both.
            // Completed tasks (done 1) are always skipped.
            if (row.getValues().getAsLong(ctx.getString(R.string.tc_todotask_due_ts)) > lBaseDate)
                continue;
            if (2 == iReportType && row.getValues().getAsLong(ctx.getString(R.string.tc_todotask_rsv_id)) != -1L)
                continue;
            if (1 == iReportType && row.getValues().getAsLong(ctx.getString(R.string.tc_todotask_rsv_id)) == -1L)
                continue;
            if( row.getValues().getAsInteger(ctx.getString(R.string.tc_todotask_done))==1)
                continue;

            // A reservation task without a sub-item (subitem_id -1) takes its due time from the
            // reservation through resolveDueTime. Every other task uses its stored due_ts.
            if (row.getValues().getAsLong(ctx.getString(R.string.tc_todotask_rsv_id)) != -1L && row.getValues().getAsLong(ctx.getString(R.string.tc_todotask_subitem_id)) == -1L)
                calend.setTimeInMillis(ToDoTasksActivity.resolveDueTime(
                        row.getValues().getAsLong(ctx.getString(R.string.tc_todotask_rsv_id)), ctx, dbHelper
                ));
            else
                calend.setTimeInMillis(row.getValues().getAsLong(ctx.getString(R.string.tc_todotask_due_ts)));

            // The time of day is read before the day-stepping loops below change calend.
            String sTaskTimeOfDay = DateTimeFormats.formatTimeOfDay(ctx, calend.get(Calendar.HOUR_OF_DAY), calend.get(Calendar.MINUTE));
            int iDayCount = 0;
            // Counts whole days from today by stepping one day at a time until the due time falls
            // inside today's window. For example, tomorrow at 10:00 takes one step back, giving
            // +1. Tasks more than 5370 steps away are skipped.
            if (calend.getTimeInMillis() > timeStamp2) {
                iDayCount = 0;
                while (calend.getTimeInMillis() > timeStamp2) {
                    calend.add(Calendar.DATE, -1);
                    ++iDayCount;
                    if (5370 < iDayCount) break;
                }
                if (5370 < iDayCount) continue;
            } else if (calend.getTimeInMillis() < timeStamp1) {
                iDayCount = 0;
                while (calend.getTimeInMillis() < timeStamp1) {
                    calend.add(Calendar.DATE, 1);
                    --iDayCount;
                    if (-5370 > iDayCount) break;
                }
                if (-5370 > iDayCount) continue;
            }
            // Zero is shown as "&nbsp;0" and future counts get a "+". The singular unit is used
            // only for exactly 1, so -1 uses the plural unit.
            String sDayCount = (0 == iDayCount ? "&nbsp;" : (0 < iDayCount ? "+" : "")) + iDayCount + "&nbsp;&nbsp;" + (1 == iDayCount ? ctx.getString(R.string.text_unit_day) : ctx.getString(R.string.text_unit_days));

            String sTaskText;
            if (row.getValues().getAsLong(ctx.getString(R.string.tc_todotask_rsv_id)) != -1L) {
                // Reservation tasks take their title, note and progress from the appointment. If
                // the appointment is missing, the task is skipped.
                appntValues = AppointmentDao.getAppointmentValues(
                        row.getValues().getAsLong(ctx.getString(R.string.tc_todotask_rsv_id)),
                        (Context) ctx,
                        dbHelper
                );
                if(appntValues==null) continue;
                sTaskText = ToDoTasksActivity.formatReservationTitle(ctx, dbHelper,
                        serviceIdToNameMap.get(appntValues.getAsLong(ctx.getString(R.string.tc_appointment_servant_id))),
                        appntValues.getAsString(ctx.getString(R.string.tc_appointment_title)),
                        appntValues.getAsString(ctx.getString(R.string.tc_rsv_persons_list))
                );
            } else {
                sTaskText = row.getValues().getAsString(ctx.getString(R.string.tc_todotask_title));
            }
            String sNote,sProgress;
            // The condition matches the one above, so appntValues was loaded in this same
            // iteration whenever this branch runs.
            if (row.getValues().getAsLong(ctx.getString(R.string.tc_todotask_rsv_id)) != -1L) {
                sNote = appntValues.getAsString(ctx.getString(R.string.tc_appointment_note));
                sProgress = appntValues.getAsString(ctx.getString(R.string.tc_rsv_progress_note));
            } else {
                sNote = row.getValues().getAsString(ctx.getString(R.string.tc_todotask_desc));
                sProgress = row.getValues().getAsString(ctx.getString(R.string.tc_todotask_progress));
            }

            try {
                // The note and progress text are encoded first and then get <br> for their
                // newlines. An exception while writing drops only this row.
                output.append(
                        "<tr><td id=\"cgrpnm\">" + sDayCount + "&nbsp;&nbsp;&nbsp;" + sTaskTimeOfDay +
                                "</td><td>" + escapeHtml(sTaskText) +
                                "</td><td>" + TextUtils.htmlEncode(sNote).replace("\n", "<br>") +
                                "</td><td>" + TextUtils.htmlEncode(sProgress).replace("\n", "<br>") +
                                "</td></tr>"
                );
            } catch (Exception e) {
                // row skipped
            }
        }
        try {
            output.append("</table>");
            writeFooter(output, ctx);

            output.append("</body></html>");
            output.flush();
            output.close();
        } catch (IOException e) {
            // write failures are ignored
        }

        // Resolve the saved file's Uri and open the viewer
        String sFinalName = file.getName();
        String outDir = sBckpPath;
        android.net.Uri savedUri = new SafFsUtils().moveFileToSaf(ctx, outDir + File.separator + "HTML", sFinalName);
        // This report always opens the viewer, with the same extras and flags as the range report.
        Intent intent = new Intent(ctx, ActHtmlViewerCL.class);
        intent.putExtra("fp", savedUri.toString());
        intent.putExtra("thx", UiHelper.getThemeIndex(ctx));
        intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(android.content.Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        ctx.startActivity(intent);
    }

    // Writes the appointment table for the given period.
    // topPos == -1 => plain table; otherwise wrapped in a div at absolute top position topPos
    private static void writeAppointments(Activity ctx,ReservationDb dbHelper, SettingsStore dbAdmin, long lDate1, long lDate2, FileWriter output, int topPos ) {
        // Reads column visibility preferences from the app's private preferences file. Each one
        // defaults to true.
        SharedPreferences sharedPreferences = ctx.getSharedPreferences(ctx.getPackageName(), Activity.MODE_PRIVATE);

        // A positioned wrapper div is opened only when topPos is given. It is closed again at the
        // end under the same condition.
        if(-1!=topPos) {
            try {
                output.append(
                        "<div  style=\" " +
                                "position: absolute; top: " + topPos + "px; left: " + (20) + "px; " +
                                "text-align: center; color: #000;\">"
                );
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        boolean includeReservDuration = sharedPreferences.getBoolean(ctx.getString(R.string.appShPref_htmlRsv_dur),true);
        boolean includeReservParticipants = sharedPreferences.getBoolean(ctx.getString(R.string.appShPref_htmlRsv_participants),true);
        boolean includeReservTitle = sharedPreferences.getBoolean(ctx.getString(R.string.appShPref_htmlRsv_title),true);
        boolean includeReservDesc = sharedPreferences.getBoolean(ctx.getString(R.string.appShPref_htmlRsv_desc),true);
        // The date column is always present. The other four header cells are written only when
        // their preference is on, and the row loop below checks the same flags so the cells line
        // up.
        try {
            output.append("<table class=\"bbrdo\"><tr><th>" +
                    ctx.getString(R.string.text_appoitment_date)+"</th>"
            );
            if(includeReservDuration) {
                output.append("<th>" +
                        ctx.getString(R.string.text_reserv_duration) + "</th>");
            }
            if(includeReservParticipants) {
                output.append("<th>" +
                        ctx.getString(R.string.text_Participants) + "</th>");
            }
            if(includeReservTitle) {
                output.append("<th>" +
                        ctx.getString(R.string.text_Title) + "</th>");
            }
            if(includeReservDesc) {
                output.append("<th>" +
                        ctx.getString(R.string.text_Description) + "</th>");
            }
            output.append("</tr>");
        } catch (IOException e) {
            // write failures are ignored
        }

        Calendar cal = Calendar.getInstance();

        // Normalize given range ends to start/end of day; -1 means open end
        long ms1 = lDate1, ms2 = lDate2;
        // The start is moved to 00:00:00 of its day and the end to 23:59:00 of its day, which
        // includes the whole end day. Either end can be -1 to leave it open.
        if (-1 != lDate1) {
            cal.setTimeInMillis(lDate1);
            cal.set(Calendar.SECOND, 0); cal.set(Calendar.MINUTE, 0); cal.set(Calendar.HOUR_OF_DAY, 0);
            ms1 = cal.getTimeInMillis();
        }
        if (-1 != lDate2) {
            cal.setTimeInMillis(lDate2);
            cal.set(Calendar.SECOND, 0); cal.set(Calendar.MINUTE, 59); cal.set(Calendar.HOUR_OF_DAY, 23);
            ms2 = cal.getTimeInMillis();
        }


        // Read all appointments from DB
        String table = ctx.getString(R.string.db_tbl_appointment);
        String[] cols = { ctx.getString(R.string.tc_appointment_year),   ctx.getString(R.string.tc_appointment_month),
                ctx.getString(R.string.tc_appointment_day),     ctx.getString(R.string.tc_appointment_hour),
                ctx.getString(R.string.tc_appointment_minute),    ctx.getString(R.string.tc_appointment_duration),
                ctx.getString(R.string.tc_appointment_servant_id),       ctx.getString(R.string.tc_rsv_persons_list),     ctx.getString(R.string.tc_appointment_title),
                ctx.getString(R.string.tc_appointment_note),        ctx.getString(R.string.tc_rsv_progress_note)
        };
        // Orders the rows by date and time fields, so the table is chronological without sorting
        // in Java.
        String order = ctx.getString(R.string.tc_appointment_year) + "," +  ctx.getString(R.string.tc_appointment_month) + "," +  ctx.getString(R.string.tc_appointment_day) + "," +
                ctx.getString(R.string.tc_appointment_hour) + "," +  ctx.getString(R.string.tc_appointment_minute);
        // Excludes only appointments in the cached state. All other filtering happens per row
        // below.
        String selection = ctx.getString(R.string.tc_appointment_state) + " <> ? ";
        String[] args = new String[]{ "" + ctx.getResources().getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE) };
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursDbRows = db.query( table, cols, selection, args, null, null, order, null);

        if (cursDbRows.moveToFirst()) {
            do {

                int year = cursDbRows.getInt(cursDbRows.getColumnIndex(ctx.getString(R.string.tc_appointment_year)));
                int month = cursDbRows.getInt(cursDbRows.getColumnIndex(ctx.getString(R.string.tc_appointment_month)));
                int day = cursDbRows.getInt(cursDbRows.getColumnIndex(ctx.getString(R.string.tc_appointment_day)));
                int hours = cursDbRows.getInt(cursDbRows.getColumnIndex(ctx.getString(R.string.tc_appointment_hour)));
                int minutes = cursDbRows.getInt(cursDbRows.getColumnIndex(ctx.getString(R.string.tc_appointment_minute)));
                int duration = cursDbRows.getInt(cursDbRows.getColumnIndex(ctx.getString(R.string.tc_appointment_duration)));
                long professionalId = cursDbRows.getLong(cursDbRows.getColumnIndex(ctx.getString(R.string.tc_appointment_servant_id)));
                // The service point is looked up for each row. Appointments whose service point is
                // missing or marked unavailable (0) are left out.
                ContentValues professionalDetails = ServantDb.loadServant(professionalId,ctx,dbHelper);
                if(null==professionalDetails) continue;
                if (0 == professionalDetails.getAsInteger(ctx.getString(R.string.tc_servant_available))) continue;

                // The month is passed straight to Calendar.set, which counts months from 0, and
                // the result is compared to the normalized range ends.
                cal.set(year, month, day, hours, minutes);
                if (-1 != ms1 && cal.getTimeInMillis() < ms1) continue;
                if (-1 != ms2 && cal.getTimeInMillis() > ms2) continue;

                String sBookingDateTime = String.format(Locale.getDefault(), "%te %tb %tY", cal, cal, cal);
                // Builds a two-letter weekday from the locale abbreviation: first letter upper
                // case, second lower case. For example, "Mon" becomes "Mo".
                String sDayInWeek = String.format(Locale.getDefault(), "%ta", cal, cal).substring(0, 1).toUpperCase();
                if (1 < String.format(Locale.getDefault(), "%ta", cal, cal).length())
                    sDayInWeek += String.format(Locale.getDefault(), "%ta", cal, cal).substring(1, 2).toLowerCase();

                String sTimeOfDay = DateTimeFormats.formatTimeOfDay(ctx, hours, minutes);
                // A duration with both hours and minutes contains a newline. Written into HTML
                // unchanged, it displays as a space.
                String sDuration = formatDuration(ctx,duration);
                String sTitle = cursDbRows.getString(cursDbRows.getColumnIndex(ctx.getString(R.string.tc_appointment_title)));

                // Build the "Participants" string
                String persons = "";
                // Participant ids are parsed from the stored list. Each user is loaded separately,
                // ids with no user are skipped, and names are joined with ",<br>".
                for (Long i : AppointmentDao.parseIdList(cursDbRows.getString(cursDbRows.getColumnIndex(ctx.getString(R.string.tc_rsv_persons_list))))) {
                    ContentValues personDetails = UserRepository.loadUserBrief(i,ctx,dbHelper);
                    if(null==personDetails) continue;
                    if(0<persons.length()) persons += ",<br>";
                    // The surname is written only when it is non-empty, which avoids a leading
                    // space.
                    if(0<personDetails.getAsString(ctx.getString(R.string.tc_user_surname)).length())
                        persons += escapeHtml(personDetails.get(ctx.getString(R.string.tc_user_surname)))+" ";
                    persons += escapeHtml(personDetails.get(ctx.getString(R.string.tc_user_name)));
                }
                String sDescription = cursDbRows.getString(cursDbRows.getColumnIndex(ctx.getString(R.string.tc_appointment_note)));
                String sProgressNote = cursDbRows.getString(cursDbRows.getColumnIndex(ctx.getString(R.string.tc_rsv_progress_note)));
                // A non-empty progress note is appended to the description below a dashed
                // separator line.
                if (null != sProgressNote && !sProgressNote.isEmpty())
                    sDescription += "\n-------\n" + sProgressNote;
                try {
                    output.append("<tr>");
                    output.append(
                            "<td><b>" + sDayInWeek + "</b>&nbsp;&nbsp;&nbsp;" +
                                    sBookingDateTime + "&nbsp;&nbsp;&nbsp;<b>" + sTimeOfDay +
                                    "</b></td>"
                    );
                    if(includeReservDuration){
                        output.append( "<td>" +sDuration+"</td>" );
                    }
                    if(includeReservParticipants){
                        output.append( "<td>" +persons+"</td>" );
                    }
                    if(includeReservTitle){
                        output.append( "<td>" +escapeHtml(sTitle)+"</td>" );
                    }
                    if(includeReservDesc){
                        // The description is encoded first and newlines become <br> afterwards, so
                        // the inserted tags are not escaped.
                        output.append( "<td>" +TextUtils.htmlEncode(sDescription).replace("\n","<br>") +"</td>" );
                    }
                    output.append("</tr>");
                } catch (IOException e) {
                    // row skipped
                }

            } while (cursDbRows.moveToNext());
        }
        // Closes the cursor before writing the table end. The wrapper div is closed only when it
        // was opened.
        cursDbRows.close();
        try {
            output.append("</table>");
            if(-1!=topPos) {
                output.append("</div>");
            }
        } catch (IOException e) {
            // ftr
        }
    }
    /*
     * showResultDialog
     * bRc == true  => success message with the file path,
     * bRc == false => failure text
     */
    public static synchronized void showResultDialog(Activity activity, boolean bRc, String sFileA) {
        // Does nothing without an activity, or when the activity is finishing, because a dialog
        // cannot be attached to it.
        if (null==activity || activity.isFinishing()) return;

        AlertDialog dialog = new AlertDialog.Builder(activity).create();

        DialogInterface.OnClickListener listener;
        if (bRc) {
            dialog.setTitle(activity.getResources().getString(R.string.text_report));
            // On success the message shows the file path with "/mnt" removed.
            String saved_text = activity.getResources().getString(R.string.text_file_saved) +
                    ":\n" + sFileA.replace("/mnt", "");
            dialog.setMessage(saved_text);
            listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            };
        } else {
            dialog.setTitle(activity.getResources().getString(R.string.text_report));
            String not_saved_text = activity.getResources().getString(R.string.text_file_not_saved);
            dialog.setMessage(not_saved_text);
            // Both outcomes use a listener that only cancels the dialog. The two branches differ
            // only in the message text.
            listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            };
        }
        dialog.setButton("OK", listener);
        // If the dialog cannot be shown, the exception is caught and dropped, because the report
        // has already been written or already failed.
        try {
            dialog.show();
        } catch (Exception ewx) {
            // not necessary to show a dialog
        }
    }   // showResultDialog()




    /**
     * Runs on every writeDayColumn call and rewrites palette entries 1..15 in the shared static
     * array. Entry 0 is never touched.
     */
    private static void initColors(Context ctx) {
        // group colors 1..15 from resources
        for (int i = 1; i < colorPalette.length; i++) {
            int iColId = -1;

            switch (i) {
                case 1:iColId = R.color.cu_group1_hColor; break;
                case 2:iColId = R.color.cu_group2_hColor; break;
                case 3:iColId = R.color.cu_group3_hColor; break;
                case 4:iColId = R.color.cu_group4_hColor; break;
                case 5:iColId = R.color.cu_group5_hColor; break;
                case 6:iColId = R.color.cu_group6_hColor; break;
                case 7:iColId = R.color.cu_group7_hColor; break;
                case 8:iColId = R.color.cu_group8_hColor; break;
                case 9:iColId = R.color.cu_group9_hColor; break;
                case 10:iColId = R.color.cu_group10_hColor; break;
                case 11:iColId = R.color.cu_group11_hColor; break;
                case 12:iColId = R.color.cu_group12_hColor; break;
                case 13:iColId = R.color.cu_group13_hColor; break;
                case 14:iColId = R.color.cu_group14_hColor; break;
                case 15:iColId = R.color.cu_group15_hColor; break;
            }
            // For an opaque color the hex string has 8 digits. For example, 0xFFAACCAA gives
            // "ffaaccaa", the first two digits (the alpha) are dropped, and the result is
            // "#aaccaa".
            colorPalette[i] = String.format("%x",ContextCompat.getColor(ctx, iColId));
            // drop the alpha byte
            if(6 < colorPalette[i].length())
                colorPalette[i] =  colorPalette[i].substring(2,colorPalette[i].length());
            colorPalette[i] = "#" + colorPalette[i];
        }
    }



    /**
     * Writes the app name in quotes followed by a suffix string. Unlike the range report footer,
     * it has no absolute top position.
     */
    public static void writeFooter(FileWriter output, Context context) {
        try {
            output.append(
                    "<div class=\"lbl\" style=\" left: " + (20) + "px; text-align: center; color: #000;\">" +
                            "'"+context.getString(R.string.app_name)+"' "+
                            context.getResources().getString(R.string.text_fotterLogoSuffix) +
                            "</div>"
            );
        } catch (IOException e) {
            // footer
        }
    }


    private static String escapeHtml(Object value) {
        // Takes any object so that ContentValues.get() results can be passed directly.
        // String.valueOf turns null into the text "null" before encoding.
        return TextUtils.htmlEncode(String.valueOf(value));
    }

    /**
     * Loads an HTML resource from raw resources.
     */
    private static String readRawResource(Context context, int resId) {
        // Builds the template text line by line, adding a '\n' after each line, including the last
        // one.
        StringBuilder str = new StringBuilder();

        try {
            Resources res = context.getResources();
            // Both streams are closed by try-with-resources. An IOException makes the method
            // return null instead of partial text.
            try (InputStream in_s = res.openRawResource(resId);
                 BufferedReader buff = new BufferedReader(new InputStreamReader(in_s, "UTF-8"))) {
                String line;
                while ((line = buff.readLine()) != null) {
                    str.append(line);
                    str.append('\n');
                }
            }
        } catch( IOException e) {
            // error
            return null;
        }
        return str.toString();
    }
}
