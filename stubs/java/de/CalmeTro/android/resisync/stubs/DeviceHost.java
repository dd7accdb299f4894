package de.CalmeTro.android.resisync.stubs;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkQuery;
import androidx.work.impl.WorkManagerImpl;

import de.CalmeTro.android.resisync.calendar.ResiReservationProvider;
import de.CalmeTro.android.resisync.prefs.SettingsActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the device's part that Robolectric leaves out, used by the start and the tests:
 * creates the providers the manifest declares (androidx.startup's, which initializes WorkManager,
 * and ResiReservationProvider) and the calendar storage stand-in, grants the permissions a user
 * grants, and lets WorkManager's work run.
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

    /**
     * Lets WorkManager run what is due, as the device would, until the work of the query has
     * finished. Every request carries its worker's class name as a tag.
     */
    public static List<WorkInfo> runWork(Context ctx, WorkQuery query) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            // WorkManager starts its workers on the main thread
            shadowOf(Looper.getMainLooper()).idle();
            List<WorkInfo> infos = WorkManager.getInstance(ctx).getWorkInfos(query).get();
            if (!infos.isEmpty() && infos.stream().allMatch(info -> info.getState().isFinished())) {
                shadowOf(Looper.getMainLooper()).idle();
                return infos;
            }
            if (System.currentTimeMillis() > end) throw new IllegalStateException("work not finished: " + infos);
            Thread.sleep(20);
        }
    }

    /**
     * The device's clock reaches the planned start of the work with that id: its initial delay
     * counts as passed, and WorkManager is told to look at its work again, as after a wake-up.
     */
    public static void delayPassed(Context ctx, UUID id) throws InterruptedException {
        WorkManagerImpl workManager = WorkManagerImpl.getInstance(ctx);
        // WorkManager's database is not to be used on the main thread
        Thread thread = new Thread(() -> {
            workManager.getWorkDatabase().workSpecDao().setLastEnqueuedTime(id.toString(), 1);
            workManager.rescheduleEligibleWork();
        });
        thread.start();
        thread.join();
    }

    /** Writes settings as the settings screens store them. */
    public static void settings(Application app, Map<String, String> values) {
        SharedPreferences.Editor editor = SettingsActivity.GetPreferences(app).edit();
        values.forEach(editor::putString);
        editor.commit();
    }

    /**
     * A device process starts androidx.startup and WorkManager once; Robolectric keeps their
     * singletons from one test to the next, so each boot begins as a new process would.
     */
    private static void forgetWorkManager() {
        try {
            for (String name : new String[]{"sDelegatedInstance", "sDefaultInstance"}) {
                forget(WorkManagerImpl.class, name);
            }
            forget(AppInitializer.class, "sInstance");
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void forget(Class<?> owner, String name) throws ReflectiveOperationException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }
}
