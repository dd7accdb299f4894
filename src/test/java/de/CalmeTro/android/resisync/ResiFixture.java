package de.CalmeTro.android.resisync;

import android.app.Application;

import de.CalmeTro.android.resisync.stubs.DeviceHost;
import de.CalmeTro.android.resisync.stubs.ResiServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

/** The RESI stand-in on this machine, with the app's RESI settings pointing at it. */
public final class ResiFixture {
    private final Path data;
    private final ResiServer server;
    /** the stand-in's address, http://127.0.0.1:port */
    public final String base;

    public ResiFixture(Application app) throws IOException {
        data = Files.createTempFile("resi", ".txt");
        server = ResiServer.start(0, data);
        base = "http://127.0.0.1:" + server.getPort();
        DeviceHost.settings(app, Map.of("resi_account", "D-MUSTER", "resi_passwd", "secret", "resi_user", "Max Muster",
                "resi_url", base + "/login?account={0}&password={1}", "resi_users", base + "/users",
                "resi_fi", base + "/fi"));
    }

    /** what the server's pages show from now on, as lines of its data file */
    public void serve(String... lines) throws IOException {
        Files.write(data, List.of(lines), StandardCharsets.UTF_8);
    }

    public void stop() throws IOException {
        server.stop();
        Files.delete(data);
    }
}
