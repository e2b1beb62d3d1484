/*
 * Starts the app through AppStarter and checks that the calendar screen it lands on shows, in its
 * first day column, exactly the active appointments the database holds for today. The expected ids
 * come from AppointmentDao for today's date. The shown ids are gathered by walking that column's
 * view tree for AppointmentButton views. Both are held in TreeSets, so the comparison ignores
 * order and duplicates.
 */
package gmin.app.reservations.servant.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import gmin.app.reservations.ts.free.shape.AppointmentButton;
import gmin.app.reservations.ts.free.shape.DayLinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startHandsOverToTheCalendarShowingTodaysSeededAppointments() {
        CsAppMl23Activity main = AppStarter.start().get();

        Calendar today = Calendar.getInstance();
        ReservationDb db = new ReservationDb(main);
        Set<Long> expected = new TreeSet<>();
        for (RowValues row : AppointmentDao.getActiveAppointmentsOfDay(main, db, today.get(Calendar.YEAR),
                today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH))) {
            expected.add(row.getRowId());
        }
        db.close();
        // Without seeded appointments both sets could be empty, and the equality below would then
        // pass without showing anything.
        assertFalse("the start seeds appointments for today", expected.isEmpty());

        ViewGroup days = main.findViewById(R.id.days_container);
        List<View> columns = new ArrayList<>();
        // Only DayLinearLayout children are counted, so any other child of the container stays out
        // of the count of seven.
        for (int i = 0; i < days.getChildCount(); i++) {
            if (days.getChildAt(i) instanceof DayLinearLayout) {
                columns.add(days.getChildAt(i));
            }
        }
        assertEquals("the configured seven days", 7, columns.size());
        Set<Long> shown = new TreeSet<>();
        // Only the first column is read; the test takes it to be today's.
        collectAppointments(columns.get(0), shown);
        assertEquals(expected, shown);
        assertTrue(((android.widget.TextView) main.findViewById(R.id.date_buttonH)).getText().length() > 0);
    }

    /**
     * Depth-first walk. An AppointmentButton is recorded and not descended into, even if it holds
     * views of its own.
     */
    private static void collectAppointments(View v, Set<Long> ids) {
        if (v instanceof AppointmentButton) {
            ids.add(((AppointmentButton) v).getAppointmentId());
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collectAppointments(((ViewGroup) v).getChildAt(i), ids);
            }
        }
    }
}
