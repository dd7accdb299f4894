/*
 * Checks rules the import rests on, using the default time zone and a calendar fixture where a
 * test needs stored events. These are the reservation id string and its parsing, the split of a
 * remark into its first line and the rest, the day an all-day period keeps in a zone west of GMT,
 * and how Synchronizer's filterAndModifyNew and filterAndModifyKnown match reservations to stored
 * events. The Synchronizer gets a SyncContext built inline that reads events through the fixture's
 * facade and formats string resources with MessageFormat.
 */
package de.CalmeTro.android.resisync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.app.Application;
import android.content.Context;

import de.CalmeTro.android.resisync.calendar.CalendarProviderFacade;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.MessageFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

/** Rules the import rests on: the reservation id string and the matching of reservations to events. */
@RunWith(RobolectricTestRunner.class)
public class SyncRulesTest {
    /**
     * 1 March 2027, 08:00 in the default zone when the class loads; GregorianCalendar months start
     * at 0, hence Calendar.MARCH. Reservations built from it last 7200000 ms, two hours.
     */
    private static final long START = new GregorianCalendar(2027, Calendar.MARCH, 1, 8, 0).getTimeInMillis();

    private static Reservation reservation(String aircraft, int state, String remark) {
        return new Reservation(new TimePeriod(new Date(START), new Date(START + 7200000)), aircraft, state, remark);
    }

    @Test
    public void reservationIdStringRoundTrip() throws ParseException {
        // The fifth argument, a person's name, makes this an FI reservation with the "RESI-FI:"
        // prefix.
        Reservation fi = new Reservation(new TimePeriod(new Date(START), new Date(START + 7200000)),
                "D-EABC", 2, "Note: bring headset", "Tom");
        String id = fi.getReservationIdString();
        // Parsing gives six parts: prefix, name, aircraft, date as yyyyMMdd, state and remark; the
        // colon inside the remark does not split it further.
        assertArrayEquals(new String[]{"RESI-FI:", "Tom", "D-EABC", "20270301", "2", "Note: bring headset"},
                Reservation.parseReservationIdString(id));
        // An unknown prefix and an id cut short after the aircraft both fail to parse.
        assertThrows(ParseException.class, () -> Reservation.parseReservationIdString("PULS:x:y"));
        assertThrows(ParseException.class, () -> Reservation.parseReservationIdString("RESI-ac::D-EABC:"));
    }

    private static Synchronizer synchronizer(CalendarFixture fixture) {
        return new Synchronizer(new SyncContext() {
            public List<ResiEvent> getReservationFromCalendar() {
                return fixture.facade.getReservationFromCalendar(fixture.app);
            }

            public Context getContext() {
                return fixture.app;
            }

            public String getFormattedTemplate(int templateId, Object... args) {
                return MessageFormat.format(fixture.app.getString(templateId), args);
            }
        });
    }

    @Test
    public void remarkLinesSplitAtTheLineBreak() {
        String remark = "Platzrunden\nmit Fluglehrer, danach Ueberlandflug";
        assertEquals("Platzrunden", Reservation.GetRemarkFirstLine(remark));
        assertEquals("mit Fluglehrer, danach Ueberlandflug", Reservation.GetRemarkButFirstLine(remark));
    }

    @Test
    public void allDayReservationKeepsItsDayWestOfGmt() {
        // The default zone is restored in finally, so other tests are not run in New York time.
        TimeZone saved = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            TimePeriod allDay = new TimePeriod();
            // Two setDate calls at 21:00 local; the result is midnight of the second day, so the
            // later call wins and its time of day is dropped.
            allDay.setDate(new GregorianCalendar(2027, Calendar.MARCH, 1, 21, 0).getTime());
            allDay.setDate(new GregorianCalendar(2027, Calendar.MARCH, 2, 21, 0).getTime());
            Date march2 = new GregorianCalendar(2027, Calendar.MARCH, 2).getTime();
            assertEquals(march2, allDay.getDate());
            Date march2At8 = new GregorianCalendar(2027, Calendar.MARCH, 2, 8, 0).getTime();
            // The all-day period sorts before an 08:00 period on the same day.
            assertEquals(-1, allDay.compareTo(new TimePeriod(march2At8, march2At8)));

            // Built after the zone change, so the stored event is written in New York time.
            CalendarFixture fixture = new CalendarFixture();
            Reservation reservation = new Reservation(allDay, "D-EFGH", 0, "Wartung");
            fixture.facade.insert(fixture.app, new ResiEvent(fixture.calendar, reservation, fixture.app.getResources()));
            // The reservation matches the stored event, so it is not new, and its linked event
            // still has 2 March as its date.
            assertEquals(List.of(), synchronizer(fixture).filterAndModifyNew(List.of(reservation)));
            assertEquals(march2, reservation.getCalendarEquivalent().getDate());
        } finally {
            TimeZone.setDefault(saved);
        }
    }

    @Test
    public void twoReservationsSimilarToOneEventLeaveItToTheSameAircraft() {
        CalendarFixture fixture = new CalendarFixture();
        Application app = fixture.app;
        CalendarProviderFacade facade = fixture.facade;
        // One stored event: D-EABC, state 1, remark "A", at START.
        facade.insert(app, new ResiEvent(fixture.calendar, reservation("D-EABC", 1, "A"), app.getResources()));

        Synchronizer synchronizer = synchronizer(fixture);
        Reservation otherAircraft = reservation("D-EFGH", 1, "A");
        Reservation otherState = reservation("D-EABC", 4, "A");
        List<Reservation> reservations = List.of(otherAircraft, otherState);

        // Same time and remark: the reservation for another aircraft is new and gets no linked
        // event, while the one with the same aircraft and another state is matched to the stored
        // event.
        assertEquals(List.of(otherAircraft), synchronizer.filterAndModifyNew(reservations));
        assertEquals(List.of(otherState), synchronizer.filterAndModifyKnown(reservations));
        assertSame(null, otherAircraft.getCalendarEquivalent());
        assertEquals("RESI-ac::D-EABC:20270301:1:A", otherState.getCalendarEquivalent().getReservationIdString());
    }
}
