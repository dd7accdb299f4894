/*
 * Publishes the events of one user-chosen calendar as a read-only content provider table. query
 * reads the stored calendar id and display name from the app preferences, resolves the calendar
 * through CalendarProviderFacade, and turns each of its events into a ResiEvent. Each ResiEvent
 * becomes one row of an in-memory MatrixCursor with the nine columns in ColumnNames. Insert,
 * update and delete always throw, and getType and query recognize only the reservations path.
 */
package de.CalmeTro.android.resisync.calendar;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import de.CalmeTro.android.resisync.ResiEvent;
import de.CalmeTro.android.resisync.prefs.CalendarSettingsFragment;
import de.CalmeTro.android.resisync.prefs.SettingsActivity;

public class ResiReservationProvider extends ContentProvider {

	/* Provider content uri */
	private static final Uri AUTHORITY_URI = Uri
			.parse("content://com.example.android.resisync.resireservationprovider");

	/* @formatter:off */
	private static final String[] ColumnNames = new String[] { 
		"_id",
		"date", 
		"start", 
		"end",
		"cal_id", 
		"location",
		"aircraft",
		"student",
		"description" };
	// @formatter:on

	/* Query table path */
	private static final String RESERVATIONS_PATH = "reservations";

	/* Complete table uri */
	public static final Uri CONTENT_URI =
	Uri.withAppendedPath(AUTHORITY_URI, RESERVATIONS_PATH);

	/* Authority for our provider */
	private static final String AUTHORITY = "com.example.android.resisync.resireservationprovider";

	/* Reservation content type */
	private static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.resisync.reservation";

	/**
	 * Code that URI_MATCHER returns for the reservations path; any other URI matches as
	 * UriMatcher.NO_MATCH.
	 */
	private static final int RESERVATIONS = 1;

	private static final String DATE_COL = "date";

	/* Define Uri matching */
	private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		// Matches only the bare path, so a URI with an extra segment such as reservations/5 falls
		// to the default branch.
		URI_MATCHER.addURI(AUTHORITY, RESERVATIONS_PATH, RESERVATIONS); // URI for querying reservations
	}

	/**
	 * The system creates providers through this no-argument constructor; nothing is set up here.
	 */
	public ResiReservationProvider() {
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// The table is derived from calendar events on every query, so there is nothing to write
		// back.
		throw new UnsupportedOperationException("delete not supported");
	}

	@Override
	public String getType(Uri uri) {
		// Only the reservations path has a MIME type; any other URI throws rather than returning
		// null.
		switch (URI_MATCHER.match(uri)) {
		case RESERVATIONS:
			return CONTENT_TYPE;

		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException("insert not supported");
	}

	@Override
	public boolean onCreate() {
		// No state is prepared here; each query builds a fresh facade and cursor, so onCreate has
		// nothing to fail on.
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

		// A new facade per call, so nothing is shared between queries.
		CalendarProviderFacade cal = new CalendarProviderFacade();
		AndroidCalendar calendar = getCalendar(cal);

		// @formatter:off
		MatrixCursor queryCursor = new MatrixCursor(ColumnNames);
		// @formatter:on

		if(calendar == null)
		{
			// With no calendar id stored or no matching calendar, an empty cursor with the full
			// column set is returned before the URI is checked, so an unknown URI does not throw
			// in this case.
			return queryCursor;
		}

		switch (URI_MATCHER.match(uri)) {
		case RESERVATIONS:

			for (AndroidEvent resiEvent : cal.getEvents(getContext(), calendar)) {

				// @formatter:off
				ResiEvent e = new ResiEvent(resiEvent);

				// Values must stay in ColumnNames order because MatrixCursor.addRow maps them by
				// position and throws if the array length differs from the column count.
				Object[] row = { 
						e.getId(), 
						e.getDate().getTime(), 
						e.getStart().getTime(), 
						e.getEnd().getTime(),	 
						e.getCalendar_id(), 
						e.getEventLocation(), 
						e.getAircraft(), 
						e.getStudent(),
						e.getDescription() };
				// @formatter:on

				queryCursor.addRow(row);
			}

			break;

		default:
			// Reached only after the calendar lookup succeeded.
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}

		return queryCursor;
	}

	/**
	 * Gives query the calendar to read, or null when no calendar id is stored; a non-null id is
	 * passed on together with the possibly null name.
	 */
	private AndroidCalendar getCalendar(CalendarProviderFacade cal) {

		SharedPreferences prefs = SettingsActivity.GetPreferences(getContext());

		String calendarname = prefs.getString(CalendarSettingsFragment.PREFS_CAL_DISPLAYNAME, null);
		String calendarid = prefs.getString(CalendarSettingsFragment.PREFS_CAL_ID, null);

		// Returns null when the id is unset, since the lookup needs it. The name may be null.
		if(null == calendarid)
		{
			return null;
		}
		
		// The facade result may itself be null, which query treats like an unset id.
		AndroidCalendar calendar = cal.getCalendar(getContext().getApplicationContext(), calendarid, calendarname);

		return calendar;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("update not supported");
	}

}
