/*
 * Tests Helper against a local HTTP server. serverUrl starts a server that answers every request
 * with the given server list, calls Helper.getServerUrl while it runs and closes it afterwards.
 * list builds that list's JSON. The tests pin which URL is picked, the empty result without a
 * usable list, and the text for byte counts and durations.
 */
package custom.downloader;

import static org.junit.Assert.assertEquals;

import com.my.evolution2.StandInServer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HelperTest {
    /** Helper.getServerUrl with the server list's host answering the given JSON (404 when null). */
    private static String serverUrl(final String serverList) throws IOException {
        try (StandInServer server = new StandInServer(new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // A null list becomes a 404 with an empty body, so the missing-list case is a
                // failed fetch rather than an empty document.
                StandInServer.respond(exchange, serverList == null ? 404 : 200, serverList == null ? "" : serverList);
            }
        }).routeAllHosts()) {
            return Helper.getServerUrl(RuntimeEnvironment.getApplication());
        }
    }

    private static String list(String... urls) {
        // The Java literal holds backslash, backslash, n, which the JSON string decodes to a
        // backslash followed by n between URLs.
        return "{\"obbFiles\":{\"urls\":\"" + String.join("\\\\n", urls) + "\"}}";
    }

    @Test
    public void picksTheOnlyServerOrTheFastestReachableOne() throws IOException {
        String closed;
        // Port 0 takes a free port, and closing the socket at once leaves an address that refuses
        // connections.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = "http://127.0.0.1:" + socket.getLocalPort() + "/";
        }
        try (StandInServer mirror = new StandInServer(null)) {
            // A lone URL comes back unchanged though nothing answers at it. With two URLs the
            // reachable one wins, whichever comes first.
            assertEquals("http://mirror.example/obb/", serverUrl(list("http://mirror.example/obb/")));
            assertEquals(mirror.url(), serverUrl(list(closed, mirror.url())));
            assertEquals(mirror.url(), serverUrl(list(mirror.url(), closed)));
        }
    }

    @Test
    public void noServerListGivesNoServer() throws IOException {
        assertEquals("", serverUrl(null));
        assertEquals("", serverUrl("not json"));
    }

    @Test
    public void bytesToHuman() {
        assertEquals("1023 byte", Helper.bytesToHuman(1023));
        // 1536 is 1.5 × 1024 and 2415919104 is 2.25 × 1024³, while 1023 stays below one KB and
        // keeps the byte unit.
        assertEquals("1.5 KB", Helper.bytesToHuman(1536));
        assertEquals("500 MB", Helper.bytesToHuman(500L * 1024 * 1024));
        assertEquals("2.25 GB", Helper.bytesToHuman(2415919104L));
    }

    @Test
    public void timeToHuman() {
        TimeZone zone = TimeZone.getDefault();
        // A zone with a half-hour offset makes the expected strings fail if the formatting applies
        // the default zone. The finally block restores it for later tests.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            assertEquals("05 s", Helper.timeToHuman(5000));
            assertEquals("02 m", Helper.timeToHuman(150000));
            // 3 × 3600000 + 60000 ms is 3 h 1 min, yet only the hours appear.
            assertEquals("03 h", Helper.timeToHuman(3 * 3600000 + 60000));
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
