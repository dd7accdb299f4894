/*
 * Runs ResiReader against ResiFixture's local server, which is started before each test and
 * stopped after it, and which serves the pipe-separated lines handed to read. read logs in as
 * D-MUSTER with the user name Max Muster, through a login URL with {0} and {1} placeholders. It
 * then returns the Reservations that readReservations builds from the users and fi pages.
 */
package de.CalmeTro.android.resisync.resi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.CalmeTro.android.resisync.Reservation;
import de.CalmeTro.android.resisync.ResiFixture;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ResiReaderTest {
    private ResiFixture resi;

    @Before
    public void startServer() throws IOException {
        resi = new ResiFixture(RuntimeEnvironment.getApplication());
    }

    @After
    public void stopServer() throws IOException {
        resi.stop();
    }

    private Reservations read(String... lines) throws IOException {
        resi.serve(lines);
        return new ResiReader(resi.base + "/login?account={0}&password={1}", "D-MUSTER", "secret", "Max Muster",
                resi.base + "/users", resi.base + "/fi").readReservations(true, true);
    }

    /** Max Muster's rows are the last ones of both pages, with no name row after them */
    @Test
    public void readsTheUsersAcAndFiReservations() throws IOException {
        Reservations result = read("user|D-MUSTER|secret|Max Muster",
                "ac|Erika Pilot|2027-01-04|10:00-12:00|D-EXYZ|gebucht|other user",
                "ac|Max Muster|2027-01-05|08:00-10:30|D-EABC|gebucht|Platzrunden",
                "ac|Max Muster|2027-01-06|ganztags|D-EFGH|zurückgebracht|Wartung",
                "fi|Max Muster|2027-01-07|09:00-11:00|D-EABC|warteliste|Landungen|Tom Schueler");

        assertFalse(result.getErrors().toString(), result.hasErrors());
        List<Reservation> reservations = result.getReservations();
        // Erika Pilot's row belongs to another user and is skipped, which leaves Max Muster's
        // three.
        assertEquals(3, reservations.size());
        // Id for an aircraft row: RESI-ac, an empty student field, the callsign, the day as
        // yyyyMMdd, 1 for gebucht, then the comment.
        assertEquals("RESI-ac::D-EABC:20270105:1:Platzrunden", reservations.get(0).getReservationIdString());
        // ganztags makes the reservation all-day, and zurückgebracht gives state 3.
        assertTrue(reservations.get(1).isAllDay());
        assertEquals(3, reservations.get(1).getState());
        // An FI row puts the student name where the aircraft row has an empty field, and
        // warteliste gives 2.
        assertEquals("RESI-FI:Tom Schueler:D-EABC:20270107:2:Landungen", reservations.get(2).getReservationIdString());
    }

    @Test
    public void unparsableDateIsListedAndOtherRowsKept() throws IOException {
        Reservations result = read("user|D-MUSTER|secret|Max Muster",
                "ac|Max Muster|im Januar|08:00-10:30|D-EABC|gebucht|no day",
                "ac|Max Muster|2027-01-05|08:00-10:30|D-EABC|gebucht|Platzrunden");
        // A bad day gives one error text that names the value, while the valid row after it still
        // becomes a reservation.
        assertEquals(List.of("Cannot parse day in: im Januar"), result.getErrors());
        assertEquals(1, result.getReservations().size());
    }
}
