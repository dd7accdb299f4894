package de.CalmeTro.android.resisync.calendar;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import de.CalmeTro.android.resisync.R;
import de.CalmeTro.android.resisync.Reservation;
import de.CalmeTro.android.resisync.ResiEvent;
import de.CalmeTro.android.resisync.prefs.SettingsActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * DB-Methods for Android Calendar-Provider.
 */
@SuppressWarnings("WeakerAccess")
public final class CalendarProviderFacade
{
    private static final boolean DEBUG = false;
    private static final String TAG = "CalendarProviderFacade";

    // PROJECTIONS ****************************************************************************

    private static final String[] CAL_PROJECTION = new String[]
           { CalendarContract.Calendars._ID,
                  CalendarContract.Calendars.NAME,
                  CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
                  CalendarContract.Calendars.VISIBLE
                  };

    /**
     * Every events query uses this one projection. The cached evt*ColumnIdx positions are taken
     * from the first cursor and reused for all later ones, so a narrower events projection would
     * need its own index fields.
     */
    private static final String[] EVT_WIDE_PROJECTION = new String[]
          { CalendarContract.Events._ID,
                 CalendarContract.Events.CALENDAR_ID,
                 CalendarContract.Events.TITLE,
                 CalendarContract.Events.DESCRIPTION,
                 CalendarContract.Events.EVENT_LOCATION,
                 CalendarContract.Events.DTSTART,
                 CalendarContract.Events.DTEND,
                 CalendarContract.Events.ALL_DAY,
                 CalendarContract.Events.STATUS,
                 CalendarContract.Events.VISIBLE,
                 CalendarContract.Events.AVAILABILITY,
                 CalendarContract.Events.HAS_ALARM,
                 CalendarContract.Events.HAS_EXTENDED_PROPERTIES,
                 CalendarContract.Events.EVENT_TIMEZONE,
                 CalendarContract.Events.DELETED
    };


    // The reminder columns we need from the Reminder table.
    private static final String[] REM_WIDE_PROJECTION = {
                  CalendarContract.Reminders._ID,
                  CalendarContract.Reminders.EVENT_ID,
                  CalendarContract.Reminders.METHOD,
                  CalendarContract.Reminders.MINUTES
                  };

    // The reminder columns we need from the Reminder table.
    private static final String[] REM_NARROW_PROJECTION = {
            CalendarContract.Reminders._ID,
            CalendarContract.Reminders.EVENT_ID
    };

    // The alert columns we need from the CalendarAlerts table.
    private static final String[] ALARM_NARROW_PROJECTION = {
            CalendarContract.CalendarAlerts._ID,
            CalendarContract.CalendarAlerts.EVENT_ID
    };

    // SORT ORDERS ****************************************************************************

    /** sort ascending names */
    private static final String CAL_SORT = CalendarContract.Calendars.CALENDAR_DISPLAY_NAME + " ASC";

    /** sort events by start date */
    private static final String EVT_SORT_START = CalendarContract.Events.DTSTART + " ASC";

    /** Reminders sort order. */
    private static final String REM_SORT = CalendarContract.Reminders.MINUTES + " DESC";


    // WHERE CLAUSES **************************************************************************

    /** Generic WHERE clause using the {@code _ID} of the event */
    private static final String REM_EVT_ID_WHERE_CLAUSE = CalendarContract.Reminders.EVENT_ID + " = ?";

    /** Generic WHERE clause using the {@code _ID} of the event */
    private static final String ALARM_EVT_ID_WHERE_CLAUSE = CalendarContract.CalendarAlerts.EVENT_ID + " = ?";


    // INDICES's Calendar, Use INDEX_UNINITIALIZED to indicate that el index have not been computed yet   *********//

    /** default indicater for uninitialized column indices. */
    private static final int INDEX_UNINITIALIZED = -1;


    /** Index of calendar id column.*/

    private int calIdColumnIdx = INDEX_UNINITIALIZED;

    /** Index of calendar name column. */
    private int calNameColumnIdx = INDEX_UNINITIALIZED;

    /** Index of calendar display name column. */
    private int calDisplayNameColumnIdx = INDEX_UNINITIALIZED;

    // INDICES's Events, Use INDEX_UNINITIALIZED to indicate that el index have not been computed yet   *********//

    /** Index of the event id column.. */
    private int evtIdColumnIdx = INDEX_UNINITIALIZED;

    /** Index of the event's calendar id column. */
    private int evtCalendarIdColumnIdx = INDEX_UNINITIALIZED;

    /** Index of the event title column. */
    private int evtTitleColumnIdx = INDEX_UNINITIALIZED;

    /** Index of the event description column. */
    private int evtDescriptionColumnIdx = INDEX_UNINITIALIZED;

    /** Index of the event location column. */
    private int evtLocationColumnIdx = INDEX_UNINITIALIZED;

    /** Index of the event start time column. */
    private int evtStartTimeColumnIdx = INDEX_UNINITIALIZED;

    /** Index of the event end time column. */
    private int evtEndTimeColumnIdx = INDEX_UNINITIALIZED;

    /** Index of the event all day column. */
    private int evtAllDayColumnIdx = INDEX_UNINITIALIZED;

    /** Index of the event state column. */
    private int evtStatusColumnIdx = INDEX_UNINITIALIZED;

    /** Index of the event visibility column. */
    private int evtVisibilityColumnIdx = INDEX_UNINITIALIZED;

    /** Index of the event availability column. */
    private int evtTransparencyColumnIdx = INDEX_UNINITIALIZED;

    /** Index of the event column that flags whether alarms are set on an event. */
    private int evtHasAlarmColumnIdx = INDEX_UNINITIALIZED;

    /** Index of the event timezone column. */
    private int evtTimezoneColumnIdx = INDEX_UNINITIALIZED;

    /** Index of the event deleted flag column. */
    private int evtDeletedIdx = INDEX_UNINITIALIZED;


    // INDICES's for the Reminder table - Use INDEX_UNINITIALIZED to indicate that the index have not been computed yet.

    /** Index of reminder id column. */
    private int remIdColumnIdx = INDEX_UNINITIALIZED;

    /** Index of reminder method column. */
    private int remMethodColumnIdx = INDEX_UNINITIALIZED;

    /** Index of reminder minutes column. */
    private int remMinutesColumnIdx = INDEX_UNINITIALIZED;

    // INDICES's for the CalendarAlerts table - Use INDEX_UNINITIALIZED to indicate that the index have not been computed yet.

    /** Index of calender alert id column. */
    private int alarmIdColumnIdx = INDEX_UNINITIALIZED;


    // URI's

    private final Uri calContentUri = CalendarContract.Calendars.CONTENT_URI;

    private final Uri eventsContentUri = CalendarContract.Events.CONTENT_URI;

    private final Uri remindersContentUri = CalendarContract.Reminders.CONTENT_URI;

    private final Uri calAlertsContentUri = CalendarContract.CalendarAlerts.CONTENT_URI;

    /**
     * Set the start date of the event.
     * @param values Values where to put the start.
     * @param start Start date as {@code Date}.
     */
    public static void PutStart(ContentValues values, Date start)
    {
        // DTSTART is stored as milliseconds since the epoch, the unit that Date.getTime() returns.
        values.put( CalendarContract.Events.DTSTART, start.getTime());
    }


    /**
     * Set the end date of the event.
     * @param values Values where to put the end.
     * @param end End date as {@code Date}.
     */
    public static void PutEnd(ContentValues values, Date end)
    {
        values.put( CalendarContract.Events.DTEND, end.getTime());
    }


    /**
     * Set the all day flag for the event.
     * @param values Values where to put the flag.
     * @param allDay {@code true} if the event is an all day event.
     */
    public static void PutAllDay(ContentValues values, boolean allDay)
    {
        // The provider stores this flag as an integer: 1 for true, 0 for false.
        values.put( CalendarContract.Events.ALL_DAY, allDay ? 1 : 0);
    }

    /**
     * Set the description of the event.
     * @param values Values where to put the description.
     * @param desc Description as {@code String}.
     */
    public static void PutDesc(ContentValues values, String desc)
    {
        values.put( CalendarContract.Events.DESCRIPTION, desc);
    }

    /**
     * Set the title of the event.
     * @param values Values where to put the title.
     * @param title Title as {@code String}.
     */
    public static void PutTitle(ContentValues values, String title)
    {
        values.put( CalendarContract.Events.TITLE, title);
    }

    /**
     * Set the server ID of the event, which is stored as the event location.
     * @param values Values where to put the ID.
     * @param id ID of the event on the server as {@code String}.
     */
    public static void PutId(ContentValues values, String id)
    {
        // Readers find their events again through Reservation.isResiId on this column, so the
        // server ID must be stored here.
        values.put( CalendarContract.Events.EVENT_LOCATION, id);
    }

    /**
     * Get column index for calendar id or {@code -1} if cursor
     * does not contain the column.
     * @param cursor Cursor containing the queried columns.
     * @return int
     */
    private int calIdColumnIdx(Cursor cursor) {
        // The index found on the first cursor is reused for every later cursor, so all calendar
        // queries must use CAL_PROJECTION. A result of -1 is not kept and is looked up again on
        // the next call.
        if (calIdColumnIdx < 0)
            calIdColumnIdx = cursor.getColumnIndex(CalendarContract.Calendars._ID);
        return  calIdColumnIdx;
    }

    /**
     * Get column index for calendar name or {@code -1} if cursor
     * does not contain the column.
     * @param cursor Cursor containing the queried columns.
     * @return int
     */
    private int calNameColumnIdx(Cursor cursor) {
        if (calNameColumnIdx < 0)
            calNameColumnIdx = cursor.getColumnIndex(CalendarContract.Calendars.NAME);
        return  calNameColumnIdx;
    }

    /**
     * Get column index for calendar displayName or {@code -1} if
     * cursor does not contain the column.
     * @param cursor Cursor containing the queried columns.
     * @return int
     */
    private int calDisplayNameColumnIdx(Cursor cursor) {
        if (calDisplayNameColumnIdx < 0)
            calDisplayNameColumnIdx = cursor.getColumnIndex(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME);
        return  calDisplayNameColumnIdx;
    }

    /**
     * Get column index for event id or {@code -1}.
     * @param cursor Cursor Cursor containing the queried columns.
     * @return int
     */
    private int evtIdColumnIdx(Cursor cursor) {
        if (evtIdColumnIdx < 0)
            evtIdColumnIdx = cursor.getColumnIndex(CalendarContract.Events._ID);
        return evtIdColumnIdx;
    }

    /**
     * Get column index for event's calendar id or {@code -1} if
     * cursor does not contain the column.
     * @param cursor Cursor Cursor containing the queried columns.
     * @return int
     */
    private int evtCalendarIdColumnIdx(Cursor cursor) {
        if (evtCalendarIdColumnIdx < 0)
            evtCalendarIdColumnIdx = cursor.getColumnIndex(CalendarContract.Events.CALENDAR_ID);
        return evtCalendarIdColumnIdx;
    }

    /**
     * Get column index for event title or {@code -1} if cursor
     * does not contain the column.
     * @param cursor Cursor containing the queried columns.
     * @return int
     */
    private int evtTitleColumnIdx(Cursor cursor) {
        if (evtTitleColumnIdx < 0)
            evtTitleColumnIdx = cursor.getColumnIndex(CalendarContract.Events.TITLE);
        return evtTitleColumnIdx;
    }

    /**
     * Get column index for event description or {@code -1} if
     * cursor does not contain the column.
     * @param cursor Cursor Cursor containing the queried columns.
     * @return int
     */
    private int evtDescriptionColumnIdx(Cursor cursor) {
        if (evtDescriptionColumnIdx < 0)
            evtDescriptionColumnIdx = cursor.getColumnIndex(CalendarContract.Events.DESCRIPTION);
        return evtDescriptionColumnIdx;
    }

    /**
     * Get column index for event location or {@code -1} if cursor
     * does not contain the column.
     * @param cursor Cursor containing the queried columns.
     * @return int
     */
    private int evtLocationColumnIdx(Cursor cursor) {
        if (evtLocationColumnIdx < 0)
            evtLocationColumnIdx = cursor.getColumnIndex(CalendarContract.Events.EVENT_LOCATION);
        return evtLocationColumnIdx;
    }

    /**
     * Get column index for event start time or {@code -1} if
     * cursor does not contain the column.
     * @param cursor Cursor containing the queried columns.
     * @return int
     */
    private int evtStartTimeColumnIdx(Cursor cursor) {
        if (evtStartTimeColumnIdx < 0)
            evtStartTimeColumnIdx = cursor.getColumnIndex(CalendarContract.Events.DTSTART);
        return evtStartTimeColumnIdx;
    }

    /**
     * Get column index for event end time or {@code -1} if cursor
     * does not contain the column.
     * @param cursor Cursor containing the queried columns.
     * @return int
     */
    private int evtEndTimeColumnIdx(Cursor cursor) {
        if (evtEndTimeColumnIdx < 0)
            evtEndTimeColumnIdx = cursor.getColumnIndex(CalendarContract.Events.DTEND);
        return evtEndTimeColumnIdx;
    }

    /**
     * Get column index for event all day or {@code -1} if cursor
     * does not contain the column.
     * @param cursor Cursor containing the queried columns.
     * @return int
     */
    private int evtAllDayColumnIdx(Cursor cursor) {
        if (evtAllDayColumnIdx < 0)
            evtAllDayColumnIdx = cursor.getColumnIndex(CalendarContract.Events.ALL_DAY);
        return evtAllDayColumnIdx;
    }

    /**
     * Get column index for event state or {@code -1} if cursor does
     * not contain the column.
     * @param cursor Cursor containing the queried columns.
     * @return int
     */
    private int evtStateColumnIdx(Cursor cursor) {
        if (evtStatusColumnIdx < 0)
            evtStatusColumnIdx = cursor.getColumnIndex(CalendarContract.Events.STATUS);
        return evtStatusColumnIdx;
    }

    /**
     * Get column index for event all visibility or {@code -1} if
     * cursor does not contain the column.
     * @param cursor Cursor containing the queried columns.
     * @return int
     */
    private int evtVisibilityColumnIdx(Cursor cursor) {
        if (evtVisibilityColumnIdx < 0)
            evtVisibilityColumnIdx = cursor.getColumnIndex(CalendarContract.Events.VISIBLE);
        return evtVisibilityColumnIdx;
    }

    /**
     * Get column index for event availability or {@code -1} if
     * cursor does not contain the column.
     * @param cursor Cursor containing the queried columns.
     * @return int
     */
    private int evtTransparencyColumnIdx(Cursor cursor) {
        if (evtTransparencyColumnIdx < 0)
            evtTransparencyColumnIdx = cursor.getColumnIndex(CalendarContract.Events.AVAILABILITY);
        return evtTransparencyColumnIdx;
    }

    /**
     * Get column index for column HAS_ALARM or {@code -1} if cursor
     * does not contain the column.
     * @param cursor Cursor containing the queried columns.
     * @return int
     */
    private int evtHasAlarmColumnIdx(Cursor cursor) {
        if (evtHasAlarmColumnIdx < 0)
            evtHasAlarmColumnIdx = cursor.getColumnIndex(CalendarContract.Events.HAS_ALARM);
        return evtHasAlarmColumnIdx;
    }

    /**
     * Get column index for column timezone or {@code -1} if cursor
     * does not contain the column.
     * @param cursor Cursor containing the queried columns.
     * @return int
     */
    private int evtTimezoneColumnIdx(Cursor cursor) {
        if (evtTimezoneColumnIdx < 0)
            evtTimezoneColumnIdx = cursor.getColumnIndex(CalendarContract.Events.EVENT_TIMEZONE);
        return evtTimezoneColumnIdx;
    }

    /**
     * Get column index for column deleted or {@code -1} if cursor
     * does not contain the column.
     * @param cursor Cursor containing the queried columns.
     * @return int
     */
    private int evtDeletedIdx(Cursor cursor) {
        if (evtDeletedIdx < 0)
            evtDeletedIdx = cursor.getColumnIndex(CalendarContract.Events.DELETED);
        return evtDeletedIdx;
    }

    /**
     * Get column index for reminder id or {@code -1}.
     * @param cursor Cursor containing the queried columns.
     * @return int
     */
    private int remIdColumnIdx(Cursor cursor) {
        // Cached per instance and shared by cursors from REM_WIDE_PROJECTION and
        // REM_NARROW_PROJECTION. _ID must stay first in both so that the cached index 0 fits
        // either cursor.
        if (remIdColumnIdx < 0)
            remIdColumnIdx = cursor.getColumnIndex(CalendarContract.Reminders._ID);
        return remIdColumnIdx;
    }

    /**
     * Get column index for reminder method or {@code -1}.
     * @param cursor Cursor containing the queried columns.
     * @return int
     */
    private int remMethodColumnIdx(Cursor cursor) {
        if (remMethodColumnIdx < 0)
            remMethodColumnIdx = cursor.getColumnIndex(CalendarContract.Reminders.METHOD);
        return remMethodColumnIdx;
    }

    /**
     * Get column index for reminder minutes or {@code -1}.
     * @param cursor Cursor containing the queried columns.
     * @return int
     */
    private int remMinutesColumnIdx(Cursor cursor) {
        if (remMinutesColumnIdx < 0)
            remMinutesColumnIdx = cursor.getColumnIndex(CalendarContract.Reminders.MINUTES);
        return remMinutesColumnIdx;
    }

    /**
     * Get column index for calendar alert id or {@code -1}.
     * @param cursor Cursor containing the queried columns.
     * @return int
     */
    private int alarmIdColumnIdx(Cursor cursor) {
        if (alarmIdColumnIdx < 0)
            alarmIdColumnIdx = cursor.getColumnIndex(CalendarContract.CalendarAlerts._ID);
        return alarmIdColumnIdx;
    }

    /**
     * Check whether we have the permission to read the Android calendar storage.
     * @param context Context to access the permission.
     * @return Returns {@code true} if the application has been granted the permission to read the calendar.
     */
    private boolean checkPermissionReadCalendar(Context context)
    {
        // This is checked before querying because a calendar provider query without READ_CALENDAR
        // throws SecurityException rather than returning nothing.
        return context.checkSelfPermission( Manifest.permission.READ_CALENDAR)==PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Return an array of all calendars found on the device.
     * @param context Context for accessing Android resources.
     * @return List with all calendars. We return en empty list
     * if there are no calendars at all.
     */
    public List<AndroidCalendar>  getCalendars(Context context)
    {
        List<AndroidCalendar> calendars = new ArrayList<>();

        // The caller must already hold READ_CALENDAR, because this method makes no permission
        // check of its own.
        try ( Cursor cursor = context.getContentResolver().query(
                calContentUri, CAL_PROJECTION, null, null, CAL_SORT)){
                    if (cursor == null)
                    {   // for some reason the query could not be performed sucessfully, so there is not calendar for the user.
                        return Collections.emptyList();
                    }
                    if (cursor.moveToFirst()) {
                        do {
                            // Ids are read as strings so they compare directly with the string ids
                            // kept in the preferences.
                            String id = cursor.getString(calIdColumnIdx(cursor));
                            String name = cursor.getString(calNameColumnIdx(cursor));
                            String displayName = cursor.getString(calDisplayNameColumnIdx(cursor));
                            calendars.add( new AndroidCalendar(id, name, displayName));
                        } while (cursor.moveToNext());
                    }
                }

        return calendars;
    }

    /**
     * Search calendar by id and, if given, by display name.
     * @param context Resource for accessing Android resources.
     * @param id  Id of the calendar to look for. Not null!
     * @param name Name of the calendar. May be null.
     * @return the calendar or null if no such calendar could be found in the user's calendar storage.
     */
    public AndroidCalendar getCalendar(Context context, String id, String name)
    {
        // Without READ_CALENDAR the result is null, the same as when no calendar matches.
        if ( !checkPermissionReadCalendar(context))
            return null;

        try ( Cursor cursor = context.getContentResolver().query(
                calContentUri, CAL_PROJECTION, null, null, CAL_SORT)) {
            if (cursor == null)
            {   // for some reason the query could not be performed sucessfully, so there is not calendar for the user.
                return null;
            }
            if (cursor.moveToFirst()) {
                do {
                    final String curId = cursor.getString(calIdColumnIdx(cursor));
                    final String curName = cursor.getString(calNameColumnIdx(cursor));
                    final String curDisplayName = cursor.getString(calDisplayNameColumnIdx(cursor));

                    // The name is compared with the display name, not with NAME. A null name
                    // matches on the id alone. With several matches, the first one in display-name
                    // order wins.
                    if (id.equals(curId)&& ((name==null) || name.equals(curDisplayName)))
                         return new AndroidCalendar(curId, curName, curDisplayName);
                } while (cursor.moveToNext());
            }
        }

        return null;
    }

    /**
     * Get the number of events with {@code EVENT_LOCATION} starting with a specific prefix like
     * RESI or PULS or something else.
     * @param context Context to access Android resource.
     * @param calendarId Id of the calendar to check the events for. Not null!
     * @param prefix The prefix we look for.
     * @return int The number of events has EVENT_LOCATION starting with prefix
     */
    public int getNoOfEvents(Context context, String calendarId, String prefix)
    {
        if ( !checkPermissionReadCalendar(context))
            return 0;

        int no = 0;

        Cursor cursor = null;
        try {
            // There is no selection, so every event of every calendar is read and filtered here,
            // and the cost grows with the whole events table.
            cursor = context.getContentResolver().query(
                           eventsContentUri, EVT_WIDE_PROJECTION, null, null, EVT_SORT_START);

            if (cursor == null)
            {
                // for some reason the query could not be performed sucessfully
                return 0;
            }

            // This is the same EVENT_LOCATION column as evtLocationColumnIdx, looked up fresh on
            // each call.
            final int locIdx = cursor.getColumnIndex(CalendarContract.Events.EVENT_LOCATION);

            if (cursor.moveToFirst()) {

                 do {
                    // An event is counted only if it belongs to calendarId, has a RESI id as
                    // its location, is not flagged deleted, and its location starts with prefix.
                    final String calId = cursor.getString(evtCalendarIdColumnIdx(cursor));
                    if (!calendarId.equals(calId))
                        continue;

                    final String loc = cursor.getString(evtLocationColumnIdx(cursor));
                    if ( ! Reservation.isResiId(loc))
                       continue;

                    // DELETED is 1 for rows marked for removal that have not yet been synced, and
                    // those rows are skipped.
                    final long deleted = cursor.getLong(evtDeletedIdx(cursor));
                    if (deleted > 0)
                        continue;

                    final String evtLocation = cursor.getString(locIdx);
                    // An empty prefix counts every remaining event, because startsWith("") is
                    // always true.
                    if (evtLocation == null)
                        continue;
                    else if (evtLocation.startsWith(prefix))
                         no++;
                 } while (cursor.moveToNext());
            }
        }
        finally {
            if (cursor!=null)
                cursor.close();
        }

        return no;
    }

    /**
     * Query the Calendar-Provider and get a list of the RESI events of a calendar sorted by the
     * beginning date. Deleted events are skipped.
     * @param context Resource for accessing Android resources.
     * @param calendar Get all events of this calendar.
     * @return the events of the calendar.
     */
    public  List<AndroidEvent> getEvents( Context context, AndroidCalendar calendar) {

        // A null calendar is rejected here. calendar.getId() must also be non-null for the equals
        // below.
        if (calendar==null)
            throw new IllegalArgumentException();

        List<AndroidEvent> events = new ArrayList<>();

        // This is the same unfiltered query as in getNoOfEvents. Rows arrive by DTSTART ascending,
        // so the list is in start order.
        try ( Cursor cursor = context.getContentResolver().query(eventsContentUri, EVT_WIDE_PROJECTION, null, null, EVT_SORT_START)) {

            if (cursor == null)
            {   // for some reason the query could not be performed sucessfully, so there are not events for the user.
                return Collections.emptyList();
            }

            if (cursor.moveToFirst()) {
                String curCalId = calendar.getId();
                do {
                    String calendarId = cursor.getString(evtCalendarIdColumnIdx(cursor));

                    if ( ! curCalId.equals(calendarId))
                        continue;

                    final String evtLocation = cursor.getString(evtLocationColumnIdx(cursor));

                    if ( ! Reservation.isResiId(evtLocation))
                        continue;

                    final long deleted = cursor.getLong(evtDeletedIdx(cursor));

                    if (deleted > 0)
                        continue;

                    String evtId = cursor.getString(evtIdColumnIdx(cursor));
                    String title = cursor.getString(evtTitleColumnIdx(cursor));
                    long start = cursor.getLong(evtStartTimeColumnIdx(cursor));
                    long end = cursor.getLong(evtEndTimeColumnIdx(cursor));

                    AndroidEvent evt = new AndroidEvent(evtId, calendar, title, new Date(start), new Date(end));
                    evt.setEventLocation( evtLocation);

                    // optionals, we may have
                    evt.setDescription(cursor.getString(evtDescriptionColumnIdx(cursor)));
                    evt.setEventLocation(evtLocation);

                    int hasAlarmFlag = cursor.getInt(evtHasAlarmColumnIdx(cursor));
                    // Only exactly 1 counts as set, and the same holds for ALL_DAY below.
                    evt.setHasAlarm(hasAlarmFlag==1);

                    int allDay =  cursor.getInt(evtAllDayColumnIdx(cursor));
                    evt.setAllDay(allDay==1);

                    // Only AVAILABILITY_FREE is transparent. Busy and tentative both become not
                    // transparent.
                    int transparency = cursor.getInt(evtTransparencyColumnIdx(cursor));
                    evt.setTransparency( transparency==AndroidEvent.EVT_AVAILABILITY_FREE);

                    int visibility = cursor.getInt(evtVisibilityColumnIdx(cursor));
                    // Visibility and status are kept as the raw integers from the provider.
                    evt.setVisibility(visibility);

                    int state = cursor.getInt(evtStateColumnIdx(cursor));
                    evt.setEventStatus( state);

                    String timezone = cursor.getString(evtTimezoneColumnIdx(cursor));
                    evt.setTimezone( timezone);

                  events.add(evt);

                } while (cursor.moveToNext());
            }
        }

        // Get the reminders for every event that has an alarm set
        for (AndroidEvent event : events)
        {
            // Reminders are fetched only after the events cursor has been closed, so only one
            // cursor is open at a time. Only events whose HAS_ALARM value was exactly 1 are
            // queried.
            if (event.hasAlarm())
                ensureRemindersLoaded(context, event);
        }

        return events;
    }

    /**
     * Insert a new event into the Android calendar. Reminders will be ignored.
     * @param context Context to access Android resources.
     * @param event The android event to insert.
     * @return The {@code Uri} of the newly created event.
     * @see #toValues(de.CalmeTro.android.resisync.calendar.AndroidEvent)
     */
    public  Uri insert(Context context, AndroidEvent event)
    {
        // The values carry CALENDAR_ID, DTSTART, DTEND and EVENT_TIMEZONE, which the provider
        // needs to insert a single event.
        ContentValues values = toValues(event);
        ContentResolver cr = context.getContentResolver();

        // The result may be null if the provider does not create the row.
        Uri evtUri = cr.insert( eventsContentUri, values);
        return evtUri;
    }

    /**
     * Prepare values for ana update operation from change event.
     * @param event The Android event to write to the DB.
     * <code>ContentValues</code>.
     * @return ContentValues to be used with <code>ContentProvider</code>. Never <code>null</code>.
     */
    private ContentValues toValues(AndroidEvent event)
    {
        // Prepare values for the database
        final ContentValues values = new ContentValues();
        values.put(CalendarContract.Events.CALENDAR_ID, event.getCalendar_id());
        values.put(CalendarContract.Events.TITLE, event.getTitle());
        values.put(CalendarContract.Events.DESCRIPTION, event.getDescription());
        values.put(CalendarContract.Events.EVENT_LOCATION, event.getEventLocation());
        // getStart() and getEnd() must be non-null. Both are written as epoch milliseconds.
        values.put(CalendarContract.Events.DTSTART, event.getStart().getTime() );
        values.put(CalendarContract.Events.DTEND, event.getEnd().getTime() );
        values.put(CalendarContract.Events.ALL_DAY, event.isAllDay() ? 1 : 0 );
        values.put(CalendarContract.Events.STATUS, event.getEventStatus());
        // This is the inverse of the read in getEvents: transparent is written as
        // AVAILABILITY_FREE, anything else as busy.
        values.put(CalendarContract.Events.AVAILABILITY, event.isTransparent() ? AndroidEvent.EVT_AVAILABILITY_FREE : AndroidEvent.EVT_AVAILABILITY_BUSY );

        values.put( CalendarContract.Events.HAS_ALARM, event.hasAlarm() ? 1 : 0);

        String timezone = event.getTimezone();
        // The provider needs EVENT_TIMEZONE on insert. A null or empty zone falls back to the
        // device default ID, for example "UTC".
        if (timezone == null || timezone.length() == 0) {
            timezone = TimeZone.getDefault().getID();
        }
        values.put(CalendarContract.Events.EVENT_TIMEZONE, timezone);

        return values;
    }

    /**
     * Remove a single event from the android database and all related reminders and calendar alerts.
     * @param context  Used to get access to the Android database.
     * @param event Android event to delete from the database.
     * @return The number of deleted entries.
     */
    public int deleteEvent(Context context, AndroidEvent event)
    {
        Uri deleteUri = Uri.withAppendedPath(eventsContentUri, event.getId());

        // The guard runs before anything is removed, so a non-RESI event also keeps its reminders
        // and alerts.
        if ( ! Reservation.isResiId( event.getEventLocation()))
            throw new IllegalArgumentException( "Attempt to delete Non-RESI event:" + event);

        int num = 0;
        // Reminders and alerts are removed before the event row. Both id lookups return nothing
        // when hasAlarm is false, so the reminders of such an event are never queried.
        deleteReminder(context, event);
        deleteCalendarAlerts(context, event);

        // num counts only the event row. Deleted reminders and alerts are not added to it.
        num += context.getContentResolver().delete( deleteUri, null, null);

        return num;
    }

    /**
     * Update some parameter of a RESI-Calendar event.
     * @param context Context to get access to Android resources.
     * @param calEvent The event to update on the Android Calendar-Storage.
     * @param values The new values for the event.
     * @return Number of updated rows.
     */
    public int updateResiEvent(Context context, AndroidEvent calEvent, ContentValues values)
    {
        // The row is selected by its provider _id, and 0 means no row has that id. values may hold
        // any subset of event columns, for example one built with the Put* helpers.
        return context.getContentResolver().update( eventsContentUri, values, "_id=?",
                    new String[]{calEvent.getId()});
    }

    /**
     * Gets reminders associated with a event.
     * @param ctx The context used to access the android resource.
     * @param event The event to get the reminders for.
     * @return a list of reminders for the suppied event. We return an empty list if the event has no reminders.
     */
    private List<AndroidReminder> getReminder(Context ctx, AndroidEvent event)
    {
        if (event==null)
            throw new IllegalArgumentException();

        // Events without the alarm flag are not queried at all and get an empty list.
        if (!event.hasAlarm)
            return Collections.emptyList();

        List<AndroidReminder> reminders = new ArrayList<>();
        String[] selArgs = new String[]{event.getId()};

        // REM_SORT puts the reminder that fires the most minutes before the start first.
        try (Cursor cursor = ctx.getContentResolver().query( remindersContentUri, REM_WIDE_PROJECTION, REM_EVT_ID_WHERE_CLAUSE, selArgs, REM_SORT))
        {
            if (cursor==null) // maybe no permission to read the database
                return Collections.emptyList();

            if (cursor.moveToFirst())
            {
                do
                {
                    String id = cursor.getString(remIdColumnIdx(cursor));
                    String method = cursor.getString(remMethodColumnIdx(cursor));
                    String minutes = cursor.getString(remMinutesColumnIdx(cursor));

                    // METHOD and MINUTES are read as text and parsed, so a null or non-numeric
                    // value throws NumberFormatException.
                    AndroidReminder reminder = new AndroidReminder(id, event.getId(), Integer.parseInt(method), Integer.parseInt(minutes));
                    reminders.add( reminder);
                }
                while( cursor.moveToNext());
            }
        }
        return reminders;
    }

    /**
     * Gets Id's for the reminders of an Android event.
     * @param ctx The context used to access the android resource.
     * @param event The event to get the reminders for.
     * @return a list of reminders id's for the Android event. We return an empty list if the event has no reminders.
     */
    private List<Integer> getReminderIds(Context ctx, AndroidEvent event)
    {
        if (event==null)
            throw new IllegalArgumentException();

        if (!event.hasAlarm)
            return Collections.emptyList();

        List<Integer> reminders = new ArrayList<>();
        String[] selArgs = new String[]{event.getId()};

        try (Cursor cursor = ctx.getContentResolver().query( remindersContentUri, REM_NARROW_PROJECTION, REM_EVT_ID_WHERE_CLAUSE, selArgs, REM_SORT))
        {
            if (cursor==null) // maybe no permission to read the database
                return Collections.emptyList();

            if (cursor.moveToFirst())
            {
                do
                {
                    // Ids are converted to Integer here and turned back into path segments for the
                    // per-row deletes.
                    Integer id = Integer.valueOf(cursor.getString(remIdColumnIdx(cursor)));
                    reminders.add( id);
                }
                while( cursor.moveToNext());
            }
        }
        return reminders;
    }

    /**
     * Gets Id's for the calendar alerts of an Android event.
     * @param ctx The context used to access the android resource.
     * @param event The event to get the calendar alerts for.
     * @return a list of calendar alert id's for the Android event. We return an empty list if the event has no alarm.
     */
    private List<Integer> getCalendarAlertIds(Context ctx, AndroidEvent event)
    {
        if (event==null)
            throw new IllegalArgumentException();

        if (!event.hasAlarm)
            return Collections.emptyList();

        List<Integer> reminders = new ArrayList<>();
        String[] selArgs = new String[]{event.getId()};

        // No sort order is given because the alerts are only collected for deletion.
        try (Cursor cursor = ctx.getContentResolver().query( calAlertsContentUri, ALARM_NARROW_PROJECTION, ALARM_EVT_ID_WHERE_CLAUSE, selArgs, null))
        {
            if (cursor==null) // maybe no permission to read the database
                return Collections.emptyList();

            if (cursor.moveToFirst())
            {
                do
                {
                    Integer id = Integer.valueOf(cursor.getString(alarmIdColumnIdx(cursor)));
                    reminders.add( id);
                }
                while( cursor.moveToNext());
            }
        }
        return reminders;
    }

    /**
     * Check if reminders were set. If not reminder are fetched from the Calendar
     * database and added to the event. If there are no reminders set for this
     * event an empty list is added.
     */
    private void ensureRemindersLoaded( final Context ctx, AndroidEvent event)
    {
        // Reminders already on the event are kept, and the provider is not queried again.
        if ( event.areRemindersSet())
            return;

        List<AndroidReminder> reminders = getReminder(ctx, event);
        event.setReminders( reminders);
    }

    /**
     * Prepare values for ana update operation from Android Reminder.
     * @param reminder The Android reminder to write to the DB.
     * <code>ContentValues</code>.
     * @return ContentValues to be used with <code>ContentProvider</code>. Never <code>null</code>.
     */
    private ContentValues toValues(AndroidReminder reminder)
    {
        // Prepare values for the database
        final ContentValues values = new ContentValues();

        // Without an id the provider assigns a new _ID. With one, that _ID is written as given.
        if (reminder.hasId())
            values.put( CalendarContract.Reminders._ID, reminder.getId());

        values.put( CalendarContract.Reminders.EVENT_ID, reminder.getEvtId());
        values.put(CalendarContract.Reminders.METHOD, reminder.getMethod());
        values.put(CalendarContract.Reminders.MINUTES, reminder.getMinutes());

        return values;
    }

    /**
     * Prepare values for ana update operation from Android calendar alert.
     * @param alert The Android calendar alert to write to the DB.
     * <code>ContentValues</code>.
     * @return ContentValues to be used with <code>ContentProvider</code>. Never <code>null</code>.
     */
    private ContentValues toValues(AndroidCalendarAlert alert)
    {
        // Prepare values for the database
        final ContentValues values = new ContentValues();

        if (alert.hasId())
            values.put( CalendarContract.CalendarAlerts._ID, alert.getId());

        // EVENT_ID is stored as a number, so getEvtId() must be a decimal string or
        // NumberFormatException is thrown.
        values.put( CalendarContract.CalendarAlerts.EVENT_ID, Long.parseLong( alert.getEvtId()));
        // Times are stored as epoch milliseconds, so getBegin, getEnd and getAlarmTime must be
        // non-null.
        values.put( CalendarContract.CalendarAlerts.BEGIN, alert.getBegin().getTime());
        values.put( CalendarContract.CalendarAlerts.END, alert.getEnd().getTime());
        values.put( CalendarContract.CalendarAlerts.ALARM_TIME, alert.getAlarmTime().getTime());
        values.put( CalendarContract.CalendarAlerts.STATE, alert.getState());
        values.put( CalendarContract.CalendarAlerts.MINUTES, alert.getMinutes());
        values.put( CalendarContract.CalendarAlerts.ALARM_TIME, alert.getAlarmTime().getTime());

        return values;
    }

    /**
     * Delete all reminders associated with the event, one by one.
     * @param ctx Context used to access the Android resource.
     * @param calEvent The event whose reminders are deleted.
     * @return Number of deleted entries.
     */
    private int deleteReminder(Context ctx, AndroidEvent calEvent)
    {
        List<Integer> ids = getReminderIds( ctx, calEvent);
        int num = 0;
        for ( Integer id : ids)
        {
            // Each row is deleted through its own content URI, for example .../reminders/17.
            Uri deleteUri = Uri.withAppendedPath( remindersContentUri, id.toString());
            num += ctx.getContentResolver().delete( deleteUri, null, null);
        }

        return num;
    }

    /**
     * Delete all calendar alerts associated with the event, one by one.
     * @param ctx Context used to access the Android resource.
     * @param calEvent The event whose calendar alerts are deleted.
     * @return Number of deleted entries.
     */
    private int deleteCalendarAlerts(Context ctx, AndroidEvent calEvent)
    {
        List<Integer> ids = getCalendarAlertIds( ctx, calEvent);
        int num = 0;
        for ( Integer id : ids)
        {
            Uri deleteUri = Uri.withAppendedPath( calAlertsContentUri, id.toString());
            num += ctx.getContentResolver().delete( deleteUri, null, null);
        }

        return num;
    }

    /**
     * Add a reminder to the Android Provider-Calendar. If the reminder has an
     * id, that id is written as well. Use {@link #getId(Uri)} on the returned
     * {@code URI} to get the id of the new entry.
     * @param context Context to access the Android resources.
     * @param reminder The reminder to store in the Provider.
     * @return The {@code Uri} of the newly created reminder.
     */
    public Uri insert(Context context, AndroidReminder reminder)
    {
        ContentValues values = toValues(reminder);
        ContentResolver cr = context.getContentResolver();

        Uri remUri = cr.insert(remindersContentUri, values);
        return remUri;
    }

    /**
     * Adds a calendar alert to the provider, writing its id as _ID when it has one. The returned
     * Uri, possibly null, gives the new id through getId.
     */
    public Uri insert(Context context, AndroidCalendarAlert alert)
    {
        ContentValues values = toValues(alert);
        ContentResolver cr = context.getContentResolver();

        Uri remUri = cr.insert(calAlertsContentUri, values);
        return remUri;
    }

    /**
     * Parse the Uri returned by the insert service an return the id of
     * the new entry.
     * @param uri Return by a call to {@code insert...}
     * @return the last segment of the URI.
     */
    public String getId( Uri uri)
    {
        return uri.getLastPathSegment();
    }

    /**
     * Get the selected calendar. The settings are read from the
     * preferences returned by {@link SettingsActivity#GetPreferences(Context)}.
     * @param context Operation context. May not be null.
     * @return The calendar that have been selected
     * by the user <em>AND</em> exists in the user's Android database.
     */
    public AndroidCalendar getSelectedCalendar(Context context)
    {
        final SharedPreferences prefs = SettingsActivity.GetPreferences(context);
        // Both keys are read as strings. The id is matched exactly and the name against the
        // display name.
        final String calName = prefs.getString("cal_name", null);
        final String calId = prefs.getString("cal_id", null);

        // Without a stored id no calendar has been selected yet, since getCalendar needs the id.
        if (calId == null)
            return null;

        return getCalendar( context.getApplicationContext(), calId, calName);
    }

    /**
     *  Open the calendar for today.
     * @param context  Context with permission to start Activity's.
     * @return 0 On success, otherwise R.string.* for an erro message.
     */
    public  int openCalendar(Context context)
    {
        Uri.Builder builder = CalendarContract.CONTENT_URI.buildUpon();
        builder.appendPath("time");
        ContentUris.appendId(builder, System.currentTimeMillis());
        Intent intent = new Intent(Intent.ACTION_VIEW, builder.build());

        try
        {
            context.startActivity(intent);
            return 0;
        }
        catch (ActivityNotFoundException e)
        {
            // The caller gets a string resource id for the message. Resource ids are never 0, so 0
            // can mean success.
            return R.string.error_calendar_activity;
        }
    }

    /**
     * Query the Adapter for all reservation in the Android calendar the app has put there.
     * @param ctx Context used to access Android resources.
     * @return All reservation. We return an empty Collection if they are no reservations.
     */
    public List<ResiEvent>  getReservationFromCalendar( Context ctx)
    {
        // A calendar that is not selected, or no longer exists, gives an empty list instead of
        // null.
        AndroidCalendar selectedCalendar = getSelectedCalendar( ctx);
        if (selectedCalendar == null)
            return Collections.emptyList();

        List<AndroidEvent> events = getEvents( ctx, selectedCalendar);
        // The list keeps the order from getEvents, which is by start time.
        List<ResiEvent> reservations = new ArrayList<>( events.size());
        for (AndroidEvent calEvent : events)
        {
           ResiEvent resi = new ResiEvent(calEvent);
           reservations.add( resi);
        }
        return reservations;
    }
}
