/*
 * Checks the main screen's event list: the adapter of EventListFragment lists the fixture
 * calendar's RESI events, and starts with all of them checked. The menu items uncheck all, check
 * all, check only the old one and delete the checked ones after a ConfirmDialog. After the delete
 * the reminders table is empty, and the AUTO_SYNC_ACTION broadcast makes the list reload. Without
 * a selected calendar, an ErrorDialog names the problem. ResiSyncMainActivityTest reuses the
 * static helpers adapter, dialog and message.
 */
package de.CalmeTro.android.resisync.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import de.CalmeTro.android.dialog.ConfirmDialog;
import de.CalmeTro.android.dialog.ErrorDialog;
import de.CalmeTro.android.resisync.CalendarFixture;
import de.CalmeTro.android.resisync.R;
import de.CalmeTro.android.resisync.ResiEvent;
import de.CalmeTro.android.resisync.prefs.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Set;

/** J8: the calendar's RESI events on the main screen, checked, unchecked and deleted. */
@RunWith(RobolectricTestRunner.class)
public class EventListFragmentTest {

    static ReservationsAdapter<?> adapter(ResiSyncMainActivity activity) {
        EventListFragment list = (EventListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.event_list_fragment);
        return (ReservationsAdapter<?>) list.getListAdapter();
    }

    /**
     * Idles first so that a dialog shown through a posted transaction exists; dialog fragments are
     * looked up with the full class name as their tag.
     */
    static AlertDialog dialog(ResiSyncMainActivity activity, Class<?> type) {
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(type.getName())).getDialog();
    }

    static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void listsChecksAndDeletesTheCalendarsReservations() {
        CalendarFixture fixture = new CalendarFixture();
        ResiEvent old = fixture.add(-48, "D-EOLD", 3, true);
        ResiEvent coming = fixture.add(24, "D-EABC", 1, false);
        ResiSyncMainActivity activity = Robolectric.setupActivity(ResiSyncMainActivity.class);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, adapter(activity).getCount());
        assertEquals(Set.of(old.getReservationIdString(), coming.getReservationIdString()), adapter(activity).getCheckedIds());
        shadowOf(activity).clickMenuItem(R.id.item_uncheck_all);
        assertTrue(adapter(activity).isCheckedEmpty());
        shadowOf(activity).clickMenuItem(R.id.item_check_all);
        assertEquals(2, adapter(activity).getCheckedIds().size());
        shadowOf(activity).clickMenuItem(R.id.item_check_old);
        // Check old leaves only the event named old checked.
        assertEquals(Set.of(old.getReservationIdString()), adapter(activity).getCheckedIds());

        shadowOf(activity).clickMenuItem(R.id.item_delete_selected_calendar_events);
        AlertDialog confirm = dialog(activity, ConfirmDialog.class);
        // The count in the message is the number of checked events, 1 here.
        assertEquals("Delete 1 selected events from the calendar?", message(confirm));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, adapter(activity).getCount());
        assertEquals(coming.getReservationIdString(), ((ResiEvent) adapter(activity).getItem(0)).getReservationIdString());
        // Only the coming event is left in the list, and no reminder rows remain.
        assertEquals(0, fixture.count("reminders"));

        fixture.add(72, "D-ENEW", 1, false);
        // The broadcast makes the fragment reread the calendar, which picks up the event that was
        // added directly through the fixture.
        fixture.app.sendBroadcast(new Intent(EventListFragment.AUTO_SYNC_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, adapter(activity).getCount());
    }

    @Test
    public void withoutSelectedCalendarAnErrorNamesTheProblem() {
        CalendarFixture fixture = new CalendarFixture();
        // commit writes synchronously, before the activity is created.
        SettingsActivity.GetPreferences(fixture.app).edit().remove("cal_id").remove("cal_name").commit();
        ResiSyncMainActivity activity = Robolectric.setupActivity(ResiSyncMainActivity.class);

        assertEquals(fixture.app.getString(R.string.error_calendar_not_accessible), message(dialog(activity, ErrorDialog.class)));
    }
}
