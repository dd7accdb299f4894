/*
 * Unlike the platform calendar provider, which requires READ_CALENDAR and WRITE_CALENDAR, this
 * stub checks no permission.
 */
package de.CalmeTro.android.resisync.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.Arrays;

/**
 * Stand-in for Android's calendar storage (CalendarContract's provider, authority
 * com.android.calendar), which Robolectric lacks: the calendars, events, reminders and
 * calendar_alerts tables over SQLite, with the columns CalendarProviderFacade reads and writes.
 * Serves content://com.android.calendar/TABLE and .../TABLE/ID. The start and the tests register it
 * with Robolectric.setupContentProvider(CalendarStorageStub.class, CalendarStorageStub.AUTHORITY).
 */
public class CalendarStorageStub extends ContentProvider {
    public static final String AUTHORITY = "com.android.calendar";
    private static final String[] TABLES = {"calendars", "events", "reminders", "calendar_alerts"};

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), "calendar-stub.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT,"
                        + " calendar_displayName TEXT, visible INTEGER DEFAULT 1)");
                db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER,"
                        + " title TEXT, description TEXT, eventLocation TEXT, dtstart INTEGER, dtend INTEGER,"
                        + " allDay INTEGER DEFAULT 0, eventStatus INTEGER, visible INTEGER DEFAULT 1,"
                        + " availability INTEGER DEFAULT 0, hasAlarm INTEGER DEFAULT 0,"
                        + " hasExtendedProperties INTEGER DEFAULT 0, eventTimezone TEXT, deleted INTEGER DEFAULT 0)");
                db.execSQL("CREATE TABLE reminders (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER,"
                        + " method INTEGER, minutes INTEGER)");
                db.execSQL("CREATE TABLE calendar_alerts (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER,"
                        + " begin INTEGER, end INTEGER, alarmTime INTEGER, state INTEGER, minutes INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /** Adds a calendar, as a calendar app or an account would; returns its id. */
    public static long addCalendar(Context context, String name, String displayName) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("calendar_displayName", displayName);
        Uri uri = context.getContentResolver().insert(Uri.parse("content://" + AUTHORITY + "/calendars"), values);
        return ContentUris.parseId(uri);
    }

    private static String table(Uri uri) {
        String table = uri.getPathSegments().isEmpty() ? "" : uri.getPathSegments().get(0);
        for (String known : TABLES) {
            if (known.equals(table)) return table;
        }
        throw new IllegalArgumentException("Unknown URI: " + uri);
    }

    /** .../TABLE/ID narrows the selection to that row */
    private static String where(Uri uri, String selection) {
        if (uri.getPathSegments().size() < 2) return selection;
        return selection == null ? "_id = ?" : "(" + selection + ") AND _id = ?";
    }

    private static String[] args(Uri uri, String[] selectionArgs) {
        if (uri.getPathSegments().size() < 2) return selectionArgs;
        String[] args = selectionArgs == null ? new String[1] : Arrays.copyOf(selectionArgs, selectionArgs.length + 1);
        args[args.length - 1] = uri.getLastPathSegment();
        return args;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return helper.getReadableDatabase().query(table(uri), projection, where(uri, selection), args(uri, selectionArgs),
                null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Inserts whatever values are given; the platform provider rejects an event insert that
        // lacks a start time, calendar id or time zone.
        long id = helper.getWritableDatabase().insertOrThrow(table(uri), null, values);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().update(table(uri), values, where(uri, selection), args(uri, selectionArgs));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Removes rows outright; for callers that are not sync adapters, the platform provider
        // marks events deleted instead.
        return helper.getWritableDatabase().delete(table(uri), where(uri, selection), args(uri, selectionArgs));
    }

    @Override
    public String getType(Uri uri) {
        // other paths, such as the calendar apps' .../time/MILLIS, have no type here
        String path = uri.getPathSegments().isEmpty() ? "" : uri.getPathSegments().get(0);
        return Arrays.asList(TABLES).contains(path) ? "vnd.android.cursor.dir/" + path : null;
    }
}
