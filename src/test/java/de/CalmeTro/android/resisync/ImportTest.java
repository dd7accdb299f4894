/*
 * Drives imports end to end as a user starts them: each test writes lines for the local RESI
 * server, clicks the sync menu item of the main activity, runs the work that click enqueued, and
 * then reads back the selected calendar's events, the posted notification, preferences and sent
 * broadcasts. The fixture fields are built when the test object is constructed, before setUp, so a
 * calendar is already selected when setUp points the RESI settings at the server and turns on a
 * 30-minute alarm for aircraft reservations. Tests that import twice rely on the second import
 * seeing the events of the first.
 */
package de.CalmeTro.android.resisync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.work.WorkQuery;

import de.CalmeTro.android.resisync.calendar.AndroidCalendar;
import de.CalmeTro.android.resisync.calendar.AndroidEvent;
import de.CalmeTro.android.resisync.calendar.CalendarProviderFacade;
import de.CalmeTro.android.resisync.prefs.SettingsActivity;
import de.CalmeTro.android.resisync.stubs.DeviceHost;
import de.CalmeTro.android.resisync.ui.INotificationChannels;
import de.CalmeTro.android.resisync.ui.ResiSyncMainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/** J3: "Import now" from the status menu through WorkManager, RESI stand-in and calendar stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ImportTest {
    /**
     * Each served list starts with this user line; its account and password fields equal those
     * ResiFixture stores in the settings, so logins succeed until a test changes the stored
     * password.
     */
    static final String USER = "user|D-MUSTER|secret|Max Muster";
    /**
     * The asserts below show AC1 imported with state 1 in its location id, AC2 as an all-day event
     * and AC3 with state 2.
     */
    static final String AC1 = "ac|Max Muster|2027-03-01|08:00-10:00|D-EABC|gebucht|Platzrunden";
    static final String AC2 = "ac|Max Muster|2027-03-02|ganztags|D-EFGH|blockiert|Wartung";
    static final String AC3 = "ac|Max Muster|2027-03-03|14:30-17:00|D-EXYZ|warteliste|Ueberlandflug";
    /**
     * An fi line carries one more field than an ac line; it becomes a "RESI-FI:" event whose title
     * and location hold that extra field.
     */
    static final String FI1 = "fi|Max Muster|2027-03-04|09:00-11:00|D-EABC|gebucht|Landungen|Tom Schueler";

    /**
     * Field initializers run in textual order, so fixture must come first; the three fields after
     * it read from it.
     */
    private final CalendarFixture fixture = new CalendarFixture();
    private final CalendarProviderFacade facade = fixture.facade;
    private final Application app = fixture.app;
    private final AndroidCalendar calendar = fixture.calendar;
    /**
     * Made anew in setUp for each test; tearDown stops it and deletes its temporary data file.
     */
    private ResiFixture resi;
    private ResiSyncMainActivity activity;

    @Before
    public void setUp() throws Exception {
        resi = new ResiFixture(app);
        // Together with the flag on the next line, this makes AC1 get a reminder of 30 minutes, as
        // the first test asserts.
        DeviceHost.settings(app, Map.of("reservation_ac_alarm_time", "00:30"));
        SettingsActivity.GetPreferences(app).edit().putBoolean("reservation_ac_has_alarm", true).commit();
        // Created after the settings, so the activity exists for the menu click in importNow.
        activity = Robolectric.setupActivity(ResiSyncMainActivity.class);
    }

    @After
    public void tearDown() throws Exception {
        resi.stop();
    }

    /**
     * serve replaces the whole data file, so each import sees only these lines. Broadcasts are
     * cleared before the click so that the later check finds only this import's broadcasts, and
     * runWork then runs the work tagged with the worker's class name.
     */
    private void importNow(String... lines) throws Exception {
        resi.serve(lines);
        shadowOf(app).clearBroadcastIntents();
        shadowOf(activity).clickMenuItem(R.id.item_sync);
        DeviceHost.runWork(app, WorkQuery.fromTags(ResiImportWorker.class.getName()));
    }

    /**
     * Sorted so the asserts do not depend on the order in which the facade returns events.
     */
    private List<String> locations() {
        return facade.getEvents(app, calendar).stream().map(AndroidEvent::getEventLocation).sorted().collect(Collectors.toList());
    }

    private Notification notification() {
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        List<Notification> all = shadowOf(nm).getAllNotifications();
        // Exactly one notification must be showing after the imports of a test.
        assertEquals(1, all.size());
        Notification n = all.get(0);
        // posted on a channel that exists, or Android would drop it
        assertTrue(n.getChannelId(), nm.getNotificationChannel(n.getChannelId()) != null);
        return n;
    }

    @Test
    public void importsIntoTheCalendarAndReports() throws Exception {
        importNow(USER, AC1, AC2, FI1);

        List<AndroidEvent> events = facade.getEvents(app, calendar);
        // The three events come back in the order AC1, AC2, FI1, and the asserts index them that
        // way.
        assertEquals(3, events.size());
        AndroidEvent ac1 = events.get(0);
        assertEquals("RESI-ac::D-EABC:20270301:1:Platzrunden", ac1.getEventLocation());
        assertEquals("RESI D-EABC", ac1.getTitle());
        assertTrue(ac1.getDescription(), ac1.getDescription().startsWith("D-EABC, "));
        assertTrue(ac1.hasAlarm());
        assertEquals(30, ac1.getFirstReminder().getMinutes());
        AndroidEvent ac2 = events.get(1);
        assertTrue(ac2.isAllDay());
        // AC2 gets no alarm even though aircraft alarms are on; it is the all-day event.
        assertFalse(ac2.hasAlarm());
        AndroidEvent fi = events.get(2);
        assertEquals("RESI-FI:Tom Schueler:D-EABC:20270304:1:Landungen", fi.getEventLocation());
        assertEquals("RESI FI Tom Schueler", fi.getTitle());
        assertFalse(fi.hasAlarm());
        // Only AC1 has an alarm, so the storage holds one reminder row and one alert row.
        assertEquals(1, fixture.count("reminders"));
        assertEquals(1, fixture.count("calendar_alerts"));

        Notification n = notification();
        assertEquals(INotificationChannels.INFO_CHANNEL_ID, n.getChannelId());
        // Three reservations were served and all were new.
        assertEquals("3 new, 0 updated or deleted", n.extras.getCharSequence(NotificationCompat.EXTRA_SUMMARY_TEXT).toString());
        // A successful import records both timestamps.
        assertTrue(SettingsActivity.GetPreferences(app).getLong("lastimport", -1) > 0);
        assertTrue(SettingsActivity.GetPreferences(app).getLong("last_sync", 0) > 0);
        List<String> actions = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) actions.add(i.getAction());
        assertTrue(actions.toString(), actions.contains("IMPORT_INFO") && actions.contains("AUTO_SYNC_INFO"));
    }

    @Test
    public void secondImportUpdatesDeletesAndInserts() throws Exception {
        // Between the two imports AC1 changes state, AC2 is dropped and a new reservation on 5
        // March is added.
        importNow(USER, AC1, AC2, AC3, FI1);
        importNow(USER, AC1.replace("gebucht", "abgeholt"), AC3, FI1,
                "ac|Max Muster|2027-03-05|10:00-11:00|D-EABC|gebucht|Neu");

        // AC1's state becomes 4, AC2's event is gone, AC3 and FI1 stay, and "Neu" is new.
        // "RESI-FI" sorts first because 'F' (0x46) comes before 'a' (0x61).
        assertEquals(List.of("RESI-FI:Tom Schueler:D-EABC:20270304:1:Landungen",
                "RESI-ac::D-EABC:20270301:4:Platzrunden", "RESI-ac::D-EABC:20270305:1:Neu",
                "RESI-ac::D-EXYZ:20270303:2:Ueberlandflug"), locations());
        // The first event read back carries the changed state in its description.
        assertEquals("D-EABC (flying) Platzrunden", facade.getEvents(app, calendar).get(0).getDescription());
    }

    @Test
    public void importTypeAndFiltersChooseWhatIsImported() throws Exception {
        // With import type 2, the callsign filter and the blocked filter, only AC1 survives; AC2,
        // AC3 and FI1 are all left out.
        DeviceHost.settings(app, Map.of("import_type", "2", "filter_callsign", "EXYZ"));
        SettingsActivity.GetPreferences(app).edit().putBoolean("filter_blocked", true).commit();
        importNow(USER, AC1, AC2, AC3, FI1);
        assertEquals(List.of("RESI-ac::D-EABC:20270301:1:Platzrunden"), locations());

        DeviceHost.settings(app, Map.of("import_type", "3"));
        // Clearing before the import removes AC1 from the previous run, and type 3 keeps only FI1.
        SettingsActivity.GetPreferences(app).edit().putBoolean("clear_before_import", true).commit();
        importNow(USER, AC1, AC2, AC3, FI1);
        assertEquals(List.of("RESI-FI:Tom Schueler:D-EABC:20270304:1:Landungen"), locations());
    }

    @Test
    public void wrongPasswordEndsInTheErrorNotification() throws Exception {
        // The first import succeeds and writes AC1; the second logs in with the wrong password.
        importNow(USER, AC1);
        DeviceHost.settings(app, Map.of("resi_passwd", "wrong"));
        importNow(USER, AC1, AC2);

        Notification n = notification();
        assertEquals(INotificationChannels.STATUS_CHANNEL_ID, n.getChannelId());
        assertEquals("RESI import failed", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The failed import leaves the calendar as the first import left it: AC2 is not added.
        assertEquals(List.of("RESI-ac::D-EABC:20270301:1:Platzrunden"), locations());
    }

    @Test
    public void missingSettingsEndInTheErrorNotification() throws Exception {
        // Without the login address the import cannot start, ends in the status-channel
        // notification and writes no events.
        SettingsActivity.GetPreferences(app).edit().remove("resi_url").commit();
        importNow(USER, AC1);

        Notification n = notification();
        assertEquals(INotificationChannels.STATUS_CHANNEL_ID, n.getChannelId());
        assertEquals("Check the RESI settings: address, account and password.", n.extras.getCharSequence(Notification.EXTRA_INFO_TEXT).toString());
        assertEquals(List.of(), locations());
    }
}
