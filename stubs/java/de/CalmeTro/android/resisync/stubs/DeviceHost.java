package de.CalmeTro.android.resisync.stubs;

import android.Manifest;
import android.app.Application;
import android.content.SharedPreferences;

import androidx.startup.InitializationProvider;
import androidx.work.impl.WorkManagerImpl;

import de.CalmeTro.android.resisync.calendar.ResiReservationProvider;
import de.CalmeTro.android.resisync.prefs.SettingsActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * Stand-in for the device's part that Robolectric leaves out, used by the start and the tests:
 * creates the providers the manifest declares (androidx.startup's, which initializes WorkManager,
 * and ResiReservationProvider) and the calendar storage stand-in, and grants the permissions a
 * user grants.
 */
public final class DeviceHost {
    public static final String[] PERMISSIONS = {
        Manifest.permission.INTERNET, Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR,
        Manifest.permission.RECEIVE_BOOT_COMPLETED, Manifest.permission.POST_NOTIFICATIONS };

    private DeviceHost() {
    }

    public static Application boot() {
        Application app = RuntimeEnvironment.getApplication();
        forgetWorkManager();
        Robolectric.setupContentProvider(InitializationProvider.class, app.getPackageName() + ".androidx-startup");
        Robolectric.setupContentProvider(ResiReservationProvider.class, "com.example.android.resisync.resireservationprovider");
        Robolectric.setupContentProvider(CalendarStorageStub.class, CalendarStorageStub.AUTHORITY);
        Shadows.shadowOf(app).grantPermissions(PERMISSIONS);
        return app;
    }

    /** Writes settings as the settings screens store them. */
    public static void settings(Application app, Map<String, String> values) {
        SharedPreferences.Editor editor = SettingsActivity.GetPreferences(app).edit();
        values.forEach(editor::putString);
        editor.commit();
    }

    /** A device process starts WorkManager once; Robolectric keeps its singleton across tests. */
    private static void forgetWorkManager() {
        try {
            for (String name : new String[]{"sDelegatedInstance", "sDefaultInstance"}) {
                Field field = WorkManagerImpl.class.getDeclaredField(name);
                field.setAccessible(true);
                field.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
