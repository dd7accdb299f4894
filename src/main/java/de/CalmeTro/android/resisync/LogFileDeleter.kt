package de.CalmeTro.android.resisync

import android.content.Context

import com.elvishew.xlog.XLog

import de.CalmeTro.android.resisync.prefs.SettingsActivity

import java.io.File
import java.util.Calendar
import java.util.Date

/**
 * Deletes files in the app's log path whose names match the LogfileNameGenerator prefix and
 * extension.
 */
class LogFileDeleter(private val globalState: ResiSyncApp) {

    /**
     * Deletes log files older than the given time period.
     * @param timePeriod once this time period (in days) has expired, log-files can be deleted
     *
     * @return number of deleted files.
     */
    fun deleteOldFiles(timePeriod: Int): Int {
        val cal: Calendar = Calendar.getInstance()
        // The cutoff is now minus timePeriod days. With 10, only files last modified more than 10
        // days ago are removed. With 0, any file modified before now qualifies.
        cal.add(Calendar.DAY_OF_YEAR, -timePeriod)
        var fileCounter = 0
        for (logFile in getAllLogFiles()) {
            val lastModificationTime: Date = Date(logFile.lastModified())
            if (lastModificationTime.before(cal.time)) {
                // A file that cannot be deleted is not counted and is simply retried on the next
                // run.
                if(logFile.delete()){
                    fileCounter++
                }
            }
        }
        return fileCounter
    }

    private fun getAllLogFiles(): List<File> {
        /* Directory of log files */
        val logDirectory = File(globalState.logPath)

        /* File list of files in Log directory */
        val logFileList = logDirectory.list()

        // list() returns null when the directory is missing or unreadable. Both cases yield no
        // files.
        return if (logFileList == null || logFileList.isEmpty()) {
            emptyList()
        } else {
            val fileNameGenerator = LogfileNameGenerator()

            /* Template for file-name of log artifact */
            val fileNamePrefix = fileNameGenerator.fileNamePrefix
            val fileNameExtension = fileNameGenerator.fileNameExtension
            val logFiles: MutableList<File> = mutableListOf()

            for (filename in logFileList) {
                // Files not matching both prefix and extension are never touched.
                if ((filename.startsWith(fileNamePrefix))
                        && (filename.endsWith(fileNameExtension))) {
                    logFiles.add(File(logDirectory, filename))
                }
            }
            logFiles
        }

    }

    companion object {

        /**
         * Delete old log files automatically, using the period configured in the preferences
         *
         * @param ctx
         */
        @JvmStatic
        fun deleteOldLogs(ctx: Context) {
            // Any failure, such as a non-numeric preference or an unexpected application class, is
            // logged and swallowed, so callers never see an exception.
            try {
                // Defaults to 10 days when the preference is unset.
                val deleteOldLogFilesPeriod: String? = SettingsActivity.GetPreferences(ctx)
                        .getString("delete_old_logfiles", "10")
                val periodDays = deleteOldLogFilesPeriod!!.toInt()
                val globalState: ResiSyncApp = ctx.applicationContext as ResiSyncApp
                val logFileDeleter = LogFileDeleter(globalState)

                val deletedFileCount = logFileDeleter.deleteOldFiles(periodDays)

                XLog.d("Old log files deleted: $deletedFileCount")
            } catch (e: Exception) {
                XLog.e("Exception while deleting old log files: $e")
            }
        }

    }

}
