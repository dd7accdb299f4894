/*
 * Runs one reservation import as a WorkManager job. doWork reads the import type from preferences,
 * fetches reservations with ResiReader, filters them by state and callsign, and stores the import
 * time. It then either syncs them into the selected Android calendar through Synchronizer and
 * CalendarProviderFacade or reports failure. Each outcome ends in a notification under one fixed
 * ID. IMPORT_INFO is broadcast after the time is saved, and AUTO_SYNC_INFO after a sync. The
 * fields importAc, importFi and lastImportResult are set by earlier steps and read by later ones,
 * so the call order inside doWork matters.
 */
package de.CalmeTro.android.resisync;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.elvishew.xlog.XLog;

import de.CalmeTro.android.resisync.calendar.AndroidCalendar;
import de.CalmeTro.android.resisync.calendar.CalendarProviderFacade;
import de.CalmeTro.android.resisync.prefs.ServiceSettingsFragment;
import de.CalmeTro.android.resisync.prefs.SettingsActivity;
import de.CalmeTro.android.resisync.resi.Reservations;
import de.CalmeTro.android.resisync.resi.ResiReader;
import de.CalmeTro.android.resisync.ui.INotificationChannels;
import de.CalmeTro.android.resisync.ui.ResiSyncMainActivity;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class ResiImportWorker extends Worker implements SyncContext {
    private static final String TAG = ResiImportWorker.class.getSimpleName();
    private static final boolean DEBUG = false;

    /**
     * Intent extra key under which the notification ID is passed to the main activity.
     */
    public static final String NOTIFICATION_NO = "notificationNo";
    /**
     * Success and failure notifications share this one ID, so each new notification replaces the
     * previous one.
     */
    private static final int NOTIFICATION_ID = 11000;
    private final CalendarProviderFacade calFacade;

    /**
     * Enqueues a single run with no constraints. Each call enqueues another independent request.
     */
    static void enqueueOneTimeImportRequest(Context ctx) {
        OneTimeWorkRequest importWorkRequest =
                new OneTimeWorkRequest.Builder(ResiImportWorker.class)
                        .build();
        WorkManager mgr = WorkManager.getInstance(ctx);
        mgr.enqueue(importWorkRequest);
    }

    // /////////////////////////////////////
    // instance fields

    private Reservations lastImportResult = null;
    /**
     * Set by determineImportType, then passed to the reader in importReservations.
     */
    private boolean importAc;
    private boolean importFi;
    /**
     * Stays -1 until an import returns a result. saveLastImportTime stores it either way.
     */
    private long lastImportTime = -1L;
    final Context ctx;

    // ////////////////////////////////
    // ctor
    public ResiImportWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
        ctx = context; // we have a proper context now
        calFacade = new CalendarProviderFacade();
    }

    @Override
    public Result doWork() {
        // Must run first, because the import reads importAc and importFi.
        determineImportType();
        Result returnStatus = importReservations();
        // The completion message carries the current time and is logged whatever the outcome. Old
        // log files are pruned afterwards.
        String strResyncCompleted = ctx.getResources().getString(R.string.log_sync_completed, new Date());
        XLog.d(strResyncCompleted);
        LogFileDeleter.deleteOldLogs(ctx);
        return returnStatus;
    }

    @Override
    public List<ResiEvent> getReservationFromCalendar() {
        List<ResiEvent> retVal = calFacade.getReservationFromCalendar(ctx);
        return retVal;
    }

    @Override
    public Context getContext() {
        return ctx;
    }


    /**
     * Maps the preference as follows: missing or 1 imports both kinds, 2 only aircraft, 3 only FI,
     * and any other number imports neither. A non-numeric value makes Integer.parseInt throw
     * NumberFormatException out of doWork.
     */
    private void determineImportType() {
        int type;
        SharedPreferences prefs = SettingsActivity.GetPreferences(ctx);
        String txtImportType = prefs.getString("import_type", null);

        if (txtImportType == null)
            type = 1;
        else
            type = Integer.parseInt(txtImportType);
        importAc = type == 1 || type == 2;
        importFi = type == 1 || type == 3;
    }

    private Result importReservations() {
        // Preferences
        SharedPreferences prefs = SettingsActivity.GetPreferences(ctx);
        String resi_account = prefs.getString("resi_account", "");
        // The user name falls back to the account name when it is not set.
        String resi_user = prefs.getString("resi_user", resi_account);
        String resi_url = prefs.getString("resi_url", "");
        String resi_passwd = prefs.getString("resi_passwd", "");
        String resi_users = prefs.getString("resi_users", "");
        String resi_fi = prefs.getString("resi_fi", "");

        // The reader runs only when URL, account and password are all non-empty. Otherwise
        // lastImportResult stays null and the run ends with the fail notification.
        if (resi_url.length() > 0 && resi_account.length() > 0
                && resi_passwd.length() > 0) {
            ResiReader reader = new ResiReader(resi_url, resi_account,
                    resi_passwd, resi_user, resi_users, resi_fi);
            lastImportResult = reader.readReservations(importAc, importFi);
        }

        int noOfAcReservations = 0;
        int noOfFiReservations = 0;
        if (lastImportResult != null) {
            // filter results
            boolean fBlocked = prefs.getBoolean("filter_blocked", false);
            boolean fBack = prefs.getBoolean("filter_back", false);
            boolean fFlying = prefs.getBoolean("filter_flying", false);
            boolean fWait = prefs.getBoolean("filter_wait", false);
            boolean fBooked = prefs.getBoolean("filter_booked", false);
            String[] filteredCallsigns = ServiceSettingsFragment
                    .getCallsignFilters(ctx);
            // Filtering happens before counting, so the counts shown in notifications are
            // post-filter counts.
            lastImportResult
                    .filter(fBlocked, fBack, fFlying, fWait, fBooked,
                            filteredCallsigns);

            noOfAcReservations = lastImportResult.noOfAcReservations();
            noOfFiReservations = lastImportResult.noOfFiReservations();
        }

        if (lastImportResult != null)
            lastImportTime = System.currentTimeMillis();

        // Runs on every path, so IMPORT_INFO is broadcast even when nothing was read.
        saveLastImportTime();

        Result retVal;
        if (lastImportResult != null) {
            if (!lastImportResult.hasErrors()) {
                retVal = autoSync(noOfAcReservations, noOfFiReservations);
            } else {
                // With errors, nothing is written to the calendar. Both sync counts are passed as
                // -1 to mark that no sync ran.
                retVal = Result.failure();
                sendNotification(lastImportResult.getErrors(),
                        noOfAcReservations, noOfFiReservations, -1, -1, null);
            }
        } else {
            retVal = Result.failure();
            sendFailNotification();
        }
        return retVal;
    }

    /**
     * Never returns null. A missing result or a missing list gives an empty list, so the sync
     * steps can iterate without checks.
     */
    private List<Reservation> getLastImport() {
        List<Reservation> retVal = null;
        if (lastImportResult == null)
            retVal = new ArrayList<>(0);
        else if (lastImportResult.reservations == null)
            retVal = new ArrayList<>(0);
        else
            retVal = lastImportResult.reservations;
        return retVal;
    }

    private Result autoSync(final int noOfAcReservations, final int noOfFiReservations) {
        SharedPreferences prefs = SettingsActivity.GetPreferences(ctx);
        // When this is set, every event returned from the calendar is deleted before the new and
        // known reservations are synced.
        boolean fClearBeforeImport = prefs.getBoolean("clear_before_import", false);

        // all prepared, find the sync method
        Synchronizer synchronizer = new Synchronizer(this);
        List<Reservation> newReservations = getLastImport();

        // Sync with individual android calendar
        do {
            AndroidCalendar chosenCalendar = calFacade.getSelectedCalendar(ctx);

            //
            // sync new
            //
            // delete Old
            if (fClearBeforeImport) {
                List<ResiEvent> old = getReservationFromCalendar();
                for(ResiEvent oldEvent : old) {
                    calFacade.deleteEvent(ctx, oldEvent);
                }
            }

            // filter
            List<Reservation> newSelected = synchronizer.filterAndModifyNew(newReservations);
            // sync
            List<IReservation> toNew = new ArrayList<>(newSelected);
            int newSynced = synchronizer.syncNewEvents(chosenCalendar,
                    toNew, ctx,
                    calFacade);

            // Sync known
            List<IReservation> knownSelected = synchronizer.filterAndModifyKnown(newReservations);
            int knownSynced = synchronizer.syncKnownEvents(knownSelected,
                    ctx,
                    calFacade);

            // send notification of result
            sendNotification(lastImportResult.getErrors(), noOfAcReservations,
                    noOfFiReservations, newSynced, knownSynced,
                    synchronizer.getNotificationMessage());

            //
            // tell the world
            Intent i = new Intent("AUTO_SYNC_INFO");
            // Tells listeners the calendar sync has finished; this happens after the notification
            // is posted.
            ctx.sendBroadcast(i);
        } while (false); // break-able block
        // Always reports success once the sync steps return. The sync counts appear only in the
        // notification.
        return Result.success();
    }

    private void saveLastImportTime() {
        SharedPreferences.Editor editor = SettingsActivity.GetPreferences(ctx).edit();
        editor.putLong("lastimport", lastImportTime);
        // commit writes synchronously, so the new value is stored before IMPORT_INFO goes out.
        editor.commit();

        broadcastImportNotification(ctx);
    }

    /**
     * The broadcast carries only an action string and no extras.
     */
    static void broadcastImportNotification(Context ctx) {
        Intent i = new Intent("IMPORT_INFO");
        ctx.sendBroadcast(i);
    }

    // ////////////////////////////////
    //
    /**
     * convenience method. Assumes that Resources are available; beware of what
     * thread you call this from
     */
    private String getResString(int resId) {
        String retVal;
        Resources r = ctx.getResources();
        retVal = r.getString(resId);
        return retVal;
    }

    /** create local formatter and apply it to format */
    @Override
    public String getFormattedTemplate(int templateId, Object... args) {
        // Example: the template "{0} new, {1} known" with arguments 3 and 5 gives "3 new, 5
        // known".
        String template = getResString(templateId);
        MessageFormat formatter = new MessageFormat(template);
        String retVal = formatter.format(args);
        return retVal;
    }

    /** convert a list of error strings into a single comma-separated one */
    private String errorListToString(List<String> lst) {
        // Example: ["a", "b", "c"] gives "a,b,c" with no spaces, and an empty list gives an empty
        // string.
        StringBuilder retVal = new StringBuilder();
        Iterator<String> iter = lst.iterator();
        while (iter.hasNext()) {
            retVal.append(iter.next());
            if (iter.hasNext())
                retVal.append(',');
        }
        return retVal.toString();
    }

    private void sendNotification(List<String> errors, int noOfAcReservations,
                                  int noOfFiReservations, int newReservationsSynced,
                                  int knownReservationsSynced, String detailText) {
        PendingIntent contentIntent = null;
        String tickerText;
        String contentTitle;
        // Whether there are errors decides the title, icon, LED color and channel.
        boolean hasErrors = errors.size() > 0;

        // Get the notification ID for the given text.
        int importMsgId = hasErrors ? R.string.msg_import_completed_error
                : R.string.msg_import_completed_success;
        NotificationManagerCompat mNotificationManager = NotificationManagerCompat
                .from(ctx);
        Context mContext = getApplicationContext();
        // The PendingIntent to launch our activity if the user selects this
        // notification
        Intent contentView = new Intent(mContext,
                ResiSyncMainActivity.class);
        // Tapping the notification opens the main activity in a new task, with the notification ID
        // as an extra.
        contentView.putExtra(NOTIFICATION_NO, NOTIFICATION_ID);
        contentView.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        contentIntent = PendingIntent.getActivity(mContext, 0,
                contentView, PendingIntent.FLAG_IMMUTABLE);

        // main text
        String templateErrorMessage = getResString(importMsgId);
        String text; // various purposes
        // The text is chosen in this order: errors, then the no-reservations message, then sync
        // counts, then found counts. A negative sync count means that step did not run.
        if (hasErrors)
            text = errorListToString(errors);
        else if (noOfAcReservations == 0 && noOfFiReservations == 0)
            text = getResString(R.string.msg_no_reservations);
        else {
            StringBuilder sb = new StringBuilder();
            // When both counts are known, they go into one combined message.
            if (newReservationsSynced >= 0 && knownReservationsSynced >= 0) {
                sb.append(getFormattedTemplate(R.string.msg_auto_synced,
                        newReservationsSynced, knownReservationsSynced));
            } else if (newReservationsSynced >= 0
                    || knownReservationsSynced >= 0) {
                // When only one count is known, its message is followed by the detail text on a
                // new line.
                if (newReservationsSynced >= 0)
                    sb.append(getFormattedTemplate(
                            R.string.msg_auto_synced_new,
                            newReservationsSynced));
                if (knownReservationsSynced >= 0)
                    sb.append(getFormattedTemplate(
                            R.string.msg_auto_synced_known,
                            knownReservationsSynced));
                sb.append('\n').append(detailText);
            } else {
                // With no sync counts, the found reservations are reported. Example: 3 aircraft
                // and 0 FI uses only the aircraft template with 3, while 3 and 2 uses the combined
                // template.
                if (noOfAcReservations > 0 && noOfFiReservations > 0)
                    sb.append(getFormattedTemplate(
                            R.string.msg_template_reservations_found,
                            noOfAcReservations, noOfFiReservations));
                else {
                    if (noOfAcReservations > 0)
                        sb.append(getFormattedTemplate(
                                R.string.msg_template_ac_reservations_found,
                                noOfAcReservations));
                    if (noOfFiReservations > 0)
                        sb.append(getFormattedTemplate(
                                R.string.msg_template_fi_reservations_found,
                                noOfFiReservations));
                }
            }
            text = sb.toString();
        }

        // Title and ticker both carry the success or error message, and the computed text goes
        // into the body.
        contentTitle = templateErrorMessage;
        tickerText = contentTitle;

        // Notification builder
        String channelId = hasErrors ? INotificationChannels.STATUS_CHANNEL_ID : INotificationChannels.INFO_CHANNEL_ID;
        int iconId = hasErrors ? R.drawable.error : R.drawable.icon_circle_siluette;
        final int ledColor = hasErrors ? Color.RED : Color.GREEN;
        NotificationCompat.Builder nB = new NotificationCompat.Builder(mContext, channelId)
                .setSmallIcon(iconId).setTicker(tickerText)
                .setWhen(System.currentTimeMillis())
                .setContentTitle(contentTitle).setDefaults(Notification.DEFAULT_LIGHTS)
                .setLights(ledColor, 0, 1).setAutoCancel(true)
                .setContentIntent(contentIntent);

        // With detail text, the notification expands to show it and the computed text becomes the
        // summary. Otherwise the text is shown as content info.
        if(detailText != null) {
            NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle()
                    .setBigContentTitle(contentTitle)
                    .setSummaryText(text)
                    .bigText(detailText);
            nB.setStyle(bigText);
        } else {
            nB.setContentInfo(text);
        }
        // Send the notification.
        mNotificationManager.notify(NOTIFICATION_ID, nB.build());
    }

    /**
     * Shown when there is no import result, for example when the login settings are incomplete. It
     * uses the error title and a fixed failure text on the status channel.
     */
    private void sendFailNotification() {
        Context mContext = getApplicationContext();

        NotificationManagerCompat mNotificationManager = NotificationManagerCompat
                .from(mContext);

        // The PendingIntent to launch our activity if the user selects this
        // notification
        String tickerText = getResString(R.string.msg_import_completed_error);
        String contentTitle = tickerText;
        Intent contentView = new Intent(mContext,
                ResiSyncMainActivity.class);
        contentView.putExtra(NOTIFICATION_NO, NOTIFICATION_ID);
        contentView.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0,
                contentView, PendingIntent.FLAG_IMMUTABLE);

        String channelId = INotificationChannels.STATUS_CHANNEL_ID;
        // Set the info for the views that show in the notification panel.
        NotificationCompat.Builder nB = new NotificationCompat.Builder(mContext, channelId)
                .setSmallIcon(R.drawable.error).setTicker(tickerText)
                .setWhen(System.currentTimeMillis())
                .setContentTitle(contentTitle)
                .setContentInfo(ctx.getString(R.string.msg_import_failed))
                .setDefaults(Notification.DEFAULT_LIGHTS)
                .setLights(Color.RED, 0, 1).setAutoCancel(true)
                .setContentIntent(contentIntent);

        // Send the notification.
        mNotificationManager.notify(NOTIFICATION_ID, nB.build());
    }


}
