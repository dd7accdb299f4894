/*
 * Tests how periodic imports are planned, checked, restarted and stopped. Scheduler enqueues work
 * tagged "PeriodicResiImportWorker", stores its time under "nextimport" and its id under
 * "import_worker_id", and sets an exact alarm 5 minutes after that time, aimed at AlarmReceiver.
 * Each test gets a booted app with a selected calendar and a local RESI server serving one user
 * and AC1. The helpers read the enqueued planned work, the scheduled alarms and "nextimport", and
 * alarmGoesOff carries an alarm through AlarmReceiver into a run of ImportVerifierService. Tests
 * then check the next slot, the made-up late import, boot and repeated starts, and stop.
 */
package de.CalmeTro.android.resisync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkQuery;

import de.CalmeTro.android.resisync.calendar.CalendarProviderFacade;
import de.CalmeTro.android.resisync.prefs.SettingsActivity;
import de.CalmeTro.android.resisync.prefs.SettingsActivityTest;
import de.CalmeTro.android.resisync.stubs.DeviceHost;
import de.CalmeTro.android.resisync.ui.ResiSyncMainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

/** J4-J7: periodic import, its alarm check, boot and stop, through Scheduler and WorkManager. */
@RunWith(RobolectricTestRunner.class)
public class PeriodicImportTest {
    /**
     * Only the app is kept; the calendar selection the fixture stored stays in the settings.
     */
    private final Application app = new CalendarFixture().app;
    private ResiFixture resi;

    @Before
    public void setUp() throws Exception {
        resi = new ResiFixture(app);
        // Any import run in these tests finds exactly one reservation.
        resi.serve(ImportTest.USER, ImportTest.AC1);
    }

    @After
    public void tearDown() throws Exception {
        resi.stop();
    }

    /**
     * WorkManager still reports finished and cancelled work, so only ENQUEUED items count as
     * planned.
     */
    private List<WorkInfo> planned() throws Exception {
        return WorkManager.getInstance(app).getWorkInfos(WorkQuery.fromTags("PeriodicResiImportWorker")).get()
                .stream().filter(info -> info.getState() == WorkInfo.State.ENQUEUED).collect(Collectors.toList());
    }

    private List<ShadowAlarmManager.ScheduledAlarm> alarms() {
        return shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms();
    }

    private long nextImport() {
        // Returns -1 while no import has been planned.
        return SettingsActivity.GetPreferences(app).getLong("nextimport", -1);
    }

    @Test
    public void choosingPeriodAndStartTimePlansTheNextImport() throws Exception {
        PreferenceFragmentCompat service = SettingsActivityTest.open("header_service");
        ((ListPreference) service.findPreference("import_period")).setValue("180");
        SettingsActivityTest.pickTime(service, "import_period_start_time", 6, 15, AlertDialog.BUTTON_POSITIVE);

        assertEquals("06:15", SettingsActivity.GetPreferences(app).getString("import_period_start_time", null));
        // Expected slot: today at 06:15:00.000, moved on in 180-minute steps until it is no longer
        // in the past. At 13:00 that gives 06:15, 09:15, 12:15 and then 15:15.
        Calendar slot = Calendar.getInstance();
        slot.set(Calendar.HOUR_OF_DAY, 6);
        slot.set(Calendar.MINUTE, 15);
        slot.set(Calendar.SECOND, 0);
        slot.set(Calendar.MILLISECOND, 0);
        while (slot.getTimeInMillis() < System.currentTimeMillis()) slot.add(Calendar.MINUTE, 180);
        assertEquals(slot.getTimeInMillis(), nextImport());
        assertEquals(1, planned().size());
        assertEquals(1, alarms().size());
        // 300000 ms is the 5 minutes between the planned import and its alarm check.
        assertEquals(nextImport() + 300000, alarms().get(0).triggerAtTime);
        assertEquals(new ComponentName(app, AlarmReceiver.class),
                shadowOf(alarms().get(0).operation).getSavedIntent().getComponent());
    }

    @Test
    public void thePlannedWorkerImportsAndPlansTheNextSlot() throws Exception {
        DeviceHost.settings(app, Map.of("import_period", "60"));
        Scheduler.INSTANCE.ensurePeriodicImportRequestScheduled(app);
        long first = nextImport();
        WorkInfo planned = planned().get(0);

        // Lets the planned work's initial delay pass so runWork can run it now.
        DeviceHost.delayPassed(app, planned.getId());
        assertEquals(WorkInfo.State.SUCCEEDED, DeviceHost.runWork(app, WorkQuery.fromIds(planned.getId())).get(0).getState());

        // The import wrote the one served reservation into the calendar.
        assertEquals(1, new CalendarProviderFacade().getReservationFromCalendar(app).size());
        List<WorkInfo> next = planned();
        assertEquals(1, next.size());
        // A new planned work item with another id replaces the one that ran, and its id is stored.
        assertNotEquals(planned.getId(), next.get(0).getId());
        assertEquals(next.get(0).getId().toString(), SettingsActivity.GetPreferences(app).getString("import_worker_id", ""));
        assertTrue(nextImport() >= first);
    }

    /** the planned import's alarm, after the first start of the app made the notification channels */
    private PendingIntent plannedAlarm() {
        Robolectric.setupActivity(ResiSyncMainActivity.class);
        Scheduler.INSTANCE.ensurePeriodicImportRequestScheduled(app);
        return alarms().get(0).operation;
    }

    /** the alarm goes off: AlarmReceiver starts the check, which runs as a started service does */
    private void alarmGoesOff(PendingIntent alarm) throws Exception {
        // Sending the alarm and idling the main looper delivers it to AlarmReceiver, which starts
        // the service.
        alarm.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ImportVerifierService.class.getName(), started.getComponent().getClassName());
        // Start flags 0 and start id 1.
        ServiceController<ImportVerifierService> service = Robolectric.buildService(ImportVerifierService.class, started)
                .create().startCommand(0, 1);
        // Idles every looper so the check, including any work on other threads' loopers, finishes
        // before the notification is read.
        for (Looper looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idle();
        Notification foreground = shadowOf(service.get()).getLastForegroundNotification();
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel(foreground.getChannelId()));
        service.destroy();
        // After destroy, the thread named ServiceStartArguments must have ended within 5 s.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().equals("ServiceStartArguments")) {
                looper.getThread().join(5000);
                assertFalse(looper.getThread().isAlive());
            }
        }
    }

    private int oneTimeImports() throws Exception {
        // Counts one-time imports in any state, so a finished import still counts.
        return WorkManager.getInstance(app).getWorkInfos(WorkQuery.fromTags(ResiImportWorker.class.getName())).get().size();
    }

    @Test
    public void lateImportFoundByTheAlarmCheckIsMadeUp() throws Exception {
        DeviceHost.settings(app, Map.of("import_period", "60"));
        // last_sync 600000 ms (10 minutes) ago with a 60-minute period: the check starts one
        // import and leaves the plan in place.
        SettingsActivity.GetPreferences(app).edit().putLong("last_sync", System.currentTimeMillis() - 600000).commit();
        alarmGoesOff(plannedAlarm());
        assertEquals(1, oneTimeImports());
        assertEquals(1, planned().size());
    }

    @Test
    public void recentImportOrNoPeriodLeavesTheCheckQuiet() throws Exception {
        DeviceHost.settings(app, Map.of("import_period", "60"));
        // last_sync only 60000 ms (1 minute) ago: the check starts no import.
        SettingsActivity.GetPreferences(app).edit().putLong("last_sync", System.currentTimeMillis() - 60000).commit();
        PendingIntent alarm = plannedAlarm();
        alarmGoesOff(alarm);
        assertEquals(0, oneTimeImports());

        // The same alarm, firing again with no period and no last sync, still starts nothing.
        SettingsActivity.GetPreferences(app).edit().remove("import_period").remove("last_sync").commit();
        alarmGoesOff(alarm);
        assertEquals(0, oneTimeImports());
    }

    @Test
    public void bootLeavesExactlyOnePlannedImport() throws Exception {
        DeviceHost.settings(app, Map.of("import_period", "60"));
        // Two plans and a boot broadcast still leave one planned work item and one alarm, so
        // planning replaces rather than adds.
        Scheduler.INSTANCE.schedulePeriodicImportRequest(app);
        Scheduler.INSTANCE.schedulePeriodicImportRequest(app);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, planned().size());
        assertEquals(1, alarms().size());
    }

    @Test
    public void startPlansOnceAndStopCancels() throws Exception {
        // Without a period, starting the activity plans nothing.
        Robolectric.setupActivity(ResiSyncMainActivity.class);
        assertEquals(0, planned().size());

        DeviceHost.settings(app, Map.of("import_period", "60"));
        Robolectric.setupActivity(ResiSyncMainActivity.class);
        UUID plannedId = planned().get(0).getId();
        // A second start keeps the plan from the first start instead of replacing it.
        ResiSyncMainActivity activity = Robolectric.setupActivity(ResiSyncMainActivity.class);
        assertEquals(List.of(plannedId), planned().stream().map(WorkInfo::getId).collect(Collectors.toList()));

        // Stop cancels both the planned work and its alarm.
        shadowOf(activity).clickMenuItem(R.id.item_stop);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, planned().size());
        assertEquals(0, alarms().size());
        assertEquals("Periodic import stopped", ShadowToast.getTextOfLatestToast());
    }
}
