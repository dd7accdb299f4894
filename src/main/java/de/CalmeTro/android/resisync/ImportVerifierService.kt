package de.CalmeTro.android.resisync

import android.app.Service
import android.content.Intent
import android.content.SharedPreferences
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Process

import androidx.core.app.NotificationCompat

import com.elvishew.xlog.XLog

import de.CalmeTro.android.resisync.prefs.SettingsActivity
import de.CalmeTro.android.resisync.ui.INotificationChannels

import java.util.Date

/**
 * Foreground service that checks whether the last import happened close enough to now. The check
 * runs on a background HandlerThread, with one message per start request.
 */
class ImportVerifierService : Service() {
    private var serviceLooper: Looper? = null
    private var serviceHandler: ServiceHandler? = null
    private val notificationId = 7600

    companion object {
        /**
         * 300000 ms = 5 minutes. An import older than this counts as missed. It is the same 5
         * minutes that Scheduler.computeAlarmTime adds to the import time.
         */
        const val importToVerifyTimeTolerance: Long = 300000
    }

    // Handler that receives messages from the thread
    private inner class ServiceHandler internal constructor(looper: Looper) : Handler(looper) {
        override fun handleMessage(msg: Message) {

            // The schedule for periodic imports is always virtual. The true imports will be
            // triggered through workers managed by the WorkManager. We will find out, if an import
            // has happend if we compare the times of the last import present in the preferences
            // and the scheduler time. If the difference is less than the tolerance time, everything
            // is fine.

            if (Scheduler.isPeriodicImportEnabled(this@ImportVerifierService)) {
                val preferences: SharedPreferences = SettingsActivity.GetPreferences(this@ImportVerifierService)
                // A missing "last_sync" defaults to 0. The elapsed time is then the whole epoch
                // offset, far above tolerance, so an import that never ran is treated as late.
                val lastImportTime: Long = preferences.getLong("last_sync", 0)
                val nextImportTime: Long = Scheduler.getNextImportTime(this@ImportVerifierService)
                val currentTime: Date = Date()
                val periodPref: String? = preferences.getString(
                    "import_period", null)
                if(periodPref == null) {
                    XLog.e("import period from preferences is not set")
                } else {
                    // Example: last import 120000 ms ago is below 300000 and is logged as "2' ago
                    // = 120" ago".
                    val timeSinceLastImport: Long = currentTime.time - lastImportTime
                    val timeToNextImport: Long = nextImportTime - currentTime.time

                    if(timeSinceLastImport < importToVerifyTimeTolerance) {
                        XLog.d(
                            currentTime.toString() + ": last import on time " + timeSinceLastImport / 60000 + "' ago = " + timeSinceLastImport / 1000 + "\" ago, next import in " + timeToNextImport / 1000 + " seconds"
                        )
                    } else {
                        XLog.w(
                            (currentTime.toString() + " WARNING: last import happend  " + timeSinceLastImport / 60000 + "' ago, next import scheduled at " + Date(
                                nextImportTime)))
                        // Requests one extra import now and rebuilds the periodic schedule from
                        // the preferences.
                        handleNotOnTime()
                    }
                }
            }

            // stopSelf(startId) only stops the service if no newer start request has arrived since
            // this one.
            stopSelf(msg.arg1)
        }

        /**
         * ensurePeriodicImportRequestScheduled cancels all workers and the alarm first, so this
         * does not add a second periodic worker.
         */
        private fun handleNotOnTime() {
            // The late import should trigger a one-time import request.
            Scheduler.scheduleOneTimeImportRequest(this@ImportVerifierService)
            XLog.d("One-time import scheduled.")

            // Read preferences and reset/restart importing.
            Scheduler.ensurePeriodicImportRequestScheduled(this@ImportVerifierService)
            XLog.d("Periodic import (re)scheduled.")

        }

    }

    override fun onCreate() {
        // Start up the thread running the service.  Note that we create a
        // separate thread because the service normally runs in the process's
        // main thread, which we don't want to block.  We also make it
        // background priority so CPU-intensive work will not disrupt our UI.
        val thread = HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_BACKGROUND)
        thread.start()

        // Get the HandlerThread's Looper and use it for our Handler
        serviceLooper = thread.looper
        serviceHandler = ServiceHandler(thread.looper)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // For each start request, send a message to start a job and deliver the
        // start ID so we know which request we're stopping when we finish the job
        val msg: Message? = serviceHandler?.obtainMessage()
        if (msg != null) {
            msg.arg1 = startId
            serviceHandler?.sendMessage(msg)
        }

        // If we get killed, after returning from here, restart
        promoteForeground()
        // After a kill the system recreates the service and may call this again with a null
        // intent, which is why intent is nullable and unused.
        return START_STICKY
    }

    // Promote the service to the foreground with an ongoing notification
    private fun promoteForeground() {
        val notification = NotificationCompat.Builder(this, INotificationChannels.STATUS_CHANNEL_ID).setContentTitle(getString(R.string.label_info_activity)).setContentText(getString(R.string.msg_verify_syncing)).setSmallIcon(R.drawable.icon_circle_siluette).setTicker(getString(R.string.msg_verify_syncing)).setAutoCancel(true).setCategory(NotificationCompat.CATEGORY_SERVICE).setOngoing(true).build()
        // A fixed id means repeated start requests replace the same notification rather than
        // adding new ones.
        startForeground(notificationId, notification)
    }

    override fun onDestroy() {
        // Ends the background thread that onCreate started.
        serviceLooper?.quit()
    }

    override fun onBind(intent: Intent): IBinder? {
        // We don't provide binding, so return null
        return null
    }
}
