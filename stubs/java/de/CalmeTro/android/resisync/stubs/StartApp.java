package de.CalmeTro.android.resisync.stubs;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.work.WorkQuery;

import de.CalmeTro.android.resisync.R;
import de.CalmeTro.android.resisync.ResiImportWorker;
import de.CalmeTro.android.resisync.ui.ResiSyncMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: Robolectric as the device. Boots the host part (DeviceHost), puts one calendar into the
 * calendar storage stand-in, writes the settings of stubs/app.properties as a user would type them,
 * starts ResiSyncMainActivity through its lifecycle, picks "Import now" in its menu, prints the
 * import's notification and the texts of the screen and writes a picture of it to
 * target/main-screen.png.
 * Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = DeviceHost.boot();
        Properties properties = new Properties();
        try (Reader in = new InputStreamReader(new FileInputStream("stubs/app.properties"), StandardCharsets.UTF_8)) {
            properties.load(in);
        }
        String calendar = properties.getProperty("calendar");
        long calendarId = CalendarStorageStub.addCalendar(app, calendar, calendar);
        Map<String, String> settings = new HashMap<>();
        for (String key : properties.stringPropertyNames()) {
            if (!key.equals("calendar")) settings.put(key, properties.getProperty(key));
        }
        settings.put("cal_id", Long.toString(calendarId));
        settings.put("cal_name", calendar);
        DeviceHost.settings(app, settings);

        ActivityController<ResiSyncMainActivity> controller = Robolectric.buildActivity(ResiSyncMainActivity.class).setup();
        shadowOf(app.getMainLooper()).idle();
        // the user picks "Import now" in the menu
        shadowOf(controller.get()).clickMenuItem(R.id.item_sync);
        DeviceHost.runWork(app, WorkQuery.fromTags(ResiImportWorker.class.getName()));
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            System.out.println("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
                    + n.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT, n.extras.getCharSequence(Notification.EXTRA_INFO_TEXT))
                    + "\n" + n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT, ""));
        }
        // back on the screen, the status shows what the import wrote
        controller.pause().resume();
        shadowOf(app.getMainLooper()).idle();
        View screen = controller.get().getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        collectTexts(screen, texts);
        System.out.println("ResiSync main screen:\n" + texts);

        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (OutputStream out = new FileOutputStream("target/main-screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: target/main-screen.png");
    }

    private static void collectTexts(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append("  ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
