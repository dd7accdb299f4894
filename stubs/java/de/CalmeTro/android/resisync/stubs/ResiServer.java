package de.CalmeTro.android.resisync.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for a flying club's RESI web server, on 127.0.0.1 only. Serves
 * <ul>
 * <li>/login?account=A&amp;password=P: 200 with a session cookie for a known account, 403 otherwise
 * (the app's resi_url template: http://127.0.0.1:PORT/login?account={0}&amp;password={1});</li>
 * <li>/users and /fi, with that cookie: the reservations-by-user and reservations-by-FI pages, HTML
 * tables in ISO-8859-1, one name row per user followed by that user's rows.</li>
 * </ul>
 * The reservations come from a data file, read again on every request, one entry a line, fields
 * separated by '|':
 * <pre>
 * user|ACCOUNT|PASSWORD|NAME                              (NAME: as the pages show it)
 * ac|NAME|DATE|TIME|CALL SIGN|STATE|REMARK
 * fi|NAME|DATE|TIME|CALL SIGN|STATE|REMARK|STUDENT           (NAME: the flight instructor)
 * </pre>
 * DATE is yyyy-MM-dd or +N / -N days from today, other text is shown as written; TIME is HH:mm-HH:mm or "ganztags" (all day);
 * STATE is the page's word: gebucht, warteliste, abgeholt, blockiert, zurückgebracht.
 * Run: java stubs/java/de/CalmeTro/android/resisync/stubs/ResiServer.java PORT DATAFILE
 */
public class ResiServer {
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("EE, d. MMMM yyyy", Locale.GERMANY);

    private final HttpServer server;
    private final Path dataFile;
    private final Map<String, String> sessions = new ConcurrentHashMap<>();

    private ResiServer(int port, Path dataFile) throws IOException {
        this.dataFile = dataFile;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/login", this::login);
        server.createContext("/users", exchange -> page(exchange, "ac"));
        server.createContext("/fi", exchange -> page(exchange, "fi"));
    }

    public static ResiServer start(int port, Path dataFile) throws IOException {
        ResiServer resiServer = new ResiServer(port, dataFile);
        resiServer.server.start();
        return resiServer;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private List<String[]> entries(String kind) throws IOException {
        List<String[]> entries = new ArrayList<>();
        for (String line : Files.readAllLines(dataFile, StandardCharsets.UTF_8)) {
            String[] fields = line.split("\\|", -1);
            if (fields[0].trim().equals(kind)) entries.add(fields);
        }
        return entries;
    }

    private void login(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        for (String[] user : entries("user")) {
            if (user[1].equals(query.get("account")) && user[2].equals(query.get("password"))) {
                String session = UUID.randomUUID().toString();
                sessions.put(session, user[1]);
                exchange.getResponseHeaders().add("Set-Cookie", "RESISESSION=" + session + "; Path=/");
                respond(exchange, 200, "<html><body>Willkommen " + escape(user[3]) + "</body></html>");
                return;
            }
        }
        respond(exchange, 403, "<html><body>Anmeldung fehlgeschlagen</body></html>");
    }

    private boolean loggedIn(HttpExchange exchange) {
        for (String cookies : exchange.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String cookie : cookies.split(";")) {
                String[] kv = cookie.trim().split("=", 2);
                if (kv[0].equals("RESISESSION") && kv.length > 1 && sessions.containsKey(kv[1])) return true;
            }
        }
        return false;
    }

    private void page(HttpExchange exchange, String kind) throws IOException {
        if (!loggedIn(exchange)) {
            respond(exchange, 403, "<html><body>Bitte anmelden</body></html>");
            return;
        }
        boolean fi = kind.equals("fi");
        int columns = fi ? 7 : 6;
        Map<String, List<String[]>> byName = new LinkedHashMap<>();
        for (String[] entry : entries(kind)) {
            byName.computeIfAbsent(entry[1], name -> new ArrayList<>()).add(entry);
        }
        StringBuilder html = new StringBuilder("<html>\n<head><title>RESI</title></head>\n<body>\n<table id=\"data\">\n<thead>\n<tr>");
        for (String head : fi ? new String[]{"Datum", "Zeit", "Schüler", "Kennzeichen", "Bemerkung", "Gebucht", "Status"}
                : new String[]{"Datum", "Zeit", "Kennzeichen", "Bemerkung", "Gebucht", "Status"}) {
            html.append("<th>").append(head).append("</th>");
        }
        html.append("</tr>\n</thead>\n<tbody>\n");
        for (Map.Entry<String, List<String[]>> user : byName.entrySet()) {
            html.append("<tr class=\"tdat\"><td colspan=\"").append(columns).append("\">")
                    .append(escape(user.getKey())).append("</td></tr>\n");
            for (String[] r : user.getValue()) {
                html.append("<tr>\n<td><a href=\"#\">").append(date(r[2].trim())).append("</a></td>\n")
                        .append("<td>").append(r[3].trim().replace("-", " - ")).append("</td>\n");
                if (fi) html.append("<td>").append(escape(r[7].trim())).append("</td>\n");
                html.append("<td>").append(escape(r[4].trim())).append("</td>\n")
                        .append("<td>").append(escape(r[6].trim())).append("</td>\n")
                        .append("<td></td>\n")
                        .append("<td title=\"").append(r[5].trim()).append("\">").append(r[5].trim()).append("</td>\n</tr>\n");
            }
        }
        html.append("</tbody>\n</table>\n</body>\n</html>\n");
        respond(exchange, 200, html.toString());
    }

    private static String date(String text) {
        if (text.matches("[+-]\\d+")) {
            return DATE.format(LocalDate.now().plusDays(Long.parseLong(text.replace("+", ""))));
        }
        return text.matches("\\d{4}-\\d\\d-\\d\\d") ? DATE.format(LocalDate.parse(text)) : text;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void respond(HttpExchange exchange, int status, String html) throws IOException {
        byte[] body = html.getBytes(StandardCharsets.ISO_8859_1);
        exchange.getResponseHeaders().add("Content-Type", "text/html; charset=ISO-8859-1");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        ResiServer resiServer = start(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("RESI stand-in on http://127.0.0.1:" + resiServer.getPort() + "/ serving " + args[1]);
    }
}
