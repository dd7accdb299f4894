package de.CalmeTro.android.resisync.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.widget.TextView;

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
        long calId = CalendarStorageStub.addCalendar(app, "Flugplan", "Flugplan");
        DeviceHost.settings(app, Map.of("cal_id", Long.toString(calId), "cal_name", "Flugplan",
                "resi_account", "D-MUSTER", "resi_url", "http://127.0.0.1/login", "resi_passwd", "secret"));

        ResiSyncMainActivity activity = Robolectric.setupActivity(ResiSyncMainActivity.class);
        shadowOf(app.getMainLooper()).idle();

        assertNotNull(activity.getSupportFragmentManager().findFragmentById(R.id.status_fragment));
        assertNotNull(activity.getSupportFragmentManager().findFragmentById(R.id.event_list_fragment));
        assertEquals("Flugplan", text(activity, R.id.cal_name));
        assertEquals("configured", text(activity, R.id.resi_config_status));
        assertEquals("0", text(activity, R.id.ac_events));
        assertEquals("never", text(activity, R.id.last_sync));
    }

    static String text(ResiSyncMainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
