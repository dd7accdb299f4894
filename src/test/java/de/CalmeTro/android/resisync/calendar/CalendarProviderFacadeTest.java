package de.CalmeTro.android.resisync.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import de.CalmeTro.android.resisync.Reservation;
import de.CalmeTro.android.resisync.ResiEvent;
import de.CalmeTro.android.resisync.TimePeriod;
import de.CalmeTro.android.resisync.stubs.CalendarStorageStub;
import de.CalmeTro.android.resisync.stubs.DeviceHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CalendarProviderFacadeTest {
    private final CalendarProviderFacade facade = new CalendarProviderFacade();
    private Application app;
    private AndroidCalendar calendar;

    @Before
    public void calendar() {
        app = DeviceHost.boot();
        long id = CalendarStorageStub.addCalendar(app, "fp", "Flugplan");
        calendar = facade.getCalendar(app, Long.toString(id), "Flugplan");
    }

    private ResiEvent insert(long start, boolean alarm) {
        Reservation reservation = new Reservation(new TimePeriod(new Date(start), new Date(start + 3600000)),
                "D-EABC", 1, "Platzrunden");
        ResiEvent event = new ResiEvent(calendar, reservation, app.getResources());
        event.setHasAlarm(alarm);
        event.setId(facade.getId(facade.insert(app, event)));
        return event;
    }

    private int count(String table) {
        try (Cursor c = app.getContentResolver().query(Uri.parse("content://com.android.calendar/" + table), null, null, null, null)) {
            return c.getCount();
        }
    }

    @Test
    public void listsInsertsUpdatesAndDeletes() {
        assertEquals("Flugplan", facade.getCalendars(app).get(0).getDisplayName());
        ResiEvent inserted = insert(1798000000000L, true);
        facade.insert(app, new AndroidReminder(inserted.getId(), 30));
        facade.insert(app, new AndroidCalendarAlert(inserted.getId(), inserted.getStart(), inserted.getEnd(), inserted.getStart(), 30));

        List<AndroidEvent> events = facade.getEvents(app, calendar);
        assertEquals(1, events.size());
        assertEquals("RESI-ac::D-EABC:" + android.text.format.DateFormat.format("yyyyMMdd", inserted.getStart()) + ":1:Platzrunden",
                events.get(0).getEventLocation());
        assertEquals(30, events.get(0).getFirstReminder().getMinutes());
        assertEquals(1, facade.getNoOfEvents(app, calendar.getId(), "RESI-ac:"));

        ContentValues values = new ContentValues();
        CalendarProviderFacade.PutTitle(values, "changed");
        assertEquals(1, facade.updateResiEvent(app, events.get(0), values));
        assertEquals("changed", facade.getEvents(app, calendar).get(0).getTitle());

        assertEquals(1, facade.deleteEvent(app, new ResiEvent(events.get(0))));
        assertEquals(0, facade.getEvents(app, calendar).size());
        assertEquals(0, count("reminders"));
        assertEquals(0, count("calendar_alerts"));
    }

    @Test
    public void refusesToDeleteNonResiEvents() {
        AndroidEvent other = new AndroidEvent("1", calendar, "birthday", new Date(), new Date());
        assertThrows(IllegalArgumentException.class, () -> facade.deleteEvent(app, other));
    }

    @Test
    public void selectedCalendarNeedsTheStoredNameToMatch() {
        DeviceHost.settings(app, java.util.Map.of("cal_id", calendar.getId(), "cal_name", "Other"));
        assertEquals(null, facade.getSelectedCalendar(app));
    }
}
