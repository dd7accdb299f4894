/*
 * Exercises CalendarProviderFacade on the calendar storage the fixture sets up: listing calendars,
 * inserting an event with a reminder and an alert, reading, counting, updating and deleting it,
 * with the delete also removing its reminder and alert rows. The other tests check that events
 * other than RESI ones are refused for deletion, that the selected calendar needs both stored id
 * and name to match, that a reminder keeps an id given to it, and that equals and hashCode of
 * events agree for saved and unsaved ones.
 */
package de.CalmeTro.android.resisync.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;

import de.CalmeTro.android.resisync.CalendarFixture;
import de.CalmeTro.android.resisync.ResiEvent;
import de.CalmeTro.android.resisync.prefs.SettingsActivity;
import de.CalmeTro.android.resisync.stubs.DeviceHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CalendarProviderFacadeTest {
    private final CalendarFixture fixture = new CalendarFixture();
    private final CalendarProviderFacade facade = fixture.facade;
    private final Application app = fixture.app;
    private final AndroidCalendar calendar = fixture.calendar;

    @Test
    public void listsInsertsUpdatesAndDeletes() {
        // The fixture's calendar is the only one, so it is first in the list.
        assertEquals("Flugplan", facade.getCalendars(app).get(0).getDisplayName());
        assertEquals(calendar.getId(), facade.getCalendar(app, calendar.getId(), null).getId());
        // 24 hours ahead, with an alarm, so the fixture also adds a 30-minute reminder; an alert
        // row is added here.
        ResiEvent inserted = fixture.add(24, "D-EABC", 1, true);
        facade.insert(app, new AndroidCalendarAlert(inserted.getId(), inserted.getStart(), inserted.getEnd(), inserted.getStart(), 30));

        List<AndroidEvent> events = facade.getEvents(app, calendar);
        assertEquals(1, events.size());
        // The date in the location comes from the actual start, because the fixture times events
        // relative to now.
        assertEquals("RESI-ac::D-EABC:" + android.text.format.DateFormat.format("yyyyMMdd", inserted.getStart()) + ":1:Platzrunden",
                events.get(0).getEventLocation());
        assertEquals(30, events.get(0).getFirstReminder().getMinutes());
        // Counts the calendar's events whose location starts with the aircraft prefix.
        assertEquals(1, facade.getNoOfEvents(app, calendar.getId(), "RESI-ac:"));

        ContentValues values = new ContentValues();
        CalendarProviderFacade.PutTitle(values, "changed");
        // The return value is the number of rows updated.
        assertEquals(1, facade.updateResiEvent(app, events.get(0), values));
        assertEquals("changed", facade.getEvents(app, calendar).get(0).getTitle());

        // Deletes through a ResiEvent copy of the read event; the reminder and alert rows go with
        // it.
        assertEquals(1, facade.deleteEvent(app, new ResiEvent(events.get(0))));
        assertEquals(0, facade.getEvents(app, calendar).size());
        assertEquals(0, fixture.count("reminders"));
        assertEquals(0, fixture.count("calendar_alerts"));
    }

    @Test
    public void refusesToDeleteNonResiEvents() {
        AndroidEvent other = new AndroidEvent("1", calendar, "birthday", new Date(), new Date());
        // A plain AndroidEvent is refused with an exception rather than deleted.
        assertThrows(IllegalArgumentException.class, () -> facade.deleteEvent(app, other));
    }

    @Test
    public void selectedCalendarNeedsTheStoredIdAndNameToMatch() {
        // The stored id matches but the name does not, so no calendar is selected.
        DeviceHost.settings(app, java.util.Map.of("cal_id", calendar.getId(), "cal_name", "Other"));
        assertEquals(null, facade.getSelectedCalendar(app));
        // With the name right but no id, reading yields no reservations and the reservation
        // provider returns no rows.
        SettingsActivity.GetPreferences(app).edit().remove("cal_id").putString("cal_name", "Flugplan").commit();
        assertEquals(0, facade.getReservationFromCalendar(app).size());
        try (Cursor rows = app.getContentResolver().query(ResiReservationProvider.CONTENT_URI, null, null, null, null)) {
            assertEquals(0, rows.getCount());
        }
    }

    @Test
    public void aReminderWithAnIdKeepsIt() {
        ResiEvent event = fixture.add(24, "D-EABC", 1, false);
        // The given id "77" comes back from insert unchanged.
        assertEquals("77", facade.getId(facade.insert(app, new AndroidReminder("77", event.getId(), AndroidReminder.REMINDER_METHOD_REMIND, 15))));
    }

    @Test
    public void equalEventsShareTheHashCodeAndAgreeBothWays() {
        Date start = new Date();
        // Two unsaved events with null ids and equal fields are equal and share a hash code.
        AndroidEvent unsaved = new AndroidEvent(null, calendar, null, start, start);
        AndroidEvent sameUnsaved = new AndroidEvent(null, calendar, null, start, start);
        assertEquals(unsaved, sameUnsaved);
        assertEquals(unsaved.hashCode(), sameUnsaved.hashCode());
        AndroidEvent saved = new AndroidEvent("1", calendar, null, start, start);
        // Whatever the result, a saved and an unsaved event must give the same answer in both
        // directions.
        assertEquals(saved.equals(unsaved), unsaved.equals(saved));

        fixture.add(24, "D-EABC", 1, false);
        ResiEvent read = facade.getReservationFromCalendar(app).get(0);
        ResiEvent copy = new ResiEvent(read);
        // A copy with its id cleared is compared both ways with the stored ResiEvent it came from.
        copy.setId(null);
        assertEquals(read.equals(copy), copy.equals(read));
    }
}
