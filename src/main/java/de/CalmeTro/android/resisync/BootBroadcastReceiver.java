package de.CalmeTro.android.resisync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * This Broadcast Receiver reacts on Boot
 * and makes sure the periodic import request is scheduled
 */
public class BootBroadcastReceiver extends BroadcastReceiver {
    static private final String TAG = "BootBroadcastReceiver";
    static private final boolean DEBUG = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Every received broadcast leads here, because the intent action is not checked.
        Scheduler.INSTANCE.ensurePeriodicImportRequestScheduled(context);
    }
}
