package gmin.app.reservations.servant.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ZoomButtonsController;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.views.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowZoomButtonsController;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

/** What the job tests do alike: the user's steps through the app's screens, waiting for its work, and the device's parts. */
public final class TestSupport {
    private TestSupport() {
    }

    // ---- the main looper and background work

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for background work (real threads), running what they post to the main looper; the clock stands. */
    public static void waitFor(BooleanSupplier cond) {
        poll(cond, Duration.ZERO, 10000);
    }

    /** As waitFor, while the main looper's clock runs on meanwhile (for delayed posts). */
    public static void await(BooleanSupplier cond) {
        poll(cond, Duration.ofMillis(30), 15000);
    }

    private static void poll(BooleanSupplier cond, Duration step, long maxMs) {
        long end = System.currentTimeMillis() + maxMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(step);
            if (cond.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in time");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    // ---- services

    public static <S extends Service> S runService(Class<S> cls) {
        return runService(cls, null);
    }

    /** Runs the next started service of that class (and action, if given); earlier other starts are dropped. */
    public static <S extends Service> S runService(Class<S> cls, String action) {
        Intent i;
        do {
            i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            assertNotNull(cls.getSimpleName() + " " + action + " was not started", i);
        } while (!cls.getName().equals(i.getComponent().getClassName()) || action != null && !action.equals(i.getAction()));
        return run(cls, i);
    }

    /** Runs a started service as the system would: created, started, until it stops itself (or waits for the network). */
    public static <S extends Service> S run(Class<S> cls, Intent i) {
        ServiceController<S> c = Robolectric.buildService(cls, i).create().startCommand(0, 1);
        long deadline = System.currentTimeMillis() + 10000;
        while (!done(c.get()) && System.currentTimeMillis() < deadline) {
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        idle();
        if (c.get() instanceof IntentService) c.destroy(); // its worker thread ends, as on a phone
        return c.get();
    }

    /** An IntentService is done when it stops itself; the network monitor once it waits for the network. */
    private static boolean done(Service s) {
        if (s instanceof IntentService) return shadowOf(s).isStoppedBySelf();
        ConnectivityManager cm = (ConnectivityManager) s.getSystemService(Context.CONNECTIVITY_SERVICE);
        return !(s instanceof ConnMonitorSrvc) || !shadowOf(cm).getNetworkCallbacks().isEmpty();
    }

    // ---- screens

    /** The calendar's menu (the top-left button), then one of its entries; returns what the entry started. */
    public static Intent menu(CsAppMl23Activity main, int item) {
        main.findViewById(R.id.hour_btns_topSpare).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(item).performClick();
        idle();
        return shadowOf(main).getNextStartedActivity();
    }

    public static <T extends Activity> ActivityController<T> controllerFromMenu(CsAppMl23Activity main, int item, Class<T> cls) {
        return build(menu(main, item), cls);
    }

    public static <T extends Activity> T openFromMenu(CsAppMl23Activity main, int item, Class<T> cls) {
        return controllerFromMenu(main, item, cls).get();
    }

    public static AppConfigActivity openSettings(CsAppMl23Activity main) {
        return openFromMenu(main, R.id.app_opt_settings, AppConfigActivity.class);
    }

    /** Builds the screen `from` started last, checking its class. */
    public static <T extends Activity> T launch(Activity from, Class<T> cls) {
        return child(from, cls).get();
    }

    public static <T extends Activity> ActivityController<T> child(Activity from, Class<T> cls) {
        idle();
        return build(shadowOf(from).getNextStartedActivity(), cls);
    }

    /** Builds and shows the screen an intent the app started names, checking its class. */
    public static <T extends Activity> ActivityController<T> build(Intent started, Class<T> cls) {
        assertNotNull("nothing started", started);
        assertEquals(cls.getName(), started.getComponent().getClassName());
        ActivityController<T> c = Robolectric.buildActivity(cls, started).setup();
        idle();
        return c;
    }

    /** A dialog-styled screen (the pickers) returns: its caller was only paused. */
    public static void returnFromDialog(ActivityController<? extends Activity> c, Intent request, Intent data) {
        c.pause();
        shadowOf(c.get()).receiveResult(request, Activity.RESULT_OK, data);
        c.resume();
        AppStarter.settle();
    }

    /** A full-screen child returns: its caller was stopped, and restarts before the result arrives. */
    public static void returnFromScreen(ActivityController<? extends Activity> c, Intent request, int code, Intent data) {
        c.pause().stop().restart();
        shadowOf(c.get()).receiveResult(request, code, data);
        c.resume();
        AppStarter.settle();
    }

    public static void returnFromScreen(ActivityController<? extends Activity> c, Intent request, Activity child) {
        returnFromScreen(c, request, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    /** Opens a list dialog with its button and taps one of its entries. */
    public static void choose(Activity a, int button, int entry) {
        a.findViewById(button).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(entry).performClick();
        idle();
    }

    /** A one-line text dialog (password, name) opened by the view: the text typed, then OK. */
    public static void enterText(View opener, String text) {
        opener.performClick();
        idle();
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        ((android.widget.EditText) d.findViewById(R.id.name_edit)).setText(text);
        d.findViewById(R.id.ok_btn).performClick();
        idle();
    }

    /** Answers the system's permission dialog, if the screen opened one, as a user who allows; false if none was asked. */
    public static boolean allowPermissions(Activity a) {
        ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        if (request == null) return false;
        shadowOf(a.getApplication()).grantPermissions(request.requestedPermissions);
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[request.requestedPermissions.length]);
        idle();
        return true;
    }

    /** Taps the date in the DatePickerAct the request opens (moving month by month to it); returns the picker's result. */
    public static Intent pickDate(Intent request, Calendar date) {
        DatePickerAct picker = Robolectric.buildActivity(DatePickerAct.class, request).setup().get();
        int target = date.get(Calendar.YEAR) * 12 + date.get(Calendar.MONTH);
        int shown = picker.shownDate.get(Calendar.YEAR) * 12 + picker.shownDate.get(Calendar.MONTH);
        int arrow = target < shown ? R.id.date_arr_left : R.id.date_arr_right;
        for (int months = 0; months < 24; months++) {
            for (DayCell cell : views(picker.findViewById(R.id.month_days_table), DayCell.class)) {
                if (cell.hasOnClickListeners() && cell.year == date.get(Calendar.YEAR) && cell.month == date.get(Calendar.MONTH)
                        && cell.day == date.get(Calendar.DAY_OF_MONTH)) {
                    assertTrue(cell.performClick());
                    idle();
                    assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
                    return shadowOf(picker).getResultIntent();
                }
            }
            picker.findViewById(arrow).performClick();
            idle();
        }
        throw new AssertionError("date not offered");
    }

    /** The date picker the caller started for a result: the date tapped and the result handed back. */
    public static void pickDate(Activity caller, Calendar date) {
        Intent request = shadowOf(caller).getNextStartedActivityForResult().intent;
        shadowOf(caller).receiveResult(request, Activity.RESULT_OK, pickDate(request, date));
    }

    /** The app's own shared preferences. */
    public static SharedPreferences prefs() {
        Context app = RuntimeEnvironment.getApplication();
        return app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
    }

    /** A field the app keeps to itself (its state that no view shows); null for a null object. */
    public static Object field(Object o, String name) {
        return o == null ? null : field(o.getClass(), o, name);
    }

    public static Object field(Class<?> cls, Object o, String name) {
        try {
            java.lang.reflect.Field f = cls.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Moves a new appointment's form (which starts "now") to the same hour three days on, a day the seed leaves
     * empty: today "now" clashes with a seeded appointment at some hours, and a clash keeps the form from saving.
     */
    public static Calendar toFreeDay(AddAppointmentActivity form) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, 3);
        form.findViewById(R.id.date_btn).performClick();
        idle();
        pickDate(form, day);
        idle();
        return day;
    }

    // ---- views

    public static <T extends View> List<T> views(View root, Class<T> cls) {
        List<T> out = new ArrayList<>();
        if (cls.isInstance(root)) out.add(cls.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(views(((ViewGroup) root).getChildAt(i), cls));
        }
        return out;
    }

    /** Every text under the view, run together. */
    public static String allText(View v) {
        StringBuilder sb = new StringBuilder();
        for (TextView t : views(v, TextView.class)) sb.append(t.getText());
        return sb.toString();
    }

    /** Lets map animations settle and draws the screen once, as the display does (osmdroid places markers' hit boxes while drawing). */
    public static void showFrame(View v) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        View root = v.getRootView();
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /** A finger tap dy pixels above the point on the map (markers stand on their point). */
    public static void tapMap(MapView mapView, IGeoPoint point, int dy) {
        showFrame(mapView);
        Point p = mapView.getProjection().toPixels(point, null);
        long t = SystemClock.uptimeMillis();
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y - dy, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y - dy, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    // ---- the device

    /** Another app on the phone that answers the action (with the data scheme or type). */
    public static void installApp(String name, String action, String scheme, String type) {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName c = new ComponentName("com.example." + name, "com.example." + name + ".Main");
        pm.addActivityIfNotPresent(c);
        IntentFilter f = new IntentFilter(action);
        f.addCategory(Intent.CATEGORY_DEFAULT);
        if (scheme != null) f.addDataScheme(scheme);
        try {
            if (type != null) f.addDataType(type);
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new IllegalStateException(e);
        }
        pm.addIntentFilterForActivity(c, f);
    }

    /** A phone as the customer jobs need it: a dialer, an SMS app and a mail app. */
    public static void installPhoneApps() {
        installApp("dialer", Intent.ACTION_DIAL, "tel", null);
        installApp("sms", Intent.ACTION_SENDTO, "smsto", null);
        installApp("mail", Intent.ACTION_SEND, null, "message/rfc822");
    }

    public static void installPackage(String pkg) {
        PackageInfo p = new PackageInfo();
        p.packageName = pkg;
        p.applicationInfo = new ApplicationInfo();
        p.applicationInfo.packageName = pkg;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(p);
    }

    /** Robolectric's ZoomButtonsController shadow skips the constructor but not the setters that osmdroid's MapView calls. */
    @Implements(ZoomButtonsController.class)
    public static class ZoomButtonsShadow extends ShadowZoomButtonsController {
        @Implementation
        protected void setZoomInEnabled(boolean enabled) {
        }

        @Implementation
        protected void setZoomOutEnabled(boolean enabled) {
        }
    }

    /** The print framework: keeps the jobs handed to it, name and adapter (Robolectric has no PrintManager shadow). */
    @Implements(PrintManager.class)
    public static class Printer {
        public static final List<String> names = new ArrayList<>();
        public static final List<PrintDocumentAdapter> adapters = new ArrayList<>();

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
            names.add(name);
            adapters.add(adapter);
            return null;
        }

        public static void clear() {
            names.clear();
            adapters.clear();
        }
    }

    /**
     * The device's storage provider as the app meets it through DocumentsContract and DocumentFile: a file-backed
     * provider whose document ids are "primary:<path under root>", as the external storage provider names them;
     * children listing, create and delete through call(). (Robolectric's resolver calls the pre-O query form, which
     * the framework's DocumentsProvider refuses, so the contract is served here directly.)
     */
    public static class Docs extends ContentProvider {
        public static final String AUTH = "gmin.test.documents";
        /** The folder the user picks as the app's folder, as the system picker hands it back. */
        public static final Uri TREE = DocumentsContract.buildTreeDocumentUri(AUTH, "primary:Book");
        public static File root;
        /** No room left: creating a document fails. */
        public static boolean full;

        /** Registers the provider over root/Book, an empty folder the user can pick. */
        public static void install(File storage) {
            root = storage;
            full = false;
            new File(root, "Book").mkdirs();
            ProviderInfo info = new ProviderInfo();
            info.authority = AUTH;
            info.exported = true;
            info.grantUriPermissions = true;
            Robolectric.buildContentProvider(Docs.class).create(info);
        }

        /** The picked folder handed back to the screen that opened the system's folder picker. */
        public static void pickTree(Activity caller) {
            ShadowActivity.IntentForResult pick = shadowOf(caller).getNextStartedActivityForResult();
            assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.intent.getAction());
            shadowOf(caller).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(TREE)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        }

        public static Uri doc(String path) {
            return DocumentsContract.buildDocumentUri(AUTH, "primary:" + path);
        }

        static File file(String id) {
            return new File(root, id.substring(id.indexOf(':') + 1));
        }

        static String id(File f) {
            return "primary:" + root.toURI().relativize(f.toURI()).getPath().replaceAll("/$", "");
        }

        static String mime(File f) {
            return f.isDirectory() ? Document.MIME_TYPE_DIR : f.getName().endsWith(".zip") ? "application/zip" : "text/html";
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            String[] cols = projection != null ? projection : new String[]{Document.COLUMN_DOCUMENT_ID,
                    Document.COLUMN_DISPLAY_NAME, Document.COLUMN_MIME_TYPE, Document.COLUMN_FLAGS, Document.COLUMN_SIZE};
            MatrixCursor c = new MatrixCursor(cols);
            File f = file(DocumentsContract.getDocumentId(uri));
            File[] rows = "children".equals(uri.getLastPathSegment()) ? f.listFiles() : f.exists() ? new File[]{f} : null;
            if (rows != null) for (File r : rows) {
                c.newRow().add(Document.COLUMN_DOCUMENT_ID, id(r))
                        .add(Document.COLUMN_DISPLAY_NAME, r.getName())
                        .add(Document.COLUMN_MIME_TYPE, mime(r))
                        .add(Document.COLUMN_FLAGS, r.isDirectory() ? Document.FLAG_DIR_SUPPORTS_CREATE
                                : Document.FLAG_SUPPORTS_WRITE | Document.FLAG_SUPPORTS_DELETE)
                        .add(Document.COLUMN_SIZE, r.length());
            }
            return c;
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Uri uri = extras.getParcelable(DocumentsContract.EXTRA_URI);
            File f = file(DocumentsContract.getDocumentId(uri));
            Bundle out = new Bundle();
            if ("android:createDocument".equals(method)) {
                if (full) throw new IllegalStateException("no space");
                File made = new File(f, extras.getString(Document.COLUMN_DISPLAY_NAME));
                try {
                    made.createNewFile();
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
                out.putParcelable(DocumentsContract.EXTRA_URI, DocumentsContract.buildDocumentUriUsingTree(uri, id(made)));
            } else if ("android:deleteDocument".equals(method)) {
                if (f.exists() && !f.delete()) throw new IllegalStateException("cannot delete " + f);
            } else {
                throw new UnsupportedOperationException(method);
            }
            return out;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(file(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public String getType(Uri uri) {
            return mime(file(DocumentsContract.getDocumentId(uri)));
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            throw new UnsupportedOperationException();
        }
    }
}
