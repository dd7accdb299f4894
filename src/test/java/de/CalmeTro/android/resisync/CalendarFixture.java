package de.CalmeTro.android.resisync;

import android.app.Application;
import android.database.Cursor;
import android.net.Uri;

import de.CalmeTro.android.resisync.calendar.AndroidCalendar;
import de.CalmeTro.android.resisync.calendar.AndroidReminder;
import de.CalmeTro.android.resisync.calendar.CalendarProviderFacade;
import de.CalmeTro.android.resisync.stubs.CalendarStorageStub;
import de.CalmeTro.android.resisync.stubs.DeviceHost;

import java.util.Date;
import java.util.Map;

/** A selected calendar in the calendar stand-in, with RESI events written as an import writes them. */
public final class CalendarFixture {
    public final Application app;
    public final AndroidCalendar calendar;
    public final CalendarProviderFacade facade = new CalendarProviderFacade();

    public CalendarFixture() {
        app = DeviceHost.boot();
        long calId = CalendarStorageStub.addCalendar(app, "fp", "Flugplan");
        DeviceHost.settings(app, Map.of("cal_id", Long.toString(calId), "cal_name", "Flugplan"));
        calendar = facade.getSelectedCalendar(app);
    }

    /** an aircraft reservation starting hoursFromNow hours from now, one hour long */
    public ResiEvent add(int hoursFromNow, String aircraft, int state, boolean alarm) {
        long start = System.currentTimeMillis() + hoursFromNow * 3600000L;
        Reservation reservation = new Reservation(new TimePeriod(new Date(start), new Date(start + 3600000)),
                aircraft, state, "Platzrunden");
        ResiEvent event = new ResiEvent(calendar, reservation, app.getResources());
        event.setHasAlarm(alarm);
        event.setId(facade.getId(facade.insert(app, event)));
        if (alarm) facade.insert(app, new AndroidReminder(event.getId(), 30));
        return event;
    }

    /** the number of rows in a table of the calendar storage */
    public int count(String table) {
        try (Cursor c = app.getContentResolver().query(Uri.parse("content://com.android.calendar/" + table), null, null, null, null)) {
            return c.getCount();
        }
    }
}
