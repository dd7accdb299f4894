package de.CalmeTro.android.resisync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

/**
 * Target of the exact alarm that Scheduler sets 5 minutes after each planned import: starts
 * ImportVerifierService, which checks that the import has run.
 */
public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ContextCompat.startForegroundService(context, new Intent(context, ImportVerifierService.class));
    }
}
