/*
 * Checks file logging and its cleanup: after booting the app, one XLog call must produce exactly
 * one resi-log-*.txt file in the app's log path, which the test polls for. The test then adds
 * three empty files, makes the two named "old" 20 days old, sets the limit to 10 days and calls
 * LogFileDeleter.deleteOldLogs. Only the old file with the log prefix may go; the written log, the
 * old file with another name and the recent one stay.
 */
package de.CalmeTro.android.resisync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elvishew.xlog.XLog;

import de.CalmeTro.android.resisync.stubs.DeviceHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/** J14: the app logs to resi-log-*.txt files and deletes those older than the chosen days. */
@RunWith(RobolectricTestRunner.class)
public class LogFilesTest {

    @Test
    public void logsToFilesAndDeletesOldOnes() throws Exception {
        ResiSyncApp app = (ResiSyncApp) DeviceHost.boot();
        File dir = new File(app.getLogPath());
        XLog.d("logged by the test");
        File[] written = new File[0];
        // Waits at most 100 times 50 ms, about 5 s, and stops at the first listing that finds a
        // file.
        for (int i = 0; i < 100 && written.length == 0; i++, Thread.sleep(50)) {
            written = dir.listFiles((d, name) -> name.startsWith("resi-log-") && name.endsWith(".txt"));
        }
        assertEquals(1, written.length);

        // 20 days is 1,728,000,000 ms, twice the 10-day limit set below.
        long twentyDaysAgo = System.currentTimeMillis() - 20L * 24 * 3600000;
        for (String name : new String[]{"resi-log-old.txt", "other-old.txt", "resi-log-recent.txt"}) {
            File file = new File(dir, name);
            assertTrue(file.createNewFile());
            if (name.contains("old")) assertTrue(file.setLastModified(twentyDaysAgo));
        }
        DeviceHost.settings(app, Map.of("delete_old_logfiles", "10"));
        LogFileDeleter.deleteOldLogs(app);

        Set<String> left = Arrays.stream(dir.list()).collect(Collectors.toSet());
        // Only resi-log-old.txt is missing: it is both old and has the log prefix.
        assertEquals(Set.of(written[0].getName(), "other-old.txt", "resi-log-recent.txt"), left);
    }
}
