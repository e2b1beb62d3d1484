package gmin.app.reservations.ts.free.widget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViewsService;

import gmin.app.reservations.servant.free.R;

/**
 * Serves the home-screen widget's list: one AppointmentWidgetFactory per widget. Declared with
 * android.permission.BIND_REMOTEVIEWS.
 */
public class WidgetService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new AppointmentWidgetFactory(getApplicationContext(), intent);
    }

    /** Makes every placed widget redraw its day (the data behind it changed). */
    public static void refresh(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        if (manager == null) return;
        int[] ids = manager.getAppWidgetIds(new ComponentName(context, MyAppWidgetProvider.class));
        if (ids == null || ids.length == 0) return;
        manager.notifyAppWidgetViewDataChanged(ids, R.id.widget_list);
    }
}
