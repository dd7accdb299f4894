package de.CalmeTro.android.resisync.prefs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;

import de.CalmeTro.android.resisync.R;
import de.CalmeTro.android.resisync.stubs.DeviceHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void headerListOpensEachSubScreen() {
        DeviceHost.boot();
        SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);
        String[][] headers = {
            {"header_cal", "CalendarSettingsFragment"}, {"header_resi", "ResiSettingsFragment"},
            {"header_service", "ServiceSettingsFragment"}, {"header_reservation", "ReservationEventSettingsFragment"},
            {"header_misc", "MiscSettingsFragment"}};
        for (String[] header : headers) {
            PreferenceFragmentCompat headerFragment = (PreferenceFragmentCompat) current(activity);
            headerFragment.findPreference(header[0]).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(header[1], current(activity).getClass().getSimpleName());
            activity.onSupportNavigateUp();
        }
        assertEquals("HeaderFragment", current(activity).getClass().getSimpleName());
    }

    static Fragment current(SettingsActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.settings);
    }
}
