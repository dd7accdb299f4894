/*
 * Checks, through the app's ContentResolver, that the reservation provider lists the selected
 * calendar's one RESI event as one row with its id, reservation id string, aircraft and start in
 * milliseconds. It also checks that the provider reports a directory MIME type, refuses insert,
 * update and delete with UnsupportedOperationException, and is exported so other packages can
 * resolve its authority.
 */
package de.CalmeTro.android.resisync.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import de.CalmeTro.android.resisync.CalendarFixture;
import de.CalmeTro.android.resisync.ResiEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J13: other apps read the selected calendar's RESI events, and may not change them. */
@RunWith(RobolectricTestRunner.class)
public class ResiReservationProviderTest {

    @Test
    public void listsTheSelectedCalendarsReservationsReadOnly() {
        CalendarFixture fixture = new CalendarFixture();
        ResiEvent event = fixture.add(24, "D-EABC", 1, false);
        ContentResolver resolver = fixture.app.getContentResolver();

        // Try-with-resources closes the cursor even when an assertion inside fails; the fixture's
        // single event must give exactly one row.
        try (Cursor rows = resolver.query(ResiReservationProvider.CONTENT_URI, null, null, null, null)) {
            assertEquals(1, rows.getCount());
            rows.moveToFirst();
            assertEquals(event.getId(), rows.getString(rows.getColumnIndex("_id")));
            // The location column carries the reservation id string, not a place name.
            assertEquals(event.getReservationIdString(), rows.getString(rows.getColumnIndex("location")));
            assertEquals("D-EABC", rows.getString(rows.getColumnIndex("aircraft")));
            assertEquals(event.getStart().getTime(), rows.getLong(rows.getColumnIndex("start")));
        }
        assertEquals("vnd.android.cursor.dir/vnd.resisync.reservation", resolver.getType(ResiReservationProvider.CONTENT_URI));
        assertThrows(UnsupportedOperationException.class, () -> resolver.insert(ResiReservationProvider.CONTENT_URI, new ContentValues()));
        assertThrows(UnsupportedOperationException.class, () -> resolver.update(ResiReservationProvider.CONTENT_URI, new ContentValues(), null, null));
        assertThrows(UnsupportedOperationException.class, () -> resolver.delete(ResiReservationProvider.CONTENT_URI, null, null));
        // resolveContentProvider finds the authority through the package manager; exported being
        // true is what lets other apps reach it.
        assertTrue(fixture.app.getPackageManager().resolveContentProvider(ResiReservationProvider.CONTENT_URI.getAuthority(), 0).exported);
    }
}
