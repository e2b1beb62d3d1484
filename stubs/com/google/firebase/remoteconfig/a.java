// Stand-in for Firebase Remote Config (FirebaseRemoteConfig), under the one-letter names the app calls. There is no
// config server: fetchAndActivate (b()) succeeds with nothing new, so the active values are the defaults the app
// sets from its XML resource (a(int)), read from the app's own <defaultsMap><entry><key/><value/></entry> file.
package com.google.firebase.remoteconfig;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.google.android.gms.d.h;
import com.google.android.gms.d.k;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

public class a {

    private static a instance;

    private final Map<String, String> defaults = new HashMap<>();
    private f settings;

    private a() {
    }

    /** getInstance(): the default app's instance, as with Firebase. */
    public static synchronized a a() {
        if (instance == null) instance = new a();
        return instance;
    }

    /** setConfigSettingsAsync */
    public h<Void> a(f configSettings) {
        settings = configSettings;
        return k.forResult(null);
    }

    /** setDefaultsAsync(R.xml....): reads the key/value pairs of the app's defaults resource. */
    public h<Void> a(int resourceId) {
        Context context = applicationContext();
        if (context == null) return k.forException(new IllegalStateException("No application context"));
        Map<String, String> read = new HashMap<>();
        try {
            XmlResourceParser parser = context.getResources().getXml(resourceId);
            String key = null;
            String value = null;
            String text = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    text = null;
                    if ("entry".equals(parser.getName())) {
                        key = null;
                        value = null;
                    }
                } else if (event == XmlPullParser.TEXT) {
                    text = parser.getText();
                } else if (event == XmlPullParser.END_TAG) {
                    String tag = parser.getName();
                    if ("key".equals(tag)) key = text == null ? null : text.trim();
                    else if ("value".equals(tag)) value = text == null ? "" : text;
                    else if ("entry".equals(tag) && key != null && value != null) read.put(key, value);
                    text = null;
                }
            }
            parser.close();
        } catch (Exception e) {
            return k.forException(e);
        }
        synchronized (this) {
            defaults.clear();
            defaults.putAll(read);
        }
        return k.forResult(null);
    }

    /** fetchAndActivate(): no server to fetch from, so nothing new is activated. */
    public h<Boolean> b() {
        return k.forResult(Boolean.FALSE);
    }

    /** getString: "" when the key has no value. */
    public synchronized String a(String key) {
        String value = defaults.get(key);
        return value == null ? "" : value;
    }

    /** getLong: 0 when the key has no value or the value is not a number. */
    public synchronized long b(String key) {
        String value = defaults.get(key);
        if (value == null) return 0L;
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    /** Firebase finds the app by itself at start; the stand-in asks the framework for the running application. */
    private static Context applicationContext() {
        try {
            Object app = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            return (Context) app;
        } catch (Exception e) {
            return null;
        }
    }
}
