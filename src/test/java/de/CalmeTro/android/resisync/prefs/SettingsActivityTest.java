/*
 * Drives the settings screen under Robolectric and checks each sub-screen fragment that a header
 * opens in the R.id.settings container. Preferences are checked through the summaries they show
 * and the values that SettingsActivity.GetPreferences stores. The helpers current, open, pickTime
 * and setOpenTimePicker are shared: open builds a fresh activity and clicks a header, and pickTime
 * clicks a time preference and hands over to setOpenTimePicker, which finds the dialog fragment
 * tagged TimePickerPreference. After each click the main looper is idled, since fragment
 * transactions and dialogs are posted rather than run at once.
 */
package de.CalmeTro.android.resisync.prefs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.preference.ListPreference;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;

import de.CalmeTro.android.resisync.R;
import de.CalmeTro.android.resisync.stubs.CalendarStorageStub;
import de.CalmeTro.android.resisync.stubs.DeviceHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void headerListOpensEachSubScreen() {
        DeviceHost.boot();
        SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);
        // Pairs of a header preference key and the simple class name of the fragment that clicking
        // it must show.
        String[][] headers = {
            {"header_cal", "CalendarSettingsFragment"}, {"header_resi", "ResiSettingsFragment"},
            {"header_service", "ServiceSettingsFragment"}, {"header_reservation", "ReservationEventSettingsFragment"},
            {"header_misc", "MiscSettingsFragment"}};
        for (String[] header : headers) {
            PreferenceFragmentCompat headerFragment = (PreferenceFragmentCompat) current(activity);
            headerFragment.findPreference(header[0]).performClick();
            // Idling runs the posted fragment transaction; without it, current would still return
            // the header fragment.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(header[1], current(activity).getClass().getSimpleName());
            // Navigating up pops back to the header list, so the next loop turn finds its header
            // preference again.
            activity.onSupportNavigateUp();
        }
        assertEquals("HeaderFragment", current(activity).getClass().getSimpleName());
    }

    /**
     * Builds a new SettingsActivity on each call, so screens opened by separate calls do not share
     * an activity.
     */
    public static PreferenceFragmentCompat open(String header) {
        SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);
        ((PreferenceFragmentCompat) current(activity)).findPreference(header).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (PreferenceFragmentCompat) current(activity);
    }

    @Test
    public void calendarScreenListsTheCalendarsAndStoresTheChoice() {
        Application app = DeviceHost.boot();
        CalendarStorageStub.addCalendar(app, "a", "Privat");
        long flugplan = CalendarStorageStub.addCalendar(app, "b", "Flugplan");
        ListPreference calendars = open("header_cal").findPreference("cal_id");
        // The entries list Flugplan before Privat, the reverse of the order in which they were
        // added.
        assertArrayEquals(new CharSequence[]{"Flugplan", "Privat"}, calendars.getEntries());

        // The value is the calendar id as a string; setting it must also store the display name
        // under cal_name, which the summary then shows.
        calendars.setValue(Long.toString(flugplan));
        assertEquals("Flugplan", SettingsActivity.GetPreferences(app).getString("cal_name", null));
        assertEquals("Flugplan", calendars.getSummary().toString());
    }

    /**
     * opens the time picker of the preference, sets the time (unless hour is negative) and closes
     * it with the button; gives the time the picker opened at
     */
    public static String pickTime(PreferenceFragmentCompat screen, String key, int hour, int minute, int button) {
        screen.findPreference(key).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return setOpenTimePicker(screen, hour, minute, button);
    }

    /**
     * Reads the time the picker opened at before changing it, so callers can check what was
     * preloaded; a negative hour leaves the picker as it is.
     */
    private static String setOpenTimePicker(PreferenceFragmentCompat screen, int hour, int minute, int button) {
        AlertDialog dialog = (AlertDialog) ((DialogFragment) screen.getParentFragmentManager()
                .findFragmentByTag("TimePickerPreference")).getDialog();
        // The TimePicker is the first child of the AlertDialog's custom view frame.
        TimePicker picker = (TimePicker) ((ViewGroup) dialog.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
        // Zero-padded hh:mm, so 0 h 45 min gives 00:45, the same form the preference stores.
        String opened = String.format("%02d:%02d", picker.getHour(), picker.getMinute());
        if (hour >= 0) {
            picker.setHour(hour);
            picker.setMinute(minute);
        }
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return opened;
    }

    @Test
    public void timePickersStoreOnOkAndKeepOnCancel() {
        Application app = DeviceHost.boot();
        PreferenceFragmentCompat events = open("header_reservation");
        pickTime(events, "reservation_ac_alarm_time", 0, 45, AlertDialog.BUTTON_POSITIVE);
        assertEquals("00:45", SettingsActivity.GetPreferences(app).getString("reservation_ac_alarm_time", null));
        assertEquals("00:45 (hh:mm) before the start", events.findPreference("reservation_ac_alarm_time").getSummary().toString());
        // Cancel with 1:30 must leave the stored 00:45 unchanged.
        pickTime(events, "reservation_ac_alarm_time", 1, 30, AlertDialog.BUTTON_NEGATIVE);
        assertEquals("00:45", SettingsActivity.GetPreferences(app).getString("reservation_ac_alarm_time", null));
        // Reopening shows the stored 00:45, and OK without a change keeps it.
        assertEquals("00:45", pickTime(events, "reservation_ac_alarm_time", -1, 0, AlertDialog.BUTTON_POSITIVE));
        assertEquals("00:45", SettingsActivity.GetPreferences(app).getString("reservation_ac_alarm_time", null));
        pickTime(events, "reservation_fi_alarm_time", 2, 5, AlertDialog.BUTTON_POSITIVE);
        assertEquals("02:05", SettingsActivity.GetPreferences(app).getString("reservation_fi_alarm_time", null));
    }

    @Test
    public void openTimePickerSurvivesTurningTheScreen() {
        Application app = DeviceHost.boot();
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        ((PreferenceFragmentCompat) current(controller.get())).findPreference("header_reservation").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((PreferenceFragmentCompat) current(controller.get())).findPreference("reservation_ac_alarm_time").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // recreate destroys and rebuilds the activity as a rotation does; the time picker's dialog
        // fragment must come back under its tag so setOpenTimePicker can still find and confirm
        // it.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        setOpenTimePicker((PreferenceFragmentCompat) current(controller.get()), 3, 15, AlertDialog.BUTTON_POSITIVE);
        assertEquals("03:15", SettingsActivity.GetPreferences(app).getString("reservation_ac_alarm_time", null));
    }

    @Test
    public void summariesMaskThePasswordAndShowTheChosenEntry() {
        Application app = DeviceHost.boot();
        DeviceHost.settings(app, Map.of("resi_passwd", "secret", "import_type", "3", "delete_old_logfiles", "30"));
        // The password summary is masked: secret shows as six asterisks.
        assertEquals("******", open("header_resi").findPreference("resi_passwd").getSummary().toString());
        PreferenceFragmentCompat service = open("header_service");
        // The stored import_type 3 shows as its entry text, not as the number.
        assertEquals("FI reservations only", service.findPreference("import_type").getSummary().toString());
        ((ListPreference) service.findPreference("import_period")).setValue("180");
        // Setting import_period to 180 updates its summary to the entry every 3 hours.
        assertEquals("every 3 hours", service.findPreference("import_period").getSummary().toString());
        assertEquals("after 30 days", open("header_misc").findPreference("delete_old_logfiles").getSummary().toString());
    }

    /**
     * Gives whichever fragment currently sits in the R.id.settings container, the header list or a
     * sub-screen.
     */
    static Fragment current(SettingsActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.settings);
    }
}
