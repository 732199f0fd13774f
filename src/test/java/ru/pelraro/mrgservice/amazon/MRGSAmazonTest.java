/*
 * Drives Login with Amazon through MRGSAmazon from game start, against a local server that answers
 * every MRGS report with "ok". AuthorizationManager.setAccount decides what the sign-in returns:
 * no account means the user cancelled, and an account means a token plus a profile. AuthHost.start
 * and AuthHost.restart simulate launching the game again, so the tests can check that login and
 * logout persist across launches.
 */
package ru.pelraro.mrgservice.amazon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.amazon.identity.auth.device.api.authorization.AuthorizationManager;
import com.amazon.identity.auth.device.api.authorization.User;
import com.my.evolution2.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import ru.pelraro.mrgservice.AuthHost;
import ru.pelraro.mrgservice.authentication.MRGSAuthenticationNetwork;
import ru.pelraro.mrgservice.authentication.MRGSCredentials;

/** Login with Amazon from the game's start; the sign-in stand-in answers with the account the test sets. */
@RunWith(RobolectricTestRunner.class)
public class MRGSAmazonTest {
    private StandInServer server;

    @Before
    public void start() throws Exception {
        // Every request gets the same "ok" answer, so the test checks which reports were sent, not
        // how they were handled.
        server = new StandInServer(exchange -> StandInServer.respond(exchange, 200, "{\"action\":\"ok\"}"));
        // Resetting to no account makes each test begin signed out, and cancelledLoginGivesError51
        // relies on this.
        AuthorizationManager.setAccount(null, null);
        AuthHost.start(server.url());
    }

    @After
    public void stop() {
        server.close();
    }

    @Test
    public void loginFetchesAndReportsTheUserAndLogoutEndsTheSession() throws Exception {
        // The fourth User value comes back as the user's location, as checked below.
        AuthorizationManager.setAccount("amzn-token", new User("amzn1.account.A", "Ann", "ann@example.com", "10115"));
        AuthHost.Outcome login = new AuthHost.Outcome();
        MRGSAmazon.getInstance().loginWithScopes(Arrays.asList("alexa:all"), login);
        MRGSCredentials credentials = login.get();
        assertEquals(MRGSAuthenticationNetwork.MRGSAuthenticationNetworkAmazon, credentials.getSocialId());
        assertEquals("amzn-token", credentials.getAuthInfo().accessToken());
        assertEquals("amzn1.account.A", credentials.getUserId());
        assertEquals("10115", credentials.getUser().location());
        // The module adds profile and postal_code to the caller's scopes; containsAll leaves room
        // for further scopes.
        assertTrue(AuthorizationManager.getRequestedScopes().containsAll(Arrays.asList("profile", "postal_code", "alexa:all")));
        // The reports to the server arrive asynchronously, so the test waits for both instead of
        // checking them at once.
        AuthHost.await(() -> AuthHost.reported(server, "socialLogin") && AuthHost.reported(server, "socialUserInfo"));

        // After a restart the session must be restored from saved state.
        AuthHost.restart(server.url());
        assertTrue(MRGSAmazon.getInstance().isLoggedIn());

        MRGSAmazon.getInstance().logout();
        assertFalse(MRGSAmazon.getInstance().isLoggedIn());
        // Logout has to persist, so a later launch stays signed out.
        AuthHost.restart(server.url());
        assertFalse(MRGSAmazon.getInstance().isLoggedIn());
        // the user's own logout is no logout from outside
        AuthHost.Outcome external = new AuthHost.Outcome();
        MRGSAmazon.getInstance().setOnExternalLogoutCallback(external);
        // A callback registered after the user logged out must not be called, since nothing logged
        // the user out from outside.
        assertEquals(0, external.calls);
    }

    @Test
    public void cancelledLoginGivesError51() throws Exception {
        AuthHost.Outcome login = new AuthHost.Outcome();
        // With no account set, sign-in ends as cancelled and must not leave a session.
        MRGSAmazon.getInstance().login(login);
        assertEquals(51, login.error().getErrorCode());
        assertFalse(MRGSAmazon.getInstance().isLoggedIn());
    }
}
