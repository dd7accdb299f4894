/*
 * Checks the home-screen widget: a widget created through Robolectric's AppWidgetManager shadow
 * shows an empty view that opens ResiSyncMainActivity. The ReservationsWidgetService factory
 * builds a row for the calendar event with callsign, colour, status text and image. The provider's
 * calendar action opens the main activity. Disabling the last widget leaves the provider component
 * not disabled.
 */
package de.CalmeTro.android.resisync.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import de.CalmeTro.android.resisync.CalendarFixture;
import de.CalmeTro.android.resisync.R;
import de.CalmeTro.android.resisync.ResiEvent;
import de.CalmeTro.android.resisync.ui.ResiSyncMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J12: the home-screen widget lists the calendar's reservations and opens the app. */
@RunWith(RobolectricTestRunner.class)
public class ReservationsWidgetTest {

    @Test
    public void widgetListsReservationsAndOpensTheApp() {
        CalendarFixture fixture = new CalendarFixture();
        // The row built for this event must show the waiting colour, the ac_wait image and the
        // text waiting list.
        ResiEvent waiting = fixture.add(24, "D-EABC", 2, false);

        AppWidgetManager widgets = AppWidgetManager.getInstance(fixture.app);
        int widgetId = shadowOf(widgets).createWidget(ReservationsWidgetProvider.class, R.layout.reservations_widget_layout);
        ListView list = shadowOf(widgets).getViewFor(widgetId).findViewById(R.id.reservations_view);
        // The empty view is what the widget shows while the list has no rows, and clicking it must
        // open the main activity.
        assertEquals(R.id.no_reservations_view, list.getEmptyView().getId());
        list.getEmptyView().performClick();
        assertEquals(ResiSyncMainActivity.class.getName(), shadowOf(fixture.app).getNextStartedActivity().getComponent().getClassName());

        RemoteViewsService service = Robolectric.setupService(ReservationsWidgetService.class);
        // The intent carries the widget id that the factory is built for, as a widget host would
        // pass it.
        RemoteViewsService.RemoteViewsFactory factory = service.onGetViewFactory(
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
        factory.onCreate();
        // onCreate comes before onDataSetChanged, as in a host's calls, and the count is read only
        // after the data has loaded.
        factory.onDataSetChanged();
        assertEquals(1, factory.getCount());
        RemoteViews item = factory.getViewAt(0);
        // apply inflates the RemoteViews into real views so their children can be inspected.
        View row = item.apply(fixture.app, null);
        TextView callsign = row.findViewById(R.id.reservation_callsign_or_student);
        assertEquals("D-EABC", callsign.getText().toString());
        assertEquals(ContextCompat.getColor(fixture.app, R.color.waiting), callsign.getCurrentTextColor());
        assertEquals("waiting list", ((TextView) row.findViewById(R.id.reservation_status)).getText().toString());
        assertEquals(R.drawable.ac_wait, shadowOf(((ImageView) row.findViewById(R.id.reservation_image)).getDrawable()).getCreatedFromResId());

        // EXTRA_ID carries the event id as a long, parsed from the fixture's string id.
        new ReservationsWidgetProvider().onReceive(fixture.app, new Intent("de.example.android.resisync.CALENDAR_ACTION")
                .putExtra(ReservationsWidgetProvider.EXTRA_ID, Long.parseLong(waiting.getId())));
        assertEquals(ResiSyncMainActivity.class.getName(), shadowOf(fixture.app).getNextStartedActivity().getComponent().getClassName());

        // the last widget is removed: the widget stays available to be added again
        new ReservationsWidgetProvider().onReceive(fixture.app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        // Checks only that the state is not DISABLED; default or enabled both pass.
        assertNotEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, fixture.app.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(fixture.app, ReservationsWidgetProvider.class)));
    }
}
