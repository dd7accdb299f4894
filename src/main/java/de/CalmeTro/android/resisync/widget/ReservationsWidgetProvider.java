package de.CalmeTro.android.resisync.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.RemoteViews;

import de.CalmeTro.android.resisync.R;
import de.CalmeTro.android.resisync.ui.ResiSyncMainActivity;

public class ReservationsWidgetProvider extends AppWidgetProvider {
    private static final String TAG = "ReservationsWidgetProvider";

    public static final String EXTRA_ITEM           = "de.example.android.resisync.EXTRA_ITEM";
    public static final String EXTRA_ID             = "de.example.android.resisync.EXTRA_ID";

    private static final String CALENDAR_ACTION     = "de.example.android.resisync.CALENDAR_ACTION";

    private static final boolean DEBUG              = false;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Get all ids
        for (int appWidgetId : appWidgetIds) {
            // create an intent, bind the RemoteViewsService to the intent, set to data to be unique
            Intent svcIntent = new Intent(context, ReservationsWidgetService.class);
            svcIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // Encode the intent, extras included, into its own data URI so each widget id yields a
            // distinct intent. Intent.filterEquals ignores extras, so without this every widget
            // would share one factory and show the same list.
            svcIntent.setData(Uri.parse(svcIntent.toUri(Intent.URI_INTENT_SCHEME)));

            // ask the layout manager to assign the rv data
            RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.reservations_widget_layout);
            rv.setRemoteAdapter(R.id.reservations_view, svcIntent);
            // The empty view is shown while the adapter reports no items. Tapping it opens the
            // main activity set up below.
            rv.setEmptyView(R.id.reservations_view, R.id.no_reservations_view);

            Intent mainIntent = new Intent(context.getApplicationContext(), ResiSyncMainActivity.class);
            mainIntent.setAction(Intent.ACTION_MAIN);
            mainIntent.setFlags((Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
            // Request code 0 and identical content make every widget share one PendingIntent. It
            // can be immutable because nothing fills it in.
            PendingIntent pending = PendingIntent.getActivity(context, 0, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            rv.setOnClickPendingIntent(R.id.no_reservations_view, pending);

            // Explicit target so an item tap comes back to this provider's onReceive, where
            // CALENDAR_ACTION is handled.
            Intent clickIntent = new Intent(context, ReservationsWidgetProvider.class);
            clickIntent.setAction(CALENDAR_ACTION);
            clickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

            svcIntent.setData(Uri.parse(svcIntent.toUri(Intent.URI_INTENT_SCHEME)));

            // inflate pending intent; the template must stay mutable so the items' fill-in extras reach onReceive
            PendingIntent clickPendingIntent = PendingIntent.getBroadcast(context, 0, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT
                    | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0));
            rv.setPendingIntentTemplate(R.id.reservations_view, clickPendingIntent);

            // update instances
            appWidgetManager.updateAppWidget(appWidgetId, rv);
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    /**
     * Return Component Name for class
     *
     * @param context   current context
     * @return the widget's component name
     */
    private ComponentName getComponentName(Context context) {
        return new ComponentName(context, getClass());
    }

    /**
     * Set PackageManager.setComponentEnabledSetting to Enabled if this the first instance of the widget
     *
     * @param context   current context
     */
    @Override
    public void onEnabled(Context context) {
        PackageManager pm = context.getPackageManager();
        // DONT_KILL_APP keeps the app process alive while the component state changes.
        pm.setComponentEnabledSetting(getComponentName(context),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
    }

    /**
     * Set PackageManager.setComponentEnabledSetting back to the manifest's default if this the last
     * instance of the widget, so the widget can still be added again
     *
     * @param context   current context
     */
    @Override
    public void onDisabled(Context context) {
        PackageManager pm = context.getPackageManager();
        pm.setComponentEnabledSetting(getComponentName(context),
                PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
                PackageManager.DONT_KILL_APP);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (CALENDAR_ACTION.equals(intent.getAction())) {
            // EXTRA_ID comes from the item's fill-in intent. 0 is the default when it is missing,
            // so only positive ids open the activity.
            long id = intent.getLongExtra(EXTRA_ID, 0);
            if (id > 0) {
                Intent rIntent = new Intent(context.getApplicationContext(),ResiSyncMainActivity.class);
                rIntent.setAction(Intent.ACTION_MAIN);
                // NEW_TASK is needed to start an activity from a receiver context. CLEAR_TOP drops
                // activities stacked above an existing main activity.
                rIntent.setFlags((Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
                Bundle b = new Bundle();
                b.putBoolean("de.example.android.resisync.START_WITH_EVENTS",true);
                b.putLong(ReservationsWidgetProvider.EXTRA_ID,id);
                rIntent.putExtras(b);
                context.startActivity(rIntent);
            }
        }

        // Must run for every intent: the base class dispatches the standard widget broadcasts to
        // onUpdate, onEnabled and onDisabled.
        super.onReceive(context, intent);
    }

    /**
     * notify new data available
     *
     * @param context  Application Context
     */
    public static void notifyDataSetChanged(Context context) {

        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName comp = new ComponentName(context.getApplicationContext(), ReservationsWidgetProvider.class);
        int[] widgetIds = appWidgetManager.getAppWidgetIds(comp);
        // The array is empty when no widget is placed, and then nothing is notified.
        if (widgetIds.length>0) {
            appWidgetManager.notifyAppWidgetViewDataChanged(widgetIds, R.id.reservations_view);
        }
    }

}
