package gmin.app.reservations.ts.free.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.widget.RemoteViews;

import gmin.app.reservations.servant.free.CsAppStartActivity;
import gmin.app.reservations.servant.free.R;

/**
 * The home-screen day widget: its list is served by WidgetService (AppointmentWidgetFactory draws
 * the shown day as one row); a tap opens the app. The widget's size, reported by the host, is kept
 * in preferences for the factory's drawing.
 */
public class MyAppWidgetProvider extends AppWidgetProvider {

    private static final String PREFS = "tdp";
    private static final String KEY_WIDTH = "ww";
    private static final String KEY_HEIGHT = "wh";
    // Size in dp used until the host reports one: a 4 x 2 cell widget.
    private static final int DEFAULT_WIDTH_DP = 250;
    private static final int DEFAULT_HEIGHT_DP = 110;

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            storeSize(context, manager.getAppWidgetOptions(appWidgetId));
            updateWidget(context, manager, appWidgetId);
        }
        manager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.widget_list);
        super.onUpdate(context, manager, appWidgetIds);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager manager, int appWidgetId, Bundle newOptions) {
        storeSize(context, newOptions);
        manager.notifyAppWidgetViewDataChanged(new int[]{appWidgetId}, R.id.widget_list);
        super.onAppWidgetOptionsChanged(context, manager, appWidgetId, newOptions);
    }

    private static void updateWidget(Context context, AppWidgetManager manager, int appWidgetId) {
        Intent serviceIntent = new Intent(context, WidgetService.class);
        serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // A distinct data Uri per widget, so each gets its own factory.
        serviceIntent.setData(Uri.parse(serviceIntent.toUri(Intent.URI_INTENT_SCHEME)));

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.app_widget);
        views.setRemoteAdapter(R.id.widget_list, serviceIntent);

        // The row's fill-in intent (extra "132") is merged into this template: it opens the app.
        Intent openIntent = new Intent(context, CsAppStartActivity.class);
        openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent template = PendingIntent.getActivity(context, appWidgetId, openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        views.setPendingIntentTemplate(R.id.widget_list, template);

        manager.updateAppWidget(appWidgetId, views);
    }

    private static void storeSize(Context context, Bundle options) {
        int w = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 0);
        int h = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 0);
        SharedPreferences.Editor ed = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
        if (w > 0) ed.putInt(KEY_WIDTH, w);
        if (h > 0) ed.putInt(KEY_HEIGHT, h);
        ed.apply();
    }

    private static int dpToPx(Context context, int dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /** Widget width in pixels. */
    public static int getWidgetWidth(Context context) {
        return dpToPx(context, context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(KEY_WIDTH, DEFAULT_WIDTH_DP));
    }

    /** Widget height in pixels. */
    public static int getWidgetHeight(Context context) {
        return dpToPx(context, context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(KEY_HEIGHT, DEFAULT_HEIGHT_DP));
    }

    /** The day the widget shows: today. */
    public static long getCurrentTimeMillis() {
        return System.currentTimeMillis();
    }
}
