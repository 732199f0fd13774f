package ru.pelraro.mrgservice.mygames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;

import com.my.evolution2.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import ru.pelraro.mrgservice.AuthHost;
import ru.pelraro.mrgservice.AuthInfoStorage;
import ru.pelraro.mrgservice.MRGS;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGSUser;
import ru.pelraro.mrgservice.authentication.MRGSAuthInfo;
import ru.pelraro.mrgservice.authentication.MRGSAuthenticationNetwork;
import ru.pelraro.mrgservice.authentication.MRGSCredentials;

/** MyGames sign-in from the game's start: the dialog's redirect is played, the MRGS server answers on loopback. */
@RunWith(RobolectricTestRunner.class)
public class MRGSMyGamesTest {
    /**
     * Both mygamesauth.php answers embed this user: user_id 77 and nickname neo are read back at
     * login, and the first and last names make the full name "Tom Anderson".
     */
    private static final String USER = "{\"user_id\":77,\"profile_fields\":{\"nickname\":\"neo\",\"first_name\":\"Tom\","
            + "\"last_name\":\"Anderson\",\"gender\":\"m\"}}";
    /**
     * The server handler runs on another thread, so the flag is volatile to make the test thread's
     * write visible there.
     */
    private volatile boolean refused;
    private StandInServer server;

    @Before
    public void start() throws Exception {
        // The MRGS server: pub/mygamesauth.php gives the user for an access token, new tokens for a refresh token
        server = new StandInServer(exchange -> {
            Uri request = Uri.parse(exchange.getRequestURI().toString());
            // Any other path answers ok. mygamesauth.php answers an error while refused is set,
            // new tokens a2/r2 plus the user when the query has refresh_token, and otherwise only
            // the user, which is the lookup by access token.
            String body = !request.getPath().equals("/pub/mygamesauth.php") ? "{\"action\":\"ok\"}"
                    : refused ? "{\"error\":\"invalid refresh token\"}"
                    : request.getQueryParameter("refresh_token") != null
                    ? "{\"access_token\":\"a2\",\"refresh_token\":\"r2\",\"expires_in\":3600,\"user\":" + USER + "}"
                    : "{\"user\":" + USER + "}";
            StandInServer.respond(exchange, 200, body);
        });
        AuthHost.start(server.url());
    }

    @After
    public void stop() {
        server.close();
    }

    /** A session stored at an earlier run whose token has expired. */
    private void expiredSession() {
        // The expiry is ten seconds before MRGS.timeUnix(), so the restart that follows finds a1
        // already expired and must refresh it with r1.
        AuthInfoStorage.createMyGamesStorage("YOUR_MYGAMES_ENCRYPT_STRING").save(new MRGSAuthInfo(
                MRGSAuthenticationNetwork.MRGSAuthenticationNetworkMyGames, "a1", "r1", MRGS.timeUnix() - 10));
        AuthHost.restart(server.url());
    }

    @Test
    public void loginFetchesTheUserAndTheSessionIsKeptAtRestart() throws Exception {
        AuthHost.Outcome login = new AuthHost.Outcome();
        MRGSMyGames.getInstance().login(login);
        Uri dialog = Uri.parse(shadowOf(AuthHost.webView()).getLastLoadedUrl());
        assertEquals("account.my.games", dialog.getHost());
        assertEquals("YOUR_MYGAMES_CLIENT_ID", dialog.getQueryParameter("client_id"));
        // host keeps the slash that server.url() ends with, which is why the paths below are
        // appended without one; the expected redirect_uri only matches with it.
        String host = server.url().substring("http://".length());
        assertEquals("https://" + host + "pub/mygamesauth.php?mrgs_id=YOUR_MRGS_APP_ID&support_scheme=0",
                dialog.getQueryParameter("redirect_uri"));
        // the MRGS server exchanged the code and redirects with the tokens
        AuthHost.redirect("https://" + host + "pub/mygamesloginsuccess.php?access_token=a1&refresh_token=r1&expires_in=3600&state="
                + dialog.getQueryParameter("state"));
        MRGSCredentials credentials = login.get();
        assertEquals("77", credentials.getUserId());
        assertEquals("neo", credentials.getUser().nick());
        assertEquals("r1", credentials.getAuthInfo().tokenSecret());
        // The access token from the redirect is sent to the server to fetch the user, which is
        // where user 77 comes from.
        assertTrue(server.requests.contains("POST /pub/mygamesauth.php?mrgs_id=YOUR_MRGS_APP_ID&access_token=a1"));

        // After the restart, the session must come from storage: the login above is not repeated.
        AuthHost.restart(server.url());
        MRGSMyGames myGames = MRGSMyGames.getInstance();
        assertTrue(myGames.isLoggedIn());
        assertEquals("a1", myGames.getAuthInfo().accessToken());
        AuthHost.Outcome user = new AuthHost.Outcome();
        myGames.getCurrentUser(user);
        assertEquals("Tom Anderson", user.<MRGSUser>get().fullName());

        myGames.logout();
        assertFalse(myGames.isLoggedIn());
        // A further restart shows that logout also cleared the stored session, not only the
        // in-memory one.
        AuthHost.restart(server.url());
        assertFalse(MRGSMyGames.getInstance().isLoggedIn());
    }

    @Test
    public void expiredTokenIsRefreshedAtStart() throws Exception {
        expiredSession();
        // await waits for the refresh that the restart started, until a2 has replaced a1.
        AuthHost.await(() -> MRGSMyGames.getInstance().getAuthInfo() != null
                && "a2".equals(MRGSMyGames.getInstance().getAuthInfo().accessToken()));
        assertTrue(server.requests.contains("POST /pub/mygamesauth.php?mrgs_id=YOUR_MRGS_APP_ID&refresh_token=r1"));
        assertEquals("r2", MRGSMyGames.getInstance().getAuthInfo().tokenSecret());
        // Restarting again shows the refreshed tokens were saved, not only held in memory.
        AuthHost.restart(server.url());
        assertEquals("a2", MRGSMyGames.getInstance().getAuthInfo().accessToken());
    }

    @Test
    public void refusedRefreshLogsOutThroughTheExternalLogoutCallback() throws Exception {
        // Set before expiredSession, so the very first refresh after the restart is already
        // refused.
        refused = true;
        expiredSession();
        AuthHost.await(() -> !MRGSMyGames.getInstance().isLoggedIn());
        AuthHost.Outcome logout = new AuthHost.Outcome();
        // The callback is set only after the logout has happened, so the test expects the module
        // to still report that earlier logout to it.
        MRGSMyGames.getInstance().setOnExternalLogoutCallback(logout);
        assertEquals(MRGSAuthenticationNetwork.MRGSAuthenticationNetworkMyGames, logout.get());
        AuthHost.restart(server.url());
        // The refused session is also removed from storage.
        assertNull(MRGSMyGames.getInstance().getAuthInfo());
    }

    @Test
    public void profileWithoutMaleOrFemaleGenderIsUnknown() {
        MRGSMap fields = new MRGSMap("nickname", "neo");
        assertEquals("unknown", MyGamesUser.from(new MRGSMap("profile_fields", fields)).getGender());
        assertEquals("female", MyGamesUser.from(new MRGSMap("profile_fields", fields.addObject("gender", "f"))).getGender());
    }

    @Test
    public void cancelledDialogGivesError51() throws Exception {
        AuthHost.Outcome login = new AuthHost.Outcome();
        MRGSMyGames.getInstance().login(login);
        AuthHost.webView();
        // Pressing back on the dialog that the login opened must end the login with error 51
        // instead of credentials.
        ShadowDialog.getLatestDialog().onBackPressed();
        assertEquals(51, login.error().getErrorCode());
    }
}
