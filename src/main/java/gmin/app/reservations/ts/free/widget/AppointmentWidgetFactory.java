/*
 * Draws one day of appointments as a single bitmap timeline for an app-widget list row. The
 * factory keeps a one-entry item list, rebuilt on create and on every data change, so the host
 * asks getViewAt only for position 0. getViewAt reads the shown day from MyAppWidgetProvider and
 * the slot size and label settings from SettingsStore, loads that day's active appointments
 * through AppointmentDao and works out the covered time range. It then draws the time labels, an
 * outer frame and one gradient box per appointment with icons and a label, and wraps the bitmap in
 * a RemoteViews with a click fill-in intent. A ReservationDb is opened for each call and closed in
 * a finally block.
 */
package gmin.app.reservations.ts.free.widget;

import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import gmin.app.reservations.servant.free.R;
import gmin.app.reservations.servant.free.DateTimeFormats;
import gmin.app.reservations.servant.free.SettingsStore;
import gmin.app.reservations.servant.free.ServantDb;
import gmin.app.reservations.servant.free.UserRepository;
import gmin.app.reservations.servant.free.AppointmentDao;
import gmin.app.reservations.servant.free.ReservationDb;
import gmin.app.reservations.servant.free.RowValues;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

/**
 * Every row it produces uses the app_widget_row layout, and all real work happens in getViewAt,
 * which re-reads the database each time it is called.
 */
public class AppointmentWidgetFactory implements RemoteViewsService.RemoteViewsFactory {

    private Context context = null;
    /**
     * Holds one placeholder entry while the factory is alive, so getCount returns 1 after onCreate
     * or onDataSetChanged and 0 after onDestroy.
     */
    private List<Integer> items = new ArrayList<Integer>();
    private int appWidgetId;

    String storageTag = "tdp";
    String storageKey = "lm";


    public AppointmentWidgetFactory(Context ctx, Intent intent) {

        context = ctx;
        // Falls back to AppWidgetManager.INVALID_APPWIDGET_ID when the launching intent carries no
        // widget id.
        appWidgetId = intent.getIntExtra(
                AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);

    }

    /**
     * Both onCreate and onDataSetChanged only rebuild the placeholder list; appointments are read
     * later, in getViewAt.
     */
    @Override
    public void onCreate() {

        refresh();
    }

    @Override
    public void onDataSetChanged() {

        refresh();
    }

    @Override
    public void onDestroy() {

        // Emptying the list makes getCount return 0, so the host asks for no more rows.
        items.clear();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id; hasStableIds returns false, so the host does not rely on
        // these ids.
        return position;
    }

    @Override
    public RemoteViews getLoadingView() {
        // Returning null lets the host show its default loading view while getViewAt runs.
        return null;
    }

    /**
     * The drawing does not depend on position; position only ends up in the click fill-in intent.
     */
    @Override
    public RemoteViews getViewAt(int position) {
        Typeface tfBold = Typeface.create(Typeface.DEFAULT, Typeface.BOLD);
        Typeface tf = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
        // Width sets the bitmap width; height is used only to stretch the bitmap on a day with no
        // appointments.
        int w = MyAppWidgetProvider.getWidgetWidth(context);
        int h = MyAppWidgetProvider.getWidgetHeight(context);

        int btnH = context.getResources().getDimensionPixelSize(R.dimen.appointment_item_btn_minHeight);
        int margin = context.getResources().getDimensionPixelSize(R.dimen.appointment_btn_margin);

        // Slot size in minutes, 30 unless the setting parses as an integer; it sets both the label
        // step and the row-to-minutes scale.
        int timeSlot = 30;
        try {
            timeSlot = Integer.parseInt(SettingsStore.getConfigValue(context,
                    context.getString(R.string.app_cfg_param_time_slot_size)));
        } catch (Exception e) {
            // keep the default slot size
        }
        new LinearLayout(context);

        // Today's date and clock time are captured before calen is moved to the shown day; they
        // drive isToday and the highlight of the current slot.
        Calendar calen = Calendar.getInstance();
        int today_year = calen.get(Calendar.YEAR);
        int today_doy = calen.get(Calendar.DAY_OF_YEAR);
        int today_hh = calen.get(Calendar.HOUR_OF_DAY);
        int today_MM = calen.get(Calendar.MINUTE);

        // Day shown by the widget:
        calen.setTimeInMillis(MyAppWidgetProvider.getCurrentTimeMillis());

        boolean isToday = false;
        if (calen.get(Calendar.YEAR) == today_year &&
                calen.get(Calendar.DAY_OF_YEAR) == today_doy) {
            isToday = true;
        }

        // Reset secs and mins:
        calen.set(Calendar.SECOND, 0);
        calen.set(Calendar.MINUTE, 0);
        // Set hour to 9, used as the reset point of the shown day:
        calen.set(Calendar.HOUR_OF_DAY, 9);
        // 9:00 of the shown day is kept as a base; calen is reset to it before each hour and
        // minute are set, so timeFrom and timeLast both fall on the shown date.
        long minutesAdder9h = calen.getTimeInMillis();

        // Every return below, including the early empty views, passes through the finally block
        // that closes this database.
        ReservationDb rsvDb = new ReservationDb(context);
        try {
        HashMap<Long, Integer> id2Const_map = null;
        HashMap<Long, String> id2Name_map;
        try {
            // If either lookup throws, both maps become null; id2Name_map can only be null
            // together with id2Const_map, so the check below guards both.
            id2Const_map = ServantDb.mapIdToConstId(context, rsvDb);
            id2Name_map = ServantDb.mapIdToName(context, rsvDb);
        } catch (Exception e) {
            id2Const_map = null;
            id2Name_map = null;
        }

        // No servant mapping means nothing can be coloured or named, so an empty row is shown.
        if (id2Const_map == null || 0 == id2Const_map.size()) {
            return createEmptyView();
        }

        // The month is passed as Calendar.MONTH, which counts from 0.
        List<RowValues> ra = AppointmentDao.getActiveAppointmentsOfDay(context, rsvDb, calen.get(Calendar.YEAR),
                calen.get(Calendar.MONTH), calen.get(Calendar.DAY_OF_MONTH));

        // Time range covered by the day's appointments, in minutes from midnight:
        int absMinuteFromMidnightMIN = 24 * 60;
        // MIN starts at 1440 and MAX at 0, so the first appointment sets both. Example: 9:30 for
        // 45 min gives start 570 and end 615; 23:30 for 60 min gives end 1500, clipped to 1440.
        int absMinuteFromMidnightMAX = 0;
        boolean hasReminder = false;
        boolean hasSmsReminder = false;
        for (RowValues rValue : ra) {
            // A reminder mode above -1 counts as a set reminder; one such appointment is enough to
            // load the matching icon.
            if (rValue.getValues().getAsInteger(context.getString(R.string.tc_reminder_mode)) > -1) {
                hasReminder = true;
            }
            if (rValue.getValues().getAsInteger(context.getString(R.string.tc_sms_reminder_mode)) > -1) {
                hasSmsReminder = true;
            }

            int tmpVal = rValue.getValues().getAsInteger(context.getString(R.string.tc_appointment_hour)) * 60 +
                    rValue.getValues().getAsInteger(context.getString(R.string.tc_appointment_minute));

            if (tmpVal < absMinuteFromMidnightMIN) {
                absMinuteFromMidnightMIN = tmpVal;
            }

            int endVal = tmpVal + rValue.getValues().getAsInteger(context.getString(R.string.tc_appointment_duration));

            if (endVal > 24 * 60) {
                endVal = 24 * 60;
            }

            if (endVal > absMinuteFromMidnightMAX) {
                absMinuteFromMidnightMAX = endVal;
            }
        }
        // Minutes are split into hour and minute, e.g. 570 gives 9:30 and 1440 gives 24:00.
        int from_hh = absMinuteFromMidnightMIN / 60;
        int from_MM = absMinuteFromMidnightMIN % 60;
        int to_hh = absMinuteFromMidnightMAX / 60;
        int to_MM = absMinuteFromMidnightMAX % 60;

        // With no appointments the loop leaves MIN=1440 and MAX=0, so the range is replaced by six
        // slots from the configured start hour. Example: setting "8:00" with 30-minute slots gives
        // 180 minutes, so 8:00 to 11:00.
        if (0 == ra.size()) {
            try {
                // Empty day: show 6 slots starting at the configured hour
                from_hh = Integer.parseInt(SettingsStore.getConfigValue(context,
                        context.getString(R.string.app_cfg_param_show_from_hour)).split(":")[0].trim());
                int emptyRange = timeSlot * 6;
                from_MM = 0;
                to_hh = emptyRange / 60 + from_hh;
                to_MM = emptyRange % 60;
            } catch (Exception e) {
                // A missing or unparsable setting falls back to 10:00 to 18:00; both minute parts
                // are already 0, since 1440 % 60 and 0 % 60 are 0.
                to_hh = 18;
                from_hh = 10;
            }
        }

        // calen still sits at 9:00 of the shown day here, so only the hour and minute change.
        calen.set(Calendar.MINUTE, from_MM);
        calen.set(Calendar.HOUR_OF_DAY, from_hh);
        long timeFrom = calen.getTimeInMillis();

        calen.setTimeInMillis(minutesAdder9h);
        calen.set(Calendar.MINUTE, to_MM);
        // A lenient Calendar turns hour 24 into midnight of the next day, so a range ending at
        // 1440 gives a timeLast exactly 24 hours after that day's 0:00.
        calen.set(Calendar.HOUR_OF_DAY, to_hh);
        long timeLast = calen.getTimeInMillis();

        calen.setTimeInMillis(minutesAdder9h);

        // Output bitmap height: one row per time slot plus half a row
        int bitmapHeight = (int) ((timeLast - timeFrom) / 60000L) / timeSlot * btnH + btnH / 2;

        // An empty day on a widget taller than two rows fills the widget height minus one and a
        // half rows.
        if (ra.size() == 0 && h > btnH * 2) {
            bitmapHeight = h - (int) (btnH * 1.5);
        }

        // Too short a bitmap, or a zero row height from resources, yields an empty row.
        if (bitmapHeight < btnH || bitmapHeight == 0 || btnH == 0) {
            return createEmptyView();
        }

        BitmapFactory.Options opts = new BitmapFactory.Options();
        // inScaled false decodes the icons at their resource pixel size; they are scaled into the
        // target frame when drawn anyway.
        opts.inScaled = false;
        RectF frame = new RectF();

        // Icons are decoded only when at least one appointment uses them; each row checks them for
        // null before drawing.
        Bitmap bitmap_bell = hasReminder
                ? BitmapFactory.decodeResource(context.getResources(), R.drawable.bell, opts)
                : null;
        Bitmap bitmap_auto_sms_gray = null;
        if (hasSmsReminder) {
            bitmap_auto_sms_gray = BitmapFactory.decodeResource(context.getResources(), R.drawable.auto_sms_gray, opts);
        }

        Paint paintText = new Paint();
        paintText.setColor(0xFFFFFFFF);
        paintText.setStyle(Paint.Style.FILL);
        paintText.setTextAlign(Paint.Align.RIGHT);
        paintText.setTextSize((int) (context.getResources().getDimensionPixelSize(R.dimen.app_default_textSize) * 1.0));
        paintText.setAntiAlias(true);

        // Labels are measured with the bold 1.1x font on today's view, because the highlighted
        // label uses it, so the widest possible label still fits left of the frame.
        calen.setTimeInMillis(timeFrom);
        if (isToday) {
            paintText.setTypeface(tfBold);
            paintText.setTextSize((int) (context.getResources().getDimensionPixelSize(R.dimen.app_default_textSize) * 1.1));
        }

        // Widest time label:
        int measurementUpperBox = 0;
        // Walks from timeFrom to timeLast inclusive in slot steps, keeping the widest formatted
        // label in pixels.
        while (calen.getTimeInMillis() <= timeLast) {
            if (measurementUpperBox < paintText.measureText(DateTimeFormats.formatTimeOfDay(context, calen))) {
                measurementUpperBox = (int) paintText.measureText(DateTimeFormats.formatTimeOfDay(context, calen));
            }
            calen.add(Calendar.MINUTE, timeSlot);
        }

        if (isToday) {
            paintText.setTypeface(tf);
            paintText.setTextSize((int) (context.getResources().getDimensionPixelSize(R.dimen.app_default_textSize) * 1.0));
        }

        // Time labels are right-aligned, so this x is the right edge of every label, one dialog
        // padding past the widest label.
        int timeLabelRight = measurementUpperBox + context.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding);

        calen.setTimeInMillis(minutesAdder9h);
        calen.setTimeInMillis(timeFrom);

        Bitmap bmpOut;
        Canvas canvasOut;
        try {
            // Any failure creating the bitmap, such as a zero width, yields an empty row.
            bmpOut = Bitmap.createBitmap(w, bitmapHeight, Bitmap.Config.ARGB_8888);
            canvasOut = new Canvas(bmpOut);
        } catch (Exception e) {
            return createEmptyView();
        }

        // The label loop stops once a step crosses into the next day or past hour to_hh; the
        // counter cap of 350 bounds it. The baseline of label n sits at n*btnH, so the first
        // label's baseline is one row down.
        int dayCounter = calen.get(Calendar.DAY_OF_MONTH);
        int counter = 0;
        // Set once the first slot at or after the current time is highlighted:
        boolean isIntraPaint = false;

        // Draw the time labels:
        while (calen.get(Calendar.HOUR_OF_DAY) <= to_hh && calen.get(Calendar.DAY_OF_MONTH) == dayCounter) {
            counter++;
            if (counter > 350) {
                break;
            }
            // The slot start in minutes from midnight, compared with the current time to find the
            // first slot not yet past.
            int personTimeScore = calen.get(Calendar.HOUR_OF_DAY) * 60 + calen.get(Calendar.MINUTE);

            // An empty day draws grey labels; on today, the first slot at or after now is drawn
            // bold, light blue and 1.1x, and isIntraPaint keeps that to one label; the rest are
            // white.
            if (0 == ra.size()) {
                paintText.setColor(0xFFCCCCCC);
                paintText.setTypeface(tf);
            } else if (isToday && !isIntraPaint &&
                    personTimeScore >= (today_hh * 60 + today_MM)) {
                paintText.setColor(0xFFAAE7FF);
                paintText.setTypeface(tfBold);
                paintText.setTextSize((int) (context.getResources().getDimensionPixelSize(R.dimen.app_default_textSize) * 1.1));
                isIntraPaint = true;
            } else {
                paintText.setColor(0xFFFFFFFF);
                paintText.setTypeface(tf);
                paintText.setTextSize((int) (context.getResources().getDimensionPixelSize(R.dimen.app_default_textSize) * 1.0));
            }
            // On an empty day the fourth label and later show "..." in place of a time.
            canvasOut.drawText(ra.size() == 0 && counter >= 4 ? "..." : DateTimeFormats.formatTimeOfDay(context, calen),
                    timeLabelRight,
                    counter * btnH, paintText);
            calen.add(Calendar.MINUTE, timeSlot);
        }

        // Outer frame right of the time labels:
        Paint mBordersPaint = new Paint();
        mBordersPaint.setStyle(Paint.Style.STROKE);
        mBordersPaint.setStrokeCap(Paint.Cap.ROUND);
        mBordersPaint.setStrokeWidth(1f);
        mBordersPaint.setColor(0xFFFFFFFF);
        mBordersPaint.setStrokeJoin(Paint.Join.ROUND);
        mBordersPaint.setStrokeCap(Paint.Cap.ROUND);
        mBordersPaint.setAntiAlias(true);

        int xShift = context.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding);

        // The frame spans from one padding right of the labels to 2 px from the right edge, and
        // from just under y=2 to just above the bitmap bottom.
        float newleft = timeLabelRight + xShift;
        float newbottom = bitmapHeight - 0.4f;
        float newright = w - 2.0f;

        Path pathLeftHigh = new Path();
        pathLeftHigh.moveTo(newleft, newbottom);
        pathLeftHigh.lineTo(newleft, 2 - 0.1f);
        pathLeftHigh.lineTo(newright, 2 - 0.1f);
        pathLeftHigh.lineTo(newright, newbottom);
        pathLeftHigh.lineTo(newleft, newbottom);
        pathLeftHigh.close();
        canvasOut.drawPath(pathLeftHigh, mBordersPaint);

        Paint paint_inner = new Paint();
        paint_inner.setColor(0xFFFFFFFF);
        paint_inner.setStyle(Paint.Style.FILL);
        paint_inner.setTextAlign(Paint.Align.RIGHT);
        paint_inner.setTextSize((int) (context.getResources().getDimensionPixelSize(R.dimen.app_default_textSize) * 0.9));
        paint_inner.setAntiAlias(true);

        Paint bkg = new Paint(Paint.ANTI_ALIAS_FLAG);

        // The gradient runs from the group's high colour at the top to its low colour from 38% of
        // the box height downwards; applyGroupColors refills the colours for each appointment.
        int[] colorInners = new int[3];
        float[] gradientStops = {0.0f, 0.38f, 1.0f};
        // Boxes start three paddings right of the labels, inside the frame that starts one padding
        // right of them, and end 10 px from the right edge.
        int xOff = timeLabelRight + xShift * 3;
        int backBoxRight = w - 10;

        bkg.setTextSize(context.getResources().getDimensionPixelSize(R.dimen.app_default_textSize));
        // Icon sizes:
        int bm = (int) (0.41 * btnH);
        int paddedWH = (int) (btnH * 0.48);

        for (RowValues rValue : ra) {
            // The servant id maps to a group constant that selects the colours; a constant
            // matching no group leaves the previous appointment's colours, or zeros for the first
            // one.
            applyGroupColors(colorInners, id2Const_map.get(rValue.getValues().getAsLong(context.getString(R.string.tc_appointment_servant_id))));

            // Slot index of the start relative to the range start. Example: range from 9:30,
            // appointment at 10:45, 30-minute slots: (60+45-30)/30 = 75/30 = 2.
            int hShift = ((rValue.getValues().getAsInteger(context.getString(R.string.tc_appointment_hour)) - from_hh) * 60 +
                    rValue.getValues().getAsInteger(context.getString(R.string.tc_appointment_minute)) - from_MM) / timeSlot;

            int startMinute = rValue.getValues().getAsInteger(context.getString(R.string.tc_appointment_hour)) * 60 +
                    rValue.getValues().getAsInteger(context.getString(R.string.tc_appointment_minute));

            int durationER = rValue.getValues().getAsInteger(context.getString(R.string.tc_appointment_duration));
            int afterTime = startMinute + durationER;

            // Cut appointments running past midnight:
            if (24 * 60 < afterTime) {
                afterTime -= 24 * 60;
                durationER -= afterTime;
                if (durationER < 0) {
                    durationER = 0;
                }
            }

            hShift *= btnH;

            // The box starts a third of a row below its slot line, and its height scales the
            // duration by btnH per slot, less one margin. Example: btnH 60, 30-minute slots, 45
            // min at slot 2: top 20+120 = 140, bottom 90+140-margin.
            int boxTop = btnH / 3 + hShift;
            int backBoxBottom = durationER * btnH / timeSlot + boxTop - margin;

            // A vertical gradient from the box top to its bottom; CLAMP keeps the end colours
            // outside that span.
            bkg.setShader(new LinearGradient(xOff, boxTop, xOff, backBoxBottom, colorInners,
                    gradientStops, Shader.TileMode.CLAMP));

            Path pathLeftFill = new Path();
            pathLeftFill.moveTo(xOff, backBoxBottom);
            pathLeftFill.lineTo(xOff, boxTop);
            pathLeftFill.lineTo(backBoxRight, boxTop);
            pathLeftFill.lineTo(backBoxRight, backBoxBottom);
            pathLeftFill.lineTo(xOff, backBoxBottom);
            pathLeftFill.close();

            canvasOut.drawPath(pathLeftFill, bkg);

            // The bell sits in the box's top-left corner, inset by margin, paddedWH wide and bm
            // high.
            if (rValue.getValues().getAsInteger(context.getString(R.string.tc_reminder_mode)) > -1
                    && null != bitmap_bell) {
                float x1 = xOff + margin;
                float y1 = boxTop + margin;
                float x2 = xOff + margin + paddedWH;
                float y2 = boxTop + margin + bm;
                try {
                    frame.set(x1, y1, x2, y2);
                    canvasOut.drawBitmap(bitmap_bell, null, frame, paint_inner);
                } catch (Exception e) {
                    // icon is optional
                }
            }
            // The SMS icon sits below the bell's space, bm square, two margins in from the box's
            // left edge.
            if (rValue.getValues().getAsInteger(context.getString(R.string.tc_sms_reminder_mode)) > -1
                    && null != bitmap_auto_sms_gray) {
                int smsLeft = margin * 2 + xOff;
                int smsTop = boxTop + bm + margin * 3;
                float x1 = smsLeft;
                float y1 = smsTop;
                float x2 = smsLeft + bm;
                float y2 = smsTop + bm;
                try {
                    frame.set(x1, y1, x2, y2);
                    canvasOut.drawBitmap(bitmap_auto_sms_gray, null, frame, paint_inner);
                } catch (Exception e) {
                    // icon is optional
                }
            }

            // Room left for the label:
            int boxWidth = backBoxRight - xOff;
            // Room for the label is the box width less one row height, and less one more icon
            // width when either icon is shown; it never goes below 0.
            int textRoom = boxWidth - btnH;
            if (rValue.getValues().getAsInteger(context.getString(R.string.tc_reminder_mode)) > -1 ||
                    rValue.getValues().getAsInteger(context.getString(R.string.tc_sms_reminder_mode)) > -1) {
                textRoom = boxWidth - bm - btnH;
            }
            if (textRoom < 0) {
                textRoom = 0;
            }

            // The servant name comes from id2Name_map and is the fallback label; resolveLabel may
            // replace it with the title or the person names.
            String printableText = resolveLabel(context, rsvDb, rValue.getRowId(),
                    rValue.getValues().getAsString(context.getString(R.string.tc_appointment_title)),
                    rValue.getValues().getAsString(context.getString(R.string.tc_rsv_persons_list)),
                    id2Name_map.get(rValue.getValues().getAsLong(context.getString(R.string.tc_appointment_servant_id))));

            // Cuts two characters per step until the text fits or 1000 steps pass; text shorter
            // than three characters becomes empty. "..." is added after the loop, so the drawn
            // text can be wider than textRoom by the ellipsis.
            int textWidth = (int) paint_inner.measureText(printableText);
            boolean cut = false;
            int lim = 0;
            while (textWidth > textRoom && ++lim <= 1000) {
                if (printableText.length() < 3) {
                    printableText = "";
                } else {
                    printableText = printableText.substring(0, printableText.length() - 2);
                }
                textWidth = (int) paint_inner.measureText(printableText);
                cut = true;
            }
            if (cut) {
                printableText += "...";
            }

            // paint_inner is right-aligned, so x is the right edge: the centre plus half the text
            // width. Without icons the text centres in the box, shifted by one padding; with icons
            // it centres in the span from xOff+2*bm to the box's right edge.
            if (rValue.getValues().getAsInteger(context.getString(R.string.tc_reminder_mode)) <= -1
                    && rValue.getValues().getAsInteger(context.getString(R.string.tc_sms_reminder_mode)) <= -1) {
                canvasOut.drawText(printableText,
                        xOff + boxWidth / 2 + textWidth / 2 + xShift,
                        boxTop + (backBoxBottom - boxTop) / 2 + paint_inner.getTextSize() / 2.0f,
                        paint_inner);
            } else {
                // Center the label right of the icons:
                int textLeft = xOff + bm * 2;
                canvasOut.drawText(printableText,
                        textLeft + (backBoxRight - textLeft) / 2 + textWidth / 2,
                        boxTop + (backBoxBottom - boxTop) / 2 + paint_inner.getTextSize() / 2.0f,
                        paint_inner);
            }
        }

        // Each row uses the app_widget_row layout, and the image view is shown with the finished
        // bitmap.
        RemoteViews rv1 = new RemoteViews(context.getPackageName(), R.layout.app_widget_row);
        rv1.setViewVisibility( R.id.widget_row_image, View.GONE );
        rv1.setImageViewBitmap( R.id.widget_row_image, bmpOut );
        rv1.setViewVisibility( R.id.widget_row_image, View.VISIBLE );

        // Fill-in intent carrying the clicked row position:
        Bundle bundle = new Bundle();
        // The row position is stored under key "132"; the host merges this fill-in intent into the
        // row's pending-intent template when the image is tapped.
        bundle.putInt("132", position);
        Intent fillInIntent = new Intent();
        fillInIntent.putExtras(bundle);
        rv1.setOnClickFillInIntent(R.id.widget_row_image, fillInIntent);

        return rv1;
        } finally {
            // Closes the database on every exit from getViewAt, including a thrown exception.
            rsvDb.close();
        }
    }

    /**
     * A label config equal to OPT_LABEL_USE_TITLE uses the title, or the person names when the
     * title is empty, and the servant name if both are empty. OPT_LABEL_USE_NAME uses the person
     * names, or the servant name when there are none. Any other value keeps the servant name, and
     * null becomes "". A non-numeric config makes Integer.parseInt throw out of getViewAt.
     */
    private String resolveLabel(Context ctx, ReservationDb  mDbh,
                                      long id, String title, String subscribers2, String nameServant){

    String _appLabelCfg = SettingsStore.getConfigValue(ctx,
            ctx.getString            (R.string.app_cfg_param_use_as_label) );

    int _optLabelId = Integer.parseInt(_appLabelCfg);

    String resultLabel = nameServant;
    String personsList = "";

    if(_optLabelId == ctx.getResources().getInteger(R.integer.OPT_LABEL_USE_TITLE) ){
        if(title.length() == 0)
            title = buildPersonNames(ctx, mDbh, subscribers2);

        if(title.length() != 0){
            resultLabel = title;
        }
    }
    else if(_optLabelId == ctx.getResources().getInteger(R.integer.OPT_LABEL_USE_NAME) ) {
        personsList = buildPersonNames(ctx, mDbh, subscribers2);
        if (personsList.length() != 0) {
            resultLabel = personsList;
        }
    }
        if(resultLabel==null)
        resultLabel = "";

        return resultLabel;
    }

    /**
     * Loads each id from the parsed list and joins the names with ", ", each as "surname name",
     * with the space only when both are present; ids with no user record are skipped. Example: two
     * users give "surnameA nameA, surnameB".
     */
    private static String buildPersonNames(Context ctx, ReservationDb  mDbh, String subscribers2){
        String _personsList = "";
        String _persoName = "";

        ArrayList<Long> _personIds = AppointmentDao.parseIdList(subscribers2);

        if(_personIds.size() > 0)
        for(Long idUser :_personIds ){
            ContentValues userValues = UserRepository.loadUserBrief(idUser, ctx, mDbh);
            if(null == userValues){
                continue;
            }

            _persoName = "";
            // The separator goes in before every name after the first, so a user with both fields
            // empty still adds ", " to the list.
            if (_personsList.length() > 0)
                _personsList += ", ";

            if (userValues.getAsString(ctx.getString(R.string.tc_user_surname)).length() > 0) {
                _persoName += userValues.getAsString(ctx.getString(R.string.tc_user_surname));
                if (userValues.getAsString(ctx.getString(R.string.tc_user_name)).length() > 0)
                    _persoName += " ";
            }
            if (userValues.getAsString(ctx.getString(R.string.tc_user_name)).length() > 0) {
                _persoName += userValues.getAsString(ctx.getString(R.string.tc_user_name));
            }
            _personsList += _persoName;
        }

        return _personsList;
    }

    private RemoteViews createEmptyView(){
        // A bare row with no bitmap, used whenever nothing can be drawn.
        return new RemoteViews(context.getPackageName(), R.layout.app_widget_row);
    }

    private void refresh(){

        // Only the item list is rebuilt; the next getViewAt call reads fresh appointments.
        resetItems(context);
    }

    // The widget list has a single row showing the whole day
    private void resetItems(Context ctx){
        ArrayList<Integer> newItems = new ArrayList<Integer>();
        newItems.clear();
        items.clear();
        newItems.add(0, 0);
        // One row, item 0, which getViewAt draws as the whole day.
        items.addAll(newItems);
    }

    @Override
    public int getViewTypeCount() {
        // A single view type, because every row and the empty view inflate the same app_widget_row
        // layout.
        return 1;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are positions, so the host is told not to treat them as stable.
        return false;
    }

    // Gradient colors of the servant group
    private void applyGroupColors(int[] colors, int id) {


        // Matches the group constant against the SERVANT1 to SERVANT15 constant ids; a match
        // writes the high colour to index 0 and the low colour to indexes 1 and 2. No match leaves
        // the array as it was.
        if ( id == context.getResources().getInteger(R.integer.SERVANT1_CONST_ID) ) {
            colors[0] = context.getResources().getColor(R.color.cu_group1_hColor);
            colors[1] = context.getResources().getColor(R.color.cu_group1_lColor);
            colors[2] = context.getResources().getColor(R.color.cu_group1_lColor);
        }else if ( id == context.getResources().getInteger(R.integer.SERVANT2_CONST_ID) ) {
            colors[0] = context.getResources().getColor(R.color.cu_group2_hColor);
            colors[1] = context.getResources().getColor(R.color.cu_group2_lColor);
            colors[2] = context.getResources().getColor(R.color.cu_group2_lColor);
        }else if ( id == context.getResources().getInteger(R.integer.SERVANT3_CONST_ID) ) {
            colors[0] = context.getResources().getColor(R.color.cu_group3_hColor);
            colors[1] = context.getResources().getColor(R.color.cu_group3_lColor);
            colors[2] = context.getResources().getColor(R.color.cu_group3_lColor);
        }else if ( id == context.getResources().getInteger(R.integer.SERVANT4_CONST_ID) ) {
            colors[0] = context.getResources().getColor(R.color.cu_group4_hColor);
            colors[1] = context.getResources().getColor(R.color.cu_group4_lColor);
            colors[2] = context.getResources().getColor(R.color.cu_group4_lColor);
        }else if ( id == context.getResources().getInteger(R.integer.SERVANT5_CONST_ID) ) {
            colors[0] = context.getResources().getColor(R.color.cu_group5_hColor);
            colors[1] = context.getResources().getColor(R.color.cu_group5_lColor);
            colors[2] = context.getResources().getColor(R.color.cu_group5_lColor);
        }else if ( id == context.getResources().getInteger(R.integer.SERVANT6_CONST_ID) ) {
            colors[0] = context.getResources().getColor(R.color.cu_group6_hColor);
            colors[1] = context.getResources().getColor(R.color.cu_group6_lColor);
            colors[2] = context.getResources().getColor(R.color.cu_group6_lColor);
        }else if ( id == context.getResources().getInteger(R.integer.SERVANT7_CONST_ID) ) {
            colors[0] = context.getResources().getColor(R.color.cu_group7_hColor);
            colors[1] = context.getResources().getColor(R.color.cu_group7_lColor);
            colors[2] = context.getResources().getColor(R.color.cu_group7_lColor);
        }else if ( id == context.getResources().getInteger(R.integer.SERVANT8_CONST_ID) ) {
            colors[0] = context.getResources().getColor(R.color.cu_group8_hColor);
            colors[1] = context.getResources().getColor(R.color.cu_group8_lColor);
            colors[2] = context.getResources().getColor(R.color.cu_group8_lColor);
        }else if ( id == context.getResources().getInteger(R.integer.SERVANT9_CONST_ID) ) {
            colors[0] = context.getResources().getColor(R.color.cu_group9_hColor);
            colors[1] = context.getResources().getColor(R.color.cu_group9_lColor);
            colors[2] = context.getResources().getColor(R.color.cu_group9_lColor);
        }else if ( id == context.getResources().getInteger(R.integer.SERVANT10_CONST_ID) ) {
            colors[0] = context.getResources().getColor(R.color.cu_group10_hColor);
            colors[1] = context.getResources().getColor(R.color.cu_group10_lColor);
            colors[2] = context.getResources().getColor(R.color.cu_group10_lColor);
        }else if ( id == context.getResources().getInteger(R.integer.SERVANT11_CONST_ID) ) {
            colors[0] = context.getResources().getColor(R.color.cu_group11_hColor);
            colors[1] = context.getResources().getColor(R.color.cu_group11_lColor);
            colors[2] = context.getResources().getColor(R.color.cu_group11_lColor);
        }else if ( id == context.getResources().getInteger(R.integer.SERVANT12_CONST_ID) ) {
            colors[0] = context.getResources().getColor(R.color.cu_group12_hColor);
            colors[1] = context.getResources().getColor(R.color.cu_group12_lColor);
            colors[2] = context.getResources().getColor(R.color.cu_group12_lColor);
        }else if ( id == context.getResources().getInteger(R.integer.SERVANT13_CONST_ID) ) {
            colors[0] = context.getResources().getColor(R.color.cu_group13_hColor);
            colors[1] = context.getResources().getColor(R.color.cu_group13_lColor);
            colors[2] = context.getResources().getColor(R.color.cu_group13_lColor);
        }else if ( id == context.getResources().getInteger(R.integer.SERVANT14_CONST_ID) ) {
            colors[0] = context.getResources().getColor(R.color.cu_group14_hColor);
            colors[1] = context.getResources().getColor(R.color.cu_group14_lColor);
            colors[2] = context.getResources().getColor(R.color.cu_group14_lColor);
        }else if ( id == context.getResources().getInteger(R.integer.SERVANT15_CONST_ID) ) {
            colors[0] = context.getResources().getColor(R.color.cu_group15_hColor);
            colors[1] = context.getResources().getColor(R.color.cu_group15_lColor);
            colors[2] = context.getResources().getColor(R.color.cu_group15_lColor);
        }


    }

}
