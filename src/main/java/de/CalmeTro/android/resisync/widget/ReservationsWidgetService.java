/*
 * Fills the rows of the reservations widget's list from the events of the calendar that the facade
 * reports as selected. The service gives each widget a factory. onCreate builds the calendar
 * facade, and onDataSetChanged rebuilds the item list from that calendar's events. getViewAt then
 * renders one row and attaches a fill-in intent holding the row position and event id, which the
 * provider's click template merges before its broadcast reaches onReceive. getCount, getViewAt and
 * the row builder all read the same item list, so rows reflect only the last refresh.
 */
package de.CalmeTro.android.resisync.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.text.format.DateFormat;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import androidx.core.content.ContextCompat;

import de.CalmeTro.android.resisync.IReservation;
import de.CalmeTro.android.resisync.R;
import de.CalmeTro.android.resisync.ResiEvent;
import de.CalmeTro.android.resisync.calendar.AndroidCalendar;
import de.CalmeTro.android.resisync.calendar.AndroidEvent;
import de.CalmeTro.android.resisync.calendar.AndroidReminder;
import de.CalmeTro.android.resisync.calendar.CalendarProviderFacade;
import de.CalmeTro.android.resisync.ui.ReservationsAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ReservationsWidgetService extends RemoteViewsService {

    private final static String TAG = "ReservationsWidgetService";

    private static final boolean DEBUG      = false;

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new ReservationsRemoteViewsFactory(getApplicationContext(), intent);
    }

    static class ReservationsRemoteViewsFactory implements RemoteViewsFactory {

        /**
         * Rebuilt on each onDataSetChanged; it stays empty until the first refresh and again after
         * onDestroy, so getCount returns 0 in those states.
         */
        private final List<IReservation> mWidgetItems = new ArrayList<>();
        private final Context mContext;
        private CalendarProviderFacade calFacade;

        ReservationsRemoteViewsFactory(Context ctx, Intent intent) {
            mContext = ctx;
            final int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        @Override
        public void onCreate() {
            // The facade exists only after this runs, so onDataSetChanged depends on onCreate
            // having been called first.
            calFacade = new CalendarProviderFacade();
        }

        @Override
        public void onDataSetChanged() {
            // this triggers a refresh when a widget is added or data changed

            mWidgetItems.clear();

            final AndroidCalendar cal = calFacade.getSelectedCalendar(mContext);
            if (cal!=null) {
                // Every event is wrapped in a ResiEvent, which is what makes the cast in getViewAt
                // hold for every item.
                final List<AndroidEvent> events = calFacade.getEvents(mContext, cal);
                for (AndroidEvent event : events)
                    mWidgetItems.add(new ResiEvent(event));
            }
        }

        @Override
        public int getCount() {
            return mWidgetItems.size();
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override //shows loading view until getViewAt returns
        public RemoteViews getLoadingView() {
            // Returning null lets the host show its default loading view.
            return null;
        }

        @Override
        public RemoteViews getViewAt(int position) {
            final RemoteViews rv = setReservationdata(position);
            // A position past the list, for example after a refresh shrank it, gets the blank item
            // layout and no click intent.
            if (position >= getCount()) return rv;


            ResiEvent event = (ResiEvent) mWidgetItems.get(position);

            final Bundle extras = new Bundle();
            // The event id must be a numeric string, otherwise parseLong throws
            // NumberFormatException. The provider's onReceive opens the app only for ids above 0.
            long id = Long.parseLong(event.getId());
            extras.putInt(ReservationsWidgetProvider.EXTRA_ITEM, position);
            extras.putLong(ReservationsWidgetProvider.EXTRA_ID, id);
            final Intent fillInIntent = new Intent();
            fillInIntent.putExtras(extras);

            // The host merges these extras into the provider's pending intent template, so a tap
            // on the row broadcasts CALENDAR_ACTION carrying the position and id.
            rv.setOnClickFillInIntent(R.id.reservation_line, fillInIntent);
            return rv;
        }

        @Override
        public void onDestroy() {
            mWidgetItems.clear();
            calFacade = null;
        }

        private RemoteViews setReservationdata(int position) {
            final RemoteViews rv = new RemoteViews(mContext.getPackageName(), R.layout.reservation_widget_item);

            // This is the same range guard as in getViewAt: an out-of-range position returns the
            // layout with no fields filled.
            if (position >= getCount()) return rv;

            final IReservation reservation = mWidgetItems.get(position);

            final Resources res = mContext.getResources();

            final int state = reservation.getState();

            // Every text field in the row uses this one state-derived color.
            final int color = ContextCompat.getColor(mContext, ReservationsAdapter.colorIdFromState(state));

            // For an isFi reservation the lines show student, aircraft and remark. Otherwise they
            // show aircraft, the remark's first line, and the rest of the remark.
            rv.setTextViewText(R.id.reservation_callsign_or_student,(reservation.isFi())?reservation.getStudent():reservation.getAircraft());
            rv.setTextColor(R.id.reservation_callsign_or_student, color);

            rv.setTextViewText(R.id.reservation_date,DateFormat.format(IReservation.DATE_FMT, reservation.getDate()));
            rv.setTextColor(R.id.reservation_date, color);

            if (reservation.isAllDay())
                rv.setTextViewText(R.id.reservation_time,res.getString(R.string.txt_all_day));
            else {
                StringBuilder sb = new StringBuilder();
                appendTimePeriod(sb, reservation);
                rv.setTextViewText(R.id.reservation_time,sb.toString());
            }
            rv.setTextColor(R.id.reservation_time, color);

            rv.setTextViewText(R.id.reservation_status,res.getString(ReservationsAdapter.TextFromState(reservation.getState())));
            rv.setTextColor(R.id.reservation_status, color);

            rv.setTextViewText(R.id.reservation_remark_or_callsign,reservation.isFi()?reservation.getAircraft():reservation.getRemarkFirstLine());
            rv.setTextColor(R.id.reservation_remark_or_callsign, color);

            rv.setTextViewText(R.id.reservation_remark,reservation.isFi()?reservation.getRemark():reservation.getRemarkButFirstLine());
            rv.setTextColor(R.id.reservation_remark, color);

            StringBuilder sb = new StringBuilder();
            // Reminder text appears only for AndroidEvent items that report an alarm; in every
            // other case the field is set to an empty string.
            if (reservation.hasAlarm() && (reservation instanceof AndroidEvent)) {
                final AndroidReminder reminder = ((AndroidEvent)reservation).getFirstReminder();
                if (reminder!=null) {
                    final int method = reminder.getMethod();
                    // An alert reminder gets "* ", an email reminder "mail", and any other method
                    // "sms", each followed by the reminder time.
                    if (method == CalendarContract.Reminders.METHOD_ALERT)
                        sb.append("* ");
                    else
                        sb.append((method==CalendarContract.Reminders.METHOD_EMAIL)?"mail":"sms");
                    final Calendar cal = Calendar.getInstance();
                    cal.setTime(reservation.getStart());
                    // The reminder time is the start minus the reminder's minutes. For example, a
                    // 10:00 start with a 30-minute reminder gives 09:30, formatted with TIME_FMT.
                    cal.add(Calendar.MINUTE,-reminder.getMinutes());
                    sb.append(DateFormat.format(IReservation.TIME_FMT, cal.getTime()));
                }
            }
            rv.setTextViewText(R.id.reservation_reminder,sb.toString());
            // state 0: blocked, state 2: waiting for confirmation
            rv.setImageViewResource(R.id.reservation_image, (state == IReservation.BLOCKED)?R.drawable.ac_blocked:(reservation.isFi())?(state==IReservation.WAITING)?R.drawable.learnfly_wait:R.drawable.learnfly:(state==IReservation.WAITING)?R.drawable.ac_wait:R.drawable.ac);

            return rv;
        }

        private void appendTimePeriod(StringBuilder sb, IReservation reservation) {
            // Start and end are both formatted with TIME_FMT and joined by " - ".
            sb.append(DateFormat.format(IReservation.TIME_FMT, reservation.getStart()));
            sb.append(" - ");
            sb.append(DateFormat.format(IReservation.TIME_FMT, reservation.getEnd()));
        }

    }
}
