// Stand-in for the Drive API's DriveEventService (one-letter name as the app calls it): a Service whose a(event) =
// onChange(ChangeEvent) receives Drive change events. The local Drive stand-in sends none; it binds to nothing.
package com.google.android.gms.drive.a;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class d extends Service {

    /** onChange */
    public void a(a event) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
