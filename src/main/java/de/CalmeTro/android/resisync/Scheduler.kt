package de.CalmeTro.android.resisync

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.util.Log

import androidx.work.WorkManager

import com.elvishew.xlog.XLog

import de.CalmeTro.android.resisync.prefs.SettingsActivity

import java.util.Calendar
import java.util.Date
import java.util.UUID
import java.util.concurrent.ExecutionException

object Scheduler {
    val TAG:String? = Scheduler::class.simpleName
    const val DEBUG:Boolean = false

    /**
     * Everything is cancelled first, so a reschedule never leaves an old worker or alarm alongside
     * the new one. If import is disabled, nothing stays scheduled.
     */
    fun ensurePeriodicImportRequestScheduled(ctx:Context){
        cancelAllSchedules(ctx);
        if (isPeriodicImportEnabled(ctx)) {
            schedulePeriodicImportRequest(ctx)
        }
    }

    fun isPeriodicImportEnabled(ctx:Context):Boolean{
        // if preferences doesn't have import_period set, periodic import shall be disabled
        val preferences:SharedPreferences = SettingsActivity.GetPreferences(ctx)
        val importPeriodPreference:String? = preferences.getString("import_period", null)
        // Only the presence of "import_period" enables import. The value itself is parsed later in
        // computePeriodicStartTimeForToday.
        return importPeriodPreference != null
    }

    fun scheduleOneTimeImportRequest(ctx:Context){

        // schedule a one-time import work request
        ResiImportWorker.enqueueOneTimeImportRequest(ctx)
        XLog.d( ctx.getString(R.string.log_onetime_sync_completed, Date()) )

    }

    fun schedulePeriodicImportRequest(ctx:Context){

        // Returns without scheduling anything when "import_period" is unset.
        val nextTime:Date = computePeriodicStartTimeForToday(ctx) ?: return
        val nextTimeMillies = nextTime.time
        val workerId = PeriodicResiImportWorker.enqueuePeriodicImportRequest(ctx, nextTimeMillies)

        // save next alarm time and worker id to preferences
        saveNextImportTime(ctx, nextTimeMillies, workerId)

        // set exact real time alarm
        cancelAlarm(ctx)
        // The alarm fires 5 minutes after the import time.
        setRealTimeAlarm(ctx, computeAlarmTime(nextTimeMillies))
    
        // broadcast notification
        broadcastImportNotification(ctx)
    }

    @Suppress("unused")
    fun schedulePeriodicAlarm(ctx:Context){
        val nextTime:Date = computePeriodicStartTimeForToday(ctx) ?: return
        setRealTimeAlarm(ctx, computeAlarmTime(nextTime.time))
    }
    
    /**
     * compute next start time for periodic import which is not before NOW
     * by adding the import period (in minutes) to today's configured start time
     */
    private fun computePeriodicStartTimeForToday(ctx: Context): Date? {
        val preferences:SharedPreferences = SettingsActivity.GetPreferences(ctx)
        val importPeriodPreference:String? = preferences.getString("import_period", null)
        if(importPeriodPreference == null){
            return null
        }
        val periodMinutes = importPeriodPreference.toInt() //minutes
        
        // get import start time from preferences for today
        val nextTimeStr:String = preferences.getString("import_period_start_time", "08:00")!!
        // Expects "HH:mm". The default "08:00" is used when the start time is unset.
        val hours:Int = nextTimeStr.split(":").toTypedArray()[0].toInt()
        val minutes:Int = nextTimeStr.split(":").toTypedArray()[1].toInt()
        val now:Date = Date()
        val dte:Calendar = Calendar.getInstance()
        dte.set(Calendar.HOUR_OF_DAY, hours)
        dte.set(Calendar.MINUTE, minutes)
        dte.set(Calendar.SECOND, 0)
        dte.set(Calendar.MILLISECOND, 0)
        // Steps forward from today's start time by the period until not before now. Example: start
        // 08:00, period 180, now 14:10 gives 11:00, 14:00, then 17:00. If now is before the start
        // time, today's start time is returned.
        while(dte.time.before(now)){
            dte.add(Calendar.MINUTE, periodMinutes)
        }
        return dte.time
    }

    fun isPeriodicImportRequestInQueue(ctx:Context):Boolean{

        // get next import time and worker id from preferences
        val nextImportTime:Long = getNextImportTime(ctx)
        val workerId:String = getNextImportWorkerId(ctx)
        // return true if worker has not yet run.
        if (nextImportTime >= 0 && ! workerId.isEmpty()) {
            val now = Date()
            if (Date(nextImportTime).after(now)) {
                // The job is scheduled for the future
                try {
                    // Check whether the worker has already finished
                    val workStatus = WorkManager.getInstance(ctx).getWorkInfoById(UUID.fromString(workerId)).get().state
                    // isFinished is true for succeeded, failed and cancelled work.
                    val workHasKindaRun = workStatus.isFinished
                    if (DEBUG) Log.d(TAG, "Next import will run at " + Date(nextImportTime) + ", current time is " + now + ", nextImportTime.after(now)" + Date(nextImportTime).after(now) + ", workHasKindaRun = " +workHasKindaRun)
                    return !workHasKindaRun
                } catch (e: ExecutionException) {
                    Log.e(TAG, "Could not get worker info")
                } catch (e: InterruptedException) {
                    Log.e(TAG, "Could not get worker info")
                }
            } else {
                if (DEBUG) Log.d(TAG, "nextImportTime was in the past: "+Date(nextImportTime))
            }
        }
        // Reached when nothing is saved, the time has passed, or the lookup failed.
        return false
    }

    fun cancelAllSchedules(ctx:Context){
        PeriodicResiImportWorker.cancelAllWorkers(ctx)
        cancelAlarm(ctx)
    }

    private fun cancelAlarm(ctx:Context){
        val alarmIntent = getPendingAlarmIntent(ctx)
        if (alarmIntent != null) cancelAlarm(ctx, alarmIntent)
    }

    private fun saveNextImportTime(ctx:Context, nextTimeMillies:Long, workerId:String) {
        val sp = SettingsActivity.GetPreferences(ctx)
        sp.edit().let {
            it.putLong("nextimport", nextTimeMillies)
            it.putString("import_worker_id", workerId)
            // commit() writes synchronously, so the values are stored before the alarm is set.
            it.commit()
        }
        if (DEBUG) Log.d(TAG, "saveNextImportTime, next import time and worker id set to "+Date(nextTimeMillies)+", "+workerId)
    }

    fun getNextImportTime(ctx:Context):Long {
        return SettingsActivity.GetPreferences(ctx).getLong("nextimport", -1)
    }

    private fun getNextImportWorkerId(ctx:Context):String {
        return SettingsActivity.GetPreferences(ctx).getString("import_worker_id", "")!!
    }

    /**
     * broadcast notification about import schedule change
     */
    private fun broadcastImportNotification(ctx:Context){
        val intent = Intent()
        intent.action = "IMPORT_INFO"
        ctx.sendBroadcast(intent)
    }

    /**
     * Schedule an exact alarm for alarmTime
     * the wake up time is computed by `computeAlarmTime`, which lies
     * 5 minutes after the next import time.
     * @param ctx
     * @param alarmTimeMillies time we want the alarm to go off
     */
    private fun setRealTimeAlarm(ctx:Context, alarmTimeMillies:Long) {

        val alarmManager:AlarmManager? = ctx.getSystemService(Context.ALARM_SERVICE) as? AlarmManager
        val alarmIntent:PendingIntent = createOrUpdateAlarmIntent(ctx)
        // RTC_WAKEUP uses wall-clock time and wakes the device. The WhileIdle variant also fires
        // during Doze.
        alarmManager!!.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, alarmTimeMillies, alarmIntent)
    }

    /**
     * get wake-up time for schedule alarm
     * @param nextTimeMillies
     * @return nextTime + 5 minutes
     */
    private fun computeAlarmTime(nextTimeMillies: Long): Long {
        // 300000 ms = 5 minutes.
        return (nextTimeMillies + 300000)    //this is +300 seconds
    }

    private fun createOrUpdateAlarmIntent(ctx: Context):PendingIntent {
        // Request code 0 plus this intent identify the one alarm. FLAG_UPDATE_CURRENT reuses it
        // instead of creating a second.
        return PendingIntent.getBroadcast(ctx, 0, Intent(ctx, AlarmReceiver::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    private fun getPendingAlarmIntent(ctx: Context):PendingIntent? {
        // FLAG_NO_CREATE returns null when no alarm intent exists, in which case cancelAlarm does
        // nothing.
        return PendingIntent.getBroadcast(ctx, 0, Intent(ctx, AlarmReceiver::class.java),
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE)
    }

    /**
     * Cancel alarm intent
     * @param ctx
     */
    private fun cancelAlarm(ctx: Context, alarmIntent: PendingIntent){
        val service:Any? = ctx.getSystemService(Context.ALARM_SERVICE)
        val alarmManager:AlarmManager = (service as? AlarmManager) ?: return
        alarmManager.cancel(alarmIntent)
    }
}
