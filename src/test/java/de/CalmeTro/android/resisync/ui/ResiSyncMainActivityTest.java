/*
 * Tests the main activity: its status and event list fragments, and the status texts taken from
 * stored preferences and refreshed by the StatusFragment.INFO_ACTION broadcast. It also covers the
 * READ_CALENDAR permission flow and the open-calendar menu item. Settings go in either through
 * DeviceHost.settings or by editing SettingsActivity.GetPreferences directly, and calendars
 * through CalendarStorageStub or CalendarFixture. Dialog lookups reuse EventListFragmentTest's
 * helpers.
 */
package de.CalmeTro.android.resisync.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.text.format.DateFormat;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import de.CalmeTro.android.dialog.ConfirmDialog;
import de.CalmeTro.android.dialog.ErrorDialog;
import de.CalmeTro.android.resisync.CalendarFixture;
import de.CalmeTro.android.resisync.prefs.SettingsActivity;

import de.CalmeTro.android.resisync.R;
import de.CalmeTro.android.resisync.stubs.CalendarStorageStub;
import de.CalmeTro.android.resisync.stubs.DeviceHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ResiSyncMainActivityTest {

    @Test
    public void opensMainScreenWithStatusAndEventList() {
        Application app = DeviceHost.boot();
        // The returned id is stored as a string under cal_id.
        long calId = CalendarStorageStub.addCalendar(app, "Flugplan", "Flugplan");
        DeviceHost.settings(app, Map.of("cal_id", Long.toString(calId), "cal_name", "Flugplan",
                "resi_account", "D-MUSTER", "resi_url", "http://127.0.0.1/login", "resi_passwd", "secret"));

        ResiSyncMainActivity activity = Robolectric.setupActivity(ResiSyncMainActivity.class);
        // Idles the main looper so that posted work has run before the texts are read.
        shadowOf(app.getMainLooper()).idle();

        assertNotNull(activity.getSupportFragmentManager().findFragmentById(R.id.status_fragment));
        assertNotNull(activity.getSupportFragmentManager().findFragmentById(R.id.event_list_fragment));
        assertEquals("Flugplan", text(activity, R.id.cal_name));
        assertEquals("configured", text(activity, R.id.resi_config_status));
        // The new calendar has no events, so the aircraft count is 0, and no sync has run.
        assertEquals("0", text(activity, R.id.ac_events));
        assertEquals("never", text(activity, R.id.last_sync));
    }

    @Test
    public void statusShowsWhatIsStoredAndRefreshesOnImportInfo() {
        CalendarFixture fixture = new CalendarFixture();
        // With cal_id and cal_name removed, the status shows not selected, n/a for FI events and
        // unknown for the next import.
        SettingsActivity.GetPreferences(fixture.app).edit().remove("cal_id").remove("cal_name").commit();
        ResiSyncMainActivity activity = Robolectric.setupActivity(ResiSyncMainActivity.class);
        assertEquals("not selected", text(activity, R.id.cal_name));
        assertEquals("not configured", text(activity, R.id.resi_config_status));
        assertEquals("n/a", text(activity, R.id.fi_events));
        assertEquals("unknown", text(activity, R.id.service_next_import));

        fixture.add(24, "D-EABC", 1, false);
        // cal_id takes the fixture calendar's id string; both times are epoch milliseconds, with
        // the next import 3,600,000 ms (one hour) after the last.
        SettingsActivity.GetPreferences(fixture.app).edit().putString("cal_id", fixture.calendar.getId())
                .putString("cal_name", "Flugplan").putString("resi_account", "D-MUSTER")
                .putString("resi_url", "http://127.0.0.1/login").putString("resi_passwd", "x")
                .putLong("last_sync", 1800000000000L).putLong("lastimport", 1800000000000L)
                .putLong("nextimport", 1800003600000L).commit();
        // Sending INFO_ACTION and idling makes the status reread what is stored.
        fixture.app.sendBroadcast(new Intent(StatusFragment.INFO_ACTION));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Flugplan", text(activity, R.id.cal_name));
        assertEquals("configured", text(activity, R.id.resi_config_status));
        assertEquals("1", text(activity, R.id.ac_events));
        // The fixture's single event counts as an aircraft event, and FI events now read 0 instead
        // of n/a.
        assertEquals("0", text(activity, R.id.fi_events));
        // The expected text uses the same dd.MM.yy kk:mm pattern in the test's default zone, so
        // the check holds in any zone.
        assertEquals(DateFormat.format("dd.MM.yy kk:mm", 1800000000000L).toString(), text(activity, R.id.last_sync));
        assertEquals("Last import: " + DateFormat.format("dd.MM.yy kk:mm", 1800000000000L), text(activity, R.id.service_last_import));
        assertEquals("Next import: " + DateFormat.format("dd.MM.yy kk:mm", 1800003600000L), text(activity, R.id.service_next_import));
    }

    @Test
    public void missingPermissionAsksAndDecliningCloses() {
        Application app = DeviceHost.boot();
        // With READ_CALENDAR denied, the activity first shows a ConfirmDialog that explains the
        // permission.
        shadowOf(app).denyPermissions(Manifest.permission.READ_CALENDAR);
        ResiSyncMainActivity asked = Robolectric.setupActivity(ResiSyncMainActivity.class);
        AlertDialog dialog = EventListFragmentTest.dialog(asked, ConfirmDialog.class);
        assertEquals(app.getString(R.string.perm_explain_essentials), EventListFragmentTest.message(dialog));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming requests the permission with request code 7601; answering DENIED to that code
        // makes the activity finish.
        assertEquals(7601, shadowOf(asked).getLastRequestedPermission().requestCode);
        asked.onRequestPermissionsResult(7601, new String[]{Manifest.permission.READ_CALENDAR},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(asked.isFinishing());

        // Second run: pressing the negative button of the explanation also finishes the activity.
        ResiSyncMainActivity declined = Robolectric.setupActivity(ResiSyncMainActivity.class);
        EventListFragmentTest.dialog(declined, ConfirmDialog.class).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(declined.isFinishing());
    }

    @Test
    public void openCalendarShowsNowOrTellsThatNoAppCan() {
        Application app = DeviceHost.boot();
        ResiSyncMainActivity activity = Robolectric.setupActivity(ResiSyncMainActivity.class);
        long before = System.currentTimeMillis();
        shadowOf(activity).clickMenuItem(R.id.item_open_calendar);
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content://com.android.calendar/time", view.getData().toString().replaceAll("/\\d+$", ""));
        // The time must be no earlier than just before the click, so the calendar opens at now.
        assertTrue(Long.parseLong(view.getData().getLastPathSegment()) >= before);

        // checkActivities(true) makes startActivity fail when no activity resolves the intent, and
        // that failure must show an ErrorDialog.
        shadowOf(app).checkActivities(true);
        shadowOf(activity).clickMenuItem(R.id.item_open_calendar);
        assertEquals(app.getString(R.string.error_calendar_activity),
                EventListFragmentTest.message(EventListFragmentTest.dialog(activity, ErrorDialog.class)));
    }

    static String text(ResiSyncMainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
