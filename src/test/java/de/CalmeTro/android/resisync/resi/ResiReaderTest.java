package de.CalmeTro.android.resisync.resi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.CalmeTro.android.resisync.Reservation;
import de.CalmeTro.android.resisync.stubs.ResiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ResiReaderTest {
    private Path data;
    private ResiServer server;

    @Before
    public void startServer() throws IOException {
        data = Files.createTempFile("resi", ".txt");
        server = ResiServer.start(0, data);
    }

    @After
    public void stopServer() throws IOException {
        server.stop();
        Files.delete(data);
    }

    private Reservations read(String password, String... lines) throws IOException {
        Files.write(data, List.of(lines), StandardCharsets.UTF_8);
        String base = "http://127.0.0.1:" + server.getPort();
        return new ResiReader(base + "/login?account={0}&password={1}", "D-MUSTER", password, "Max Muster",
                base + "/users", base + "/fi").readReservations(true, true);
    }

    /** Max Muster's rows are the last ones of both pages, with no name row after them */
    @Test
    public void readsTheUsersAcAndFiReservations() throws IOException {
        Reservations result = read("secret", "user|D-MUSTER|secret|Max Muster",
                "ac|Erika Pilot|2027-01-04|10:00-12:00|D-EXYZ|gebucht|other user",
                "ac|Max Muster|2027-01-05|08:00-10:30|D-EABC|gebucht|Platzrunden",
                "ac|Max Muster|2027-01-06|ganztags|D-EFGH|zurückgebracht|Wartung",
                "fi|Max Muster|2027-01-07|09:00-11:00|D-EABC|warteliste|Landungen|Tom Schueler");

        assertFalse(result.getErrors().toString(), result.hasErrors());
        List<Reservation> reservations = result.getReservations();
        assertEquals(3, reservations.size());
        assertEquals("RESI-ac::D-EABC:20270105:1:Platzrunden", reservations.get(0).getReservationIdString());
        assertTrue(reservations.get(1).isAllDay());
        assertEquals(3, reservations.get(1).getState());
        assertEquals("RESI-FI:Tom Schueler:D-EABC:20270107:2:Landungen", reservations.get(2).getReservationIdString());
    }

    @Test
    public void unparsableDateIsListedAndOtherRowsKept() throws IOException {
        Reservations result = read("secret", "user|D-MUSTER|secret|Max Muster",
                "ac|Max Muster|im Januar|08:00-10:30|D-EABC|gebucht|no day",
                "ac|Max Muster|2027-01-05|08:00-10:30|D-EABC|gebucht|Platzrunden");
        assertEquals(List.of("Cannot parse day in: im Januar"), result.getErrors());
        assertEquals(1, result.getReservations().size());
    }

    @Test
    public void wrongPasswordIsAnError() throws IOException {
        Reservations result = read("wrong", "user|D-MUSTER|secret|Max Muster",
                "ac|Max Muster|2027-01-05|08:00-10:30|D-EABC|gebucht|Platzrunden");
        assertTrue(result.hasErrors());
        assertEquals(0, result.getReservations().size());
    }
}
