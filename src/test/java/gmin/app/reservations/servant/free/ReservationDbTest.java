package gmin.app.reservations.servant.free;

import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReservationDbTest {
    @Test
    public void opensTheAppDatabaseUnderItsConfiguredName() {
        android.content.Context c = RuntimeEnvironment.getApplication();
        SQLiteDatabase db = new ReservationDb(c).getWritableDatabase();
        assertTrue(db.isOpen());
        assertTrue(c.getDatabasePath(c.getString(R.string.db_name)).exists());
    }
}
