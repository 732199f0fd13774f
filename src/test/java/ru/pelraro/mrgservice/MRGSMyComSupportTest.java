/*
 * Tests MRGSMyComSupportActivity under Robolectric in its two modes: widget false loads a signed
 * helpdesk page by URL, widget true first POSTs to api/auth and loads the widget with the returned
 * code. start runs a local StandInServer whose handler records each body and answers either an
 * upload or an auth request, then builds Evo2Activity, sets user42, points apiUrl and uploadUrl at
 * the server and listens for the close broadcast. Each test opens the screen through open() and
 * then drives the page by calling its JS interface, web view client, download listener and chrome
 * client directly, feeding activity results and permissions as a user would.
 */
package ru.pelraro.mrgservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.my.evolution2.StandInServer;
import com.my.evolution2.nativelibrary.Evo2Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.pelraro.mrgservice.support.R;
import ru.pelraro.mrgservice.support.internal.ui.support.v1.FileUploaderActivity;
import ru.pelraro.mrgservice.support.internal.ui.support.v1.SupportFragmentV1;
import ru.pelraro.mrgservice.support.internal.ui.support.v2.FileDownloaderActivity;
import ru.pelraro.mrgservice.utils.MyComSupportParams;

/**
 * The support screens, opened by the game after Evo2Activity started MRGS from the shipped settings, with the
 * support API and upload address pointed at a loopback stand-in. The test plays the page (JS calls, navigations).
 */
@RunWith(RobolectricTestRunner.class)
public class MRGSMyComSupportTest {
    /**
     * Action of the local broadcast sent when the screen closes; a failure adds an ERROR_MESSAGE
     * extra.
     */
    private static final String CLOSE = "MRGSMyComSupportActivityCallback";
    /**
     * Filled by the receiver while tests read it, so a thread-safe list is used; bodies is written
     * by the server thread.
     */
    private final List<Intent> results = new CopyOnWriteArrayList<>();
    private final List<String> bodies = new CopyOnWriteArrayList<>();
    /**
     * Read by the server's handler thread for every reply; volatile so a change made in a test is
     * seen there.
     */
    private volatile int status = 200;
    private StandInServer server;
    private Activity game;
    private ActivityController<MRGSMyComSupportActivity> support;

    @Before
    public void start() throws Exception {
        server = new StandInServer(exchange -> {
            // The \A delimiter reads the whole body as one token; an empty body has no token and
            // is recorded as "".
            Scanner in = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A");
            String body = in.hasNext() ? in.next() : "";
            bodies.add(body);
            // A multipart part with a filename is an upload: the answer names it "saved-" plus the
            // name, e.g. log.txt gives saved-log.txt, with error "0".
            Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(body);
            StandInServer.respond(exchange, status, file.find()
                    ? "{\"file\":[{\"md5name\":\"saved-" + file.group(1) + "\",\"error\":\"0\"}]}"
                    : "{\"code\":\"code-" + Uri.parse("?" + body).getQueryParameter("user_id") + "\"}");
        });
        game = Robolectric.buildActivity(Evo2Activity.class).setup().get();
        MRGSUsers.instance().setCurrentUserId("user42");
        // apiUrl ends with a slash because the widget calls api/auth and api/widget under it.
        MRGSMyComSupport.getMyComSupport().setParam("apiUrl", server.url() + "api/");
        MRGSMyComSupport.getMyComSupport().setParam("uploadUrl", server.url() + "upload");
        // Registered on the game's context; every close broadcast lands in results.
        LocalBroadcastManager.getInstance(game).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent);
            }
        }, new IntentFilter(CLOSE));
    }

    @After
    public void stop() {
        server.close();
    }

    /** The game opens the support screen; its web view. */
    private WebView open(MyComSupportParams params, boolean widget) {
        game.startActivity(new Intent(game, MRGSMyComSupportActivity.class)
                .putExtra(MRGSMyComSupportActivity.EXTRA_PARAMS, params)
                .putExtra(MRGSMyComSupportActivity.EXTRA_WIDGET, widget));
        // Robolectric does not launch started activities, so the intent the game started is taken
        // and built into the support activity.
        support = Robolectric.buildActivity(MRGSMyComSupportActivity.class, shadowOf(game).getNextStartedActivity())
                .setup();
        return support.get().findViewById(R.id.web_view);
    }

    private static String openUdid() {
        final String[] udid = new String[1];
        // Reading udid[0] right after the call relies on the callback having already run;
        // otherwise this returns null.
        MRGSDevice.instance().getOpenUDID(openUdid -> udid[0] = openUdid);
        return udid[0];
    }

    /** The user allows the permission that the activity asked for. */
    private static void allow(Activity activity, String permission) {
        // Only the first requested permission is checked.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(permission, request.requestedPermissions[0]);
        // Granted before the result is delivered, so the activity sees the permission if it checks
        // again.
        shadowOf(activity.getApplication()).grantPermissions(permission);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
    }

    /** The helpdesk's signature of user42 today. */
    private static String sign() {
        // The day is formatted in UTC with US digits as ddMMyyyy; the leading "1" in the signed
        // text is the same value sent as authentication_type.
        SimpleDateFormat day = new SimpleDateFormat("ddMMyyyy", Locale.US);
        day.setTimeZone(TimeZone.getTimeZone("UTC"));
        return MRGS.md5("1YOUR_SUPPORT_PROJECT_IDuser42YOUR_SUPPORT_SECRET" + day.format(new Date()));
    }

    @Test
    public void helpdeskLoadsTheSignedUrlForEachCategoryKeepsTheNotificationUrlAndCloses() throws Exception {
        // Computed once, so both categories are checked against the same day's sign.
        String sign = sign();
        // Each row: category, text, expected fragment; a null text leaves the fragment as the
        // category alone.
        String[][] asks = {{"payments", "refund", "/payments/refund"}, {"bugs", null, "/bugs"}};
        WebView page = null;
        for (String[] ask : asks) {
            page = open(new MyComSupportParams().put("category", ask[0]).put("text", ask[1]), false);
            Uri url = Uri.parse(shadowOf(page).getLastLoadedUrl());
            // Scheme, host and path are checked here; query and fragment separately below.
            assertEquals("https://helpdesk.example/", url.getScheme() + "://" + url.getHost() + url.getPath());
            assertEquals("1", url.getQueryParameter("authentication_type"));
            assertEquals("YOUR_SUPPORT_PROJECT_ID", url.getQueryParameter("project_id"));
            assertEquals("user42", url.getQueryParameter("user_id"));
            assertEquals(openUdid(), url.getQueryParameter("device_id"));
            assertEquals(Locale.getDefault().toString(), url.getQueryParameter("locale"));
            assertEquals(sign, url.getQueryParameter("sign"));
            assertEquals("2", url.getQueryParameter("v"));
            assertEquals(ask[2], url.getFragment());
        }

        // The page sees this object under the name "MRGS".
        SupportFragmentV1.MRGSJavaScript js = (SupportFragmentV1.MRGSJavaScript) shadowOf(page)
                .getJavascriptInterface("MRGS");
        // The URL is stored in the "MRGSMyComSupport" preferences under the current user id.
        js.setNotificationUrl("https://helpdesk.example/notify/7");
        assertEquals("https://helpdesk.example/notify/7",
                MRGService.getSharedPreferences("MRGSMyComSupport").getString("user42", null));

        // A page starting at the #/close fragment finishes the screen.
        shadowOf(page).getWebViewClient().onPageStarted(page, "https://helpdesk.example/#/close", null);
        assertTrue(support.get().isFinishing());
        // The close broadcast is counted only after the activity is paused, stopped and the main
        // looper idled.
        support.pause().stop();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, results.size());
        // A normal close carries no ERROR_MESSAGE.
        assertFalse(results.get(0).hasExtra("ERROR_MESSAGE"));
    }

    @Test
    public void helpdeskSignsWithLatinDigitsInAnArabicLocale() {
        Locale locale = Locale.getDefault();
        // In an Arabic default locale a date format built on that locale can give non-Latin
        // digits; the sign must still equal the US-digit one.
        Locale.setDefault(new Locale("ar"));
        try {
            WebView page = open(new MyComSupportParams(), false);
            assertEquals(sign(), Uri.parse(shadowOf(page).getLastLoadedUrl()).getQueryParameter("sign"));
        } finally {
            // The default locale is JVM-wide, so it is restored for the tests that follow.
            Locale.setDefault(locale);
        }
    }

    @Test
    public void helpdeskOpensOtherHostsOutsideTheScreenAndOutlivesALinkNoAppOpens() {
        WebView page = open(new MyComSupportParams(), false);
        WebViewClient client = shadowOf(page).getWebViewClient();
        // Same host: the view keeps loading it.
        assertFalse(client.shouldOverrideUrlLoading(page, "https://helpdesk.example/#/bugs"));
        // Other host: the screen hands it to an outside activity.
        assertTrue(client.shouldOverrideUrlLoading(page, "https://helpdesk.example.org/faq"));
        assertEquals(Uri.parse("https://helpdesk.example.org/faq"),
                shadowOf(support.get()).getNextStartedActivity().getData());
        // From here startActivity fails for intents no activity resolves, which the nowhere: link
        // is.
        shadowOf(support.get().getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(page, "nowhere:ticket/7"));
        // The unresolvable link must not close the screen.
        assertFalse(support.get().isFinishing());
    }

    @Test
    public void backGoesBackInThePageThenEndsTheScreen() {
        WebView page = open(new MyComSupportParams(), false);
        // With history to go back to, back steps the page once and keeps the screen.
        shadowOf(page).setCanGoBack(true);
        support.get().onBackPressed();
        assertEquals(1, shadowOf(page).getGoBackInvocations());
        assertFalse(support.get().isFinishing());
        shadowOf(page).setCanGoBack(false);
        // With no history, back finishes the screen.
        support.get().onBackPressed();
        assertTrue(support.get().isFinishing());
    }

    @Test
    public void helpdeskUploadPostsThePickedFileAndHandsTheAnswerToThePage() throws Exception {
        WebView page = open(new MyComSupportParams(), false);
        ((SupportFragmentV1.MRGSJavaScript) shadowOf(page).getJavascriptInterface("MRGS")).startUpload();
        // Idling runs the posted work that loads the page's add-file script.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:window.addFileBtnOnClick()", shadowOf(page).getLastLoadedUrl());

        Activity uploader = Robolectric.buildActivity(FileUploaderActivity.class,
                shadowOf(support.get()).getNextStartedActivity()).setup().get();
        // The uploader asks for read access first and starts the picker only once it is allowed.
        allow(uploader, Manifest.permission.READ_EXTERNAL_STORAGE);
        ShadowActivity.IntentForResult pick = shadowOf(uploader).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        // The file's Uri is returned as the picked item.
        File file = new File(uploader.getCacheDir(), "log.txt");
        try (FileWriter out = new FileWriter(file)) {
            out.write("crash at level 5");
        }
        shadowOf(uploader).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // The upload runs off the main thread, so this waits until the page has received addFile.
        BankHost.await(() -> shadowOf(page).getLastLoadedUrl().startsWith("javascript:window.addFile("));

        // The two arguments are md5name and error from the server's answer.
        assertEquals("javascript:window.addFile('saved-log.txt', '0')", shadowOf(page).getLastLoadedUrl());
        assertTrue(uploader.isFinishing());
        // server.requests holds the method and path of each request.
        assertEquals("POST /upload", server.requests.get(0));
        String body = bodies.get(0);
        // In a multipart body, a blank line separates a part's headers from its content, and CRLF
        // ends it.
        assertTrue(body, body.contains("\r\n\r\ncrash at level 5\r\n"));
        // Each field is a form-data part named after its key; sign is only checked present since
        // its value changes daily.
        for (String field : new String[]{"user_id\"\r\n\r\nuser42\r\n", "project_id\"\r\n\r\nYOUR_SUPPORT_PROJECT_ID",
                "authentication_type\"\r\n\r\n1\r\n", "v\"\r\n\r\n2\r\n", "sign\"\r\n\r\n"}) {
            assertTrue(field, body.contains("name=\"" + field));
        }
    }

    @Test
    public void helpdeskEndsWithTheErrorOnALoadErrorAndTellsThePageOfAFailedUpload() throws Exception {
        WebView page = open(new MyComSupportParams(), false);
        ((SupportFragmentV1.MRGSJavaScript) shadowOf(page).getJavascriptInterface("MRGS")).startUpload();
        // Set before the file is picked, so the upload gets a 500 reply.
        status = 500;
        // Granted in advance, so the uploader starts the picker without asking and no permission
        // request is answered.
        shadowOf(support.get().getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Activity uploader = Robolectric.buildActivity(FileUploaderActivity.class,
                shadowOf(support.get()).getNextStartedActivity()).setup().get();
        File file = new File(uploader.getCacheDir(), "shot.png");
        // An empty file is enough: only the failed reply matters here.
        assertTrue(file.createNewFile());
        shadowOf(uploader).receiveResult(shadowOf(uploader).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(file)));
        BankHost.await(() -> shadowOf(page).getLastLoadedUrl().startsWith("javascript:window.addFile("));
        // A failed upload gives the page an empty name and error '777'.
        assertEquals("javascript:window.addFile('', '777')", shadowOf(page).getLastLoadedUrl());

        // A load error, code -2, on the main page.
        shadowOf(page).getWebViewClient().onReceivedError(page, -2, "Host lookup", "https://helpdesk.example/");
        shadowOf(Looper.getMainLooper()).idle();
        // The page is blanked and the close broadcast carries "description (code)".
        assertEquals("about:blank", shadowOf(page).getLastLoadedUrl());
        assertEquals("Host lookup (-2)", results.get(0).getStringExtra("ERROR_MESSAGE"));
        assertTrue(support.get().isFinishing());
    }

    @Test
    public void widgetAuthorisesLoadsTheWidgetWithTheBranchCookieAndCloses() throws Exception {
        // Set before opening; the branch is sent as the oprdev cookie.
        MRGSMyComSupport.getMyComSupport().setParam("supportBranch", "dev7");
        WebView page = open(new MyComSupportParams().put("category", "payments"), true);
        // The widget URL is loaded only after the auth reply, which arrives from the server
        // thread.
        BankHost.await(() -> shadowOf(page).getLastLoadedUrl() != null);

        assertEquals("POST /api/auth", server.requests.get(0));
        // The auth body is form-encoded and is parsed by prefixing "?".
        Uri auth = Uri.parse("?" + bodies.get(0));
        assertEquals("YOUR_SUPPORT_PROJECT_ID", auth.getQueryParameter("project_id"));
        assertEquals("user42", auth.getQueryParameter("user_id"));
        assertEquals(openUdid(), auth.getQueryParameter("device_id"));
        // No theme was put in the params, yet "light" is sent.
        assertEquals("light", auth.getQueryParameter("theme"));
        String url = shadowOf(page).getLastLoadedUrl();
        // Built from the auth reply's code, model Android, the OS release and the category.
        assertEquals(server.url() + "api/widget?code=code-user42&model=Android&version=" + Build.VERSION.RELEASE
                + "&category=payments", url);
        assertEquals("oprdev=dev7", CookieManager.getInstance().getCookie(url));

        // Finishing a page at #/close closes the widget, as starting one does for the helpdesk.
        shadowOf(page).getWebViewClient().onPageFinished(page, url + "#/close");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(support.get().isFinishing());
        assertEquals(1, results.size());
        assertFalse(results.get(0).hasExtra("ERROR_MESSAGE"));
    }

    @Test
    public void widgetStopsWithTheErrorWithoutAUserOrWhenTheSupportApiRefuses() throws Exception {
        MRGSUsers.instance().setCurrentUserId(null);
        open(new MyComSupportParams(), true);
        shadowOf(Looper.getMainLooper()).idle();
        // Missing user id: a metric is logged, the screen closes with the message, and no request
        // is made.
        assertTrue(ShadowLog.getLogsForTag(MRGSLog.LOG_TAG).toString().contains("MRGSMetrics addMetric -18 0 0 2"));
        assertEquals("userId cannot be null or empty", results.get(0).getStringExtra("ERROR_MESSAGE"));
        assertTrue(support.get().isFinishing());
        assertTrue(server.requests.isEmpty());

        MRGSUsers.instance().setCurrentUserId("user42");
        status = 500;
        open(new MyComSupportParams(), true);
        // Waits for four close broadcasts over both opens; the one at index 2 must carry the HTTP
        // 500 message.
        BankHost.await(() -> results.size() == 4);
        assertTrue(results.get(2).getStringExtra("ERROR_MESSAGE"), results.get(2).getStringExtra("ERROR_MESSAGE")
                .startsWith("HTTP 500"));
        assertTrue(support.get().isFinishing());
    }

    @Test
    public void widgetDownloadIsEnqueuedAfterThePermissionAndItsStartAndEndReachThePage() throws Exception {
        WebView page = open(new MyComSupportParams(), true);
        BankHost.await(() -> shadowOf(page).getLastLoadedUrl() != null);
        // The trailing 12345 becomes attachment_id in the events sent to the page.
        String file = server.url() + "files/12345";
        // The filename in the content disposition becomes the request's title.
        shadowOf(page).getDownloadListener().onDownloadStart(file, "Agent", "attachment; filename=\"log.txt\"",
                "text/plain", 16);
        // Downloads go through FileDownloaderActivity, which asks for write access before
        // enqueueing.
        Activity downloader = Robolectric.buildActivity(FileDownloaderActivity.class,
                shadowOf(support.get()).getNextStartedActivity()).setup().get();
        allow(downloader, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(Looper.getMainLooper()).idle();

        DownloadManager manager = (DownloadManager) page.getContext().getSystemService(Context.DOWNLOAD_SERVICE);
        // Exactly one request is enqueued once access is allowed.
        assertEquals(1, shadowOf(manager).getRequestCount());
        DownloadManager.Request request = shadowOf(manager).getRequest(0);
        assertEquals(Uri.parse(file), shadowOf(request).getUri());
        assertEquals("log.txt", shadowOf(request).getTitle());
        assertTrue(downloader.isFinishing());
        // Event template: "start" after enqueueing, "success" after the completion broadcast.
        String event = "javascript:dispatchMrgsEvent('file_download', {\"type\": \"%s\", \"attachment_id\": 12345})";
        assertEquals(String.format(event, "start"), shadowOf(page).getLastLoadedUrl());

        // The status set here is what the completion handler finds for the request.
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // The broadcast carries id 0, which must match the enqueued download for the page to get
        // success.
        page.getContext().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(String.format(event, "success"), shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void widgetDownloadGoesOnOnceTheUserAllowsStorageInTheSystemSettings() throws Exception {
        WebView page = open(new MyComSupportParams(), true);
        BankHost.await(() -> shadowOf(page).getLastLoadedUrl() != null);
        // With the rationale marked as already shown, the downloader offers the system settings
        // instead of asking again.
        MRGService.getSharedPreferences("permissions").edit().putBoolean("permissionRationaleShowed", true).apply();
        // An empty content disposition is accepted here.
        shadowOf(page).getDownloadListener().onDownloadStart(server.url() + "files/7", "Agent", "", "text/plain", 1);
        Activity downloader = Robolectric.buildActivity(FileDownloaderActivity.class,
                shadowOf(support.get()).getNextStartedActivity()).setup().get();
        // The dialog's positive button opens the app's details screen in system settings.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(downloader).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // Access is granted while in settings; the cancelled result is then enough for the
        // download to go ahead.
        shadowOf(downloader.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(downloader).receiveResult(settings, Activity.RESULT_CANCELED, null);

        DownloadManager manager = (DownloadManager) page.getContext().getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(manager).getRequestCount());
        assertTrue(downloader.isFinishing());
    }

    @Test
    public void widgetFileChooserHandsThePickedFileToThePage() {
        WebView page = open(new MyComSupportParams(), true);
        List<Uri[]> picked = new ArrayList<>();
        // picked::add serves as the ValueCallback; the chooser params are null.
        shadowOf(page).getWebChromeClient().onShowFileChooser(page, picked::add, null);
        ShadowActivity.IntentForResult chooser = shadowOf(support.get()).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Uri file = Uri.parse("content://media/external/images/media/7");
        // The picked Uri comes back to the callback as a one-element array.
        shadowOf(support.get()).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(file));
        assertArrayEquals(new Uri[]{file}, picked.get(0));
    }
}
