package de.CalmeTro.android.resisync;

import android.content.Context;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import java.util.concurrent.TimeUnit;

/**
 * Update Calendar entries on a periodic basis
 */

public class PeriodicResiImportWorker extends ResiImportWorker {
    // Tag identifying the periodic import work
    private static final String TAG = "PeriodicResiImportWorker";
    private static final boolean DEBUG = false;

    /**
     * Schedules a single run for the absolute time importTime, given in epoch milliseconds. The delay
     * is importTime minus now, so an importTime one hour ahead gives 3,600,000 ms. Returns the request id
     * as text. Each run queues the next one from doWork.
     */
    static String enqueuePeriodicImportRequest(Context context, long importTime) {
        final long now = System.currentTimeMillis();
        final long calcDelay = importTime - now;
        final OneTimeWorkRequest periodicImportRequest = new OneTimeWorkRequest.Builder(PeriodicResiImportWorker.class)
                .setInitialDelay(calcDelay, TimeUnit.MILLISECONDS)
                .addTag(TAG)
                .build();
        final String periodicImportRequestId = periodicImportRequest.getId().toString();
        WorkManager
                .getInstance(context)
                .enqueue(periodicImportRequest);

        return periodicImportRequestId;
    }

    /**
     * Cancels every request tagged TAG, including ones still waiting for their delay.
     */
    static void cancelAllWorkers(Context context) {
        WorkManager.getInstance(context)
                .cancelAllWorkByTag(TAG);

    }

    public PeriodicResiImportWorker(
            Context context,
            WorkerParameters params) {
        super(context, params);
    }


    @Override
    public Result doWork() {
        // The import runs first and the next run is scheduled afterwards, whatever the result, so
        // the chain of runs continues even after a failed import.
        Result workresult = super.doWork();
        // Before we return our result, make sure the next worker is scheduled
        Scheduler.INSTANCE.schedulePeriodicImportRequest(ctx);

        return workresult;
    }
}
