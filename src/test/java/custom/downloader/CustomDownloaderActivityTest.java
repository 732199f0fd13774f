/*
 * Tests the expansion download screen and DownloadService against an in-process HTTP server that
 * receives requests for every host. The handler answers server-list.json only when serverList is
 * set, serves the 20000-byte content for any path ending in the OBB name, from a Range offset when
 * asked and with or without a length, and answers 404 otherwise. download builds the activity,
 * clicks OK, runs the started service's onHandleIntent on the test thread, then idles the main
 * looper, so screen state can be checked right after. Each test sets free space, a partial file,
 * the server list or connectivity before that.
 */
package custom.downloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.my.evolution2.StandInServer;
import com.my.evolution2.nativelibrary.LoadingActivity;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import global.utility.AppUtility;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class CustomDownloaderActivityTest {
    private static final String OBB = "main.1.com.my.evolution2.obb";
    /**
     * Filled with i cast to byte, a repeating 0..255 pattern, so misplaced or missing bytes change
     * the file.
     */
    private final byte[] content = new byte[20000];
    private final List<String> ranges = new CopyOnWriteArrayList<>();
    /**
     * While null the server list gets 404, so the default base is used.
     */
    private String serverList = null;
    /**
     * When set, the length passed is 0, which makes HttpServer send the body chunked with no
     * Content-Length.
     */
    private boolean chunked = false;
    private Application app;
    private StandInServer server;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        for (int i = 0; i < content.length; i++) {
            content[i] = (byte) i;
        }
        // Mounted storage plus write permission let the download write the expansion file.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        server = new StandInServer(new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                if (path.endsWith("server-list.json") && serverList != null) {
                    StandInServer.respond(exchange, 200, serverList);
                } else if (path.endsWith(OBB)) {
                    serveObb(exchange);
                } else {
                    StandInServer.respond(exchange, 404, "");
                }
            }
        }).routeAllHosts();
    }

    private void serveObb(HttpExchange exchange) throws IOException {
        String range = exchange.getRequestHeaders().getFirst("Range");
        int from = 0;
        if (range != null) {
            ranges.add(range);
            // Strips every non-digit, so "bytes=5000-" gives 5000; only an open-ended range with
            // one number parses this way.
            from = Integer.parseInt(range.replaceAll("\\D", ""));
            exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (content.length - 1) + "/" + content.length);
        }
        // A range gets 206 and the remaining length, for example 20000 - 5000 = 15000 bytes.
        exchange.sendResponseHeaders(range != null ? 206 : 200, chunked ? 0 : content.length - from);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(content, from, content.length - from);
        }
    }

    @After
    public void tearDown() {
        server.close();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
    }

    private String text(CustomDownloaderActivity activity, String id) {
        TextView view = activity.findViewById(AppUtility.getResourceIdentifier(activity, id, "id"));
        return view.getText().toString();
    }

    private void haveFreeSpace() {
        File dir = new File(AppUtility.getExpansionFilePath(app));
        dir.mkdirs();
        // Registers 1 << 20 total, free and available blocks for the expansion folder, enough for
        // the space check to pass; tooLittleSpaceStopsBeforeDownloading skips this.
        ShadowStatFs.registerStats(dir, 1 << 20, 1 << 20, 1 << 20);
    }

    /** Opens the screen, taps OK and runs the download service that it starts. */
    private CustomDownloaderActivity download() {
        CustomDownloaderActivity activity = Robolectric.buildActivity(CustomDownloaderActivity.class).setup().get();
        activity.findViewById(AppUtility.getResourceIdentifier(activity, "installerBtnOk", "id")).performClick();
        // Null when no service was started, as when space is short; then only the looper is idled.
        Intent intent = shadowOf(app).getNextStartedService();
        if (intent != null) {
            // The handler runs synchronously here, so the file is complete before the assertions.
            Robolectric.buildService(DownloadService.class, intent).create().get().onHandleIntent(intent);
        }
        // Runs the results the download posted to the main thread so the screen shows them.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void downloadsTheObbShowsProgressAndRestartsTheLauncher() throws Exception {
        haveFreeSpace();
        CustomDownloaderActivity activity = download();
        File obb = new File(AppUtility.getMainObbPath(app));
        assertArrayEquals(content, Files.readAllBytes(obb.toPath()));
        // The .download file must be gone once the download completes.
        assertFalse(new File(obb.getPath() + ".download").exists());
        // With no server list the first request uses the default base.
        assertTrue(server.requests.contains("GET http://downloads.example/shr/g/obb/" + OBB));
        // 20000 bytes divided by 1024 is 19.53 KB, the total shown after the slash.
        assertTrue(text(activity, "progressTextView").endsWith("/19.53 KB"));
        assertEquals(LoadingActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void resumesAPartialDownloadWithARangeRequest() throws Exception {
        haveFreeSpace();
        File temp = new File(AppUtility.getMainObbPath(app) + ".download");
        // 5000 bytes already on disk must lead to a request for bytes=5000- and the remaining
        // 15000 appended.
        Files.write(temp.toPath(), Arrays.copyOf(content, 5000));
        download();
        assertTrue(ranges.contains("bytes=5000-"));
        assertArrayEquals(content, Files.readAllBytes(new File(AppUtility.getMainObbPath(app)).toPath()));
    }

    @Test
    public void anObbSentWithoutContentLengthIsKept() throws Exception {
        haveFreeSpace();
        chunked = true;
        CustomDownloaderActivity activity = download();
        assertArrayEquals(content, Files.readAllBytes(new File(AppUtility.getMainObbPath(app)).toPath()));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aMirrorFromTheServerListReplacesTheDefaultBase() throws Exception {
        haveFreeSpace();
        // The list's obbFiles.urls points back to this server under mirror/, so the OBB is fetched
        // from there.
        serverList = "{\"obbFiles\":{\"urls\":\"" + server.url() + "mirror/\"}}";
        download();
        assertTrue(server.requests.contains("GET /mirror/" + OBB));
        assertTrue(new File(AppUtility.getMainObbPath(app)).exists());
    }

    @Test
    public void aFailedDownloadAsksAgain() {
        haveFreeSpace();
        // With the only context removed, no request is served, so the download fails.
        server.server.removeContext("/");
        CustomDownloaderActivity activity = download();
        assertEquals(app.getString(com.my.evolution2.R.string.installer_download_failed), text(activity, "installerMsgTxtView"));
        assertFalse(new File(AppUtility.getMainObbPath(app)).exists());
        // The screen stays open to ask again rather than finishing.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void showsTheNetworkTypeAndRoaming() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Connected wifi without roaming set, which must show as wifi and roaming off.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        CustomDownloaderActivity activity = Robolectric.buildActivity(CustomDownloaderActivity.class).setup().get();
        assertEquals(app.getString(com.my.evolution2.R.string.installer_network_type_wifi), text(activity, "networkTypeTextView"));
        assertEquals(app.getString(com.my.evolution2.R.string.installer_roaming_off), text(activity, "roamingTextView"));
        // With no active network a new screen must show type none.
        shadowOf(cm).setActiveNetworkInfo(null);
        activity = Robolectric.buildActivity(CustomDownloaderActivity.class).setup().get();
        assertEquals(app.getString(com.my.evolution2.R.string.installer_network_type_none), text(activity, "networkTypeTextView"));
    }

    @Test
    public void tooLittleSpaceStopsBeforeDownloading() {
        // No free space was registered, so the screen must report 500 MB needed, start no service
        // and make no request.
        CustomDownloaderActivity activity = download();
        assertEquals(app.getString(com.my.evolution2.R.string.installer_not_enough_disk_space, "500 MB"), text(activity, "installerMsgTxtView"));
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(server.requests.isEmpty());
    }
}
