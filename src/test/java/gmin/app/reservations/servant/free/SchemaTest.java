/*
 * Checks that SettingsStore.createTablesIfMissing creates all seven tables and seeds the config,
 * servant and appointment tables on the first call, and that a second call leaves every row count
 * unchanged.
 */
package gmin.app.reservations.servant.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.LinkedHashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SchemaTest {
    /**
     * The seven tables whose rows are counted; their names come from string resources.
     */
    private static final int[] TABLES = {R.string.db_tbl_config, R.string.db_tbl_servant, R.string.db_tbl_service,
            R.string.db_tbl_user, R.string.db_tbl_appointment, R.string.db_tbl_todotask, R.string.db_tbl_history};

    @Test
    public void createTablesMakesEveryTableAndSeedsItOnlyTheFirstTime() {
        Context c = RuntimeEnvironment.getApplication();
        SettingsStore store = new SettingsStore(c);
        store.createTablesIfMissing("");
        Map<String, Long> seeded = rowCounts(c);
        assertTrue(seeded.toString(), seeded.get(c.getString(R.string.db_tbl_config)) > 0);
        assertTrue(seeded.toString(), seeded.get(c.getString(R.string.db_tbl_servant)) > 0);
        assertTrue(seeded.toString(), seeded.get(c.getString(R.string.db_tbl_appointment)) > 0);
        assertEquals("", store.readConfigValue(c.getString(R.string.appCfg_webCal_subDir)));

        // The second call must neither reseed nor clear anything, so the whole map of counts stays
        // equal.
        store.createTablesIfMissing("");
        assertEquals(seeded, rowCounts(c));
    }

    private static Map<String, Long> rowCounts(Context c) {
        // Counts each table with queryNumEntries through a new helper, and closes the helper
        // before returning.
        ReservationDb helper = new ReservationDb(c);
        SQLiteDatabase db = helper.getReadableDatabase();
        Map<String, Long> counts = new LinkedHashMap<>();
        for (int table : TABLES) {
            counts.put(c.getString(table), DatabaseUtils.queryNumEntries(db, c.getString(table)));
        }
        helper.close();
        return counts;
    }
}
