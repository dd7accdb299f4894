/*
 * Sets up XLog when the application starts. Messages at debug level and above go both to logcat
 * and to files in the public Downloads directory, named by LogfileNameGenerator.
 */
package de.CalmeTro.android.resisync;

import android.app.Application;
import android.os.Environment;

import com.elvishew.xlog.LogConfiguration;
import com.elvishew.xlog.LogLevel;
import com.elvishew.xlog.XLog;
import com.elvishew.xlog.printer.AndroidPrinter;
import com.elvishew.xlog.printer.Printer;
import com.elvishew.xlog.printer.file.FilePrinter;

import java.io.File;
import java.util.Objects;

public class ResiSyncApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        initXLog();
    }

    public String getLogPath() {
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // Throws NullPointerException if the Downloads directory is unavailable, which stops XLog
        // setup in onCreate.
        Objects.requireNonNull(downloads);
        return downloads.getPath();
    }

    private void initXLog() {
        LogConfiguration config = new LogConfiguration.Builder()
                .logLevel(LogLevel.DEBUG)
                .tag("ResiSync")
                .b()
                .build();

        Printer androidPrinter = new AndroidPrinter();

        // The file printer writes into the Downloads path, one file per name from
        // LogfileNameGenerator.
        Printer filePrinter = new FilePrinter
                .Builder(getLogPath())
                .fileNameGenerator(new LogfileNameGenerator())
                .build();

        XLog.init(config, androidPrinter, filePrinter);
    }
}
