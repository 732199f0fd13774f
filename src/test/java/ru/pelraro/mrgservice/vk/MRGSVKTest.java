/*
 * Robolectric tests of the VK module: sign-in through a result screen that the test answers,
 * reading back granted scopes and the user, the avatar, joining and leaving a group, friends, a
 * wall post with an uploaded photo, logout, and the error paths. start makes a small PNG and
 * serves api.vk.com from a loopback StandInServer through a TlsRoute. vk answers each method with
 * fixed JSON and records each call's form in calls for the assertions. Heard is the one callback
 * given to every call, and tests take its outcomes in order with next. Each login sets
 * VK.answerSignIn to the token the sign-in screen yields before calling loginWithScopes.
 */
package ru.pelraro.mrgservice.vk;

import static com.my.mcsocial.ResultScreen.answer;
import static com.my.mcsocial.ResultScreen.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import com.my.evolution2.StandInServer;
import com.my.evolution2.TlsRoute;
import com.my.evolution2.nativelibrary.Evo2Activity;
import com.sun.net.httpserver.HttpExchange;
import com.vk.api.sdk.VK;
import com.vk.api.sdk.auth.VKAccessToken;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGSUser;
import ru.pelraro.mrgservice.authentication.MRGSAuthentication;
import ru.pelraro.mrgservice.authentication.MRGSAuthenticationNetwork;
import ru.pelraro.mrgservice.authentication.MRGSAvatarCallback;
import ru.pelraro.mrgservice.authentication.MRGSCredentials;
import ru.pelraro.mrgservice.authentication.MRGSLoginCallback;

/**
 * ConscryptMode OFF keeps Robolectric from installing Conscrypt, so TLS here uses the JVM's own
 * provider.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class MRGSVKTest {
    private Activity activity;
    private StandInServer server;
    private TlsRoute route;
    private byte[] png;
    /** The VK API calls the stand-in host saw: method, then its form */
    private final Map<String, String> calls = new ConcurrentHashMap<>();
    private final Heard heard = new Heard();

    /** Records what the module's callbacks hear, in order; an error as its code. */
    static final class Heard implements MRGSLoginCallback, MRGSAuthentication.UserCallback, MRGSAvatarCallback,
            MRGSVK.MRGSVKCallback<Object> {
        /**
         * A thread-safe list, since callbacks can arrive on other threads while next is waiting on
         * the test thread.
         */
        final List<Object> seen = new CopyOnWriteArrayList<>();

        @SuppressWarnings("unchecked")
        <T> T next() {
            // Blocks through await until something has arrived, then takes the oldest, so outcomes
            // are consumed in the order they were heard.
            await(() -> !seen.isEmpty());
            return (T) seen.remove(0);
        }

        @SuppressWarnings("unchecked")
        <T> MRGSVK.MRGSVKCallback<T> as() {
            // The double cast through the wildcard type lets this Object-typed callback be passed
            // where an MRGSVKCallback of any T is asked for; it is unchecked, like the cast in
            // next.
            return (MRGSVK.MRGSVKCallback<T>) (MRGSVK.MRGSVKCallback<?>) this;
        }

        public void onSuccess(MRGSCredentials credentials) { seen.add(credentials); }
        public void onSuccess(MRGSUser user) { seen.add(user); }
        public void onSuccess(Bitmap avatar) { seen.add(avatar); }
        public void onSuccess(Object result) { seen.add(result); }
        /**
         * Errors are kept as their integer codes, so tests compare the result of next with numbers
         * such as 51.
         */
        public void onError(MRGSError error) { seen.add(error.getErrorCode()); }
    }

    @Before
    public void start() throws Exception {
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        // A 4×4 PNG whose bytes are both the avatar the host serves and the photo the wall test
        // uploads.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, image);
        png = image.toByteArray();
        server = new StandInServer(this::vk);
        route = new TlsRoute(server, "api.vk.com");
        // null is the same answer that login(null) uses for a sign-in that yields no token.
        VK.answerSignIn(null);
        activity = Robolectric.buildActivity(Evo2Activity.class).setup().get();
    }

    @After
    public void stop() throws IOException {
        route.close();
        server.close();
    }

    /** The VK API host, and the upload and photo addresses it gives, on loopback */
    private void vk(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Reads the whole request body; read returns -1 at its end, which stops the loop.
        for (int n; (n = exchange.getRequestBody().read(buffer)) > 0; ) body.write(buffer, 0, n);
        String form = URLDecoder.decode(body.toString("ISO-8859-1"), "ISO-8859-1");
        // The key is the last path segment, e.g. users.get for /method/users.get, so a later call
        // of the same method overwrites the form kept for it.
        calls.put(path.substring(path.lastIndexOf('/') + 1), form);
        String answer;
        switch (path) {
            case "/avatar.png":
                exchange.sendResponseHeaders(200, png.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(png);
                }
                return;
            case "/upload":
                // The upload counts only if the form holds the PNG's bytes read as an ISO-8859-1
                // string; otherwise the answer is empty.
                answer = form.contains(new String(png, "ISO-8859-1")) ? "{\"server\":\"9\",\"photo\":\"[p]\",\"hash\":\"h\"}" : "{}";
                break;
            case "/method/account.getAppPermissions":
                // Only the token vk-token gets scopes back; any other token, such as revoked in
                // the error test, gets error 5.
                answer = form.contains("access_token=vk-token") ? "{\"response\":8194}"
                        : "{\"error\":{\"error_code\":5,\"error_msg\":\"User authorization failed\"}}";
                break;
            case "/method/users.get":
                answer = "{\"response\":[{\"id\":42,\"screen_name\":\"ivan\",\"first_name\":\"Ivan\",\"last_name\":\"Petrov\","
                        + "\"sex\":2,\"photo_400\":\"" + server.url() + "avatar.png\"}]}";
                break;
            case "/method/groups.join":
            case "/method/groups.leave":
                answer = "{\"response\":1}";
                break;
            case "/method/apps.getFriendsList":
                answer = "{\"response\":{\"count\":2,\"items\":[7,8]}}";
                break;
            case "/method/photos.getWallUploadServer":
                // upload_url points back at /upload on this server. With owner 42 from here and
                // photo id 5 from saveWallPhoto, the post's attachment becomes photo42_5.
                answer = "{\"response\":{\"upload_url\":\"" + server.url() + "upload\",\"album_id\":-14,\"user_id\":42}}";
                break;
            case "/method/photos.saveWallPhoto":
                answer = "{\"response\":[{\"id\":5,\"album_id\":-14,\"owner_id\":42}]}";
                break;
            case "/method/wall.post":
                answer = "{\"response\":{\"post_id\":77}}";
                break;
            default:
                answer = "{\"error\":{\"error_code\":3,\"error_msg\":\"Unknown method passed\"}}";
        }
        StandInServer.respond(exchange, 200, answer);
    }

    private void login(String token) {
        // A null token makes the sign-in yield nothing; otherwise the sign-in yields user 42 with
        // this token.
        VK.answerSignIn(token == null ? null : new VKAccessToken(42, token, "vk-secret", 1000));
        MRGSVK.getInstance().loginWithScopes(Arrays.asList("friends", "wall"), heard);
        // answer finishes the screen the login started with RESULT_OK and returns the Intent it
        // was started with, whose extras carry the client id and the scopes.
        Intent screen = answer(activity, Activity.RESULT_OK, null);
        assertEquals(1234567, screen.getIntExtra("client_id", 0));
        assertEquals(Arrays.asList("friends", "wall"), screen.getStringArrayListExtra("scopes"));
    }

    @Test
    public void signInUserGroupsFriendsWallPostAndLogout() throws Exception {
        login("vk-token");
        MRGSCredentials credentials = heard.next();
        Set<String> scopes = new HashSet<>(Arrays.asList("friends", "wall"));
        assertEquals(MRGSAuthenticationNetwork.MRGSAuthenticationNetworkVKontakte, credentials.getSocialId());
        assertEquals("vk-token", credentials.getAuthInfo().accessToken());
        assertEquals(scopes, new HashSet<>(credentials.getAuthInfo().getGrantedScopes()));
        // The scopes are read back with the signed-in user's id before the user is fetched.
        assertTrue(calls.get("account.getAppPermissions").contains("user_id=42"));
        assertEquals("42", credentials.getUserId());
        assertEquals("Ivan Petrov", credentials.getUser().fullName());
        assertEquals("male", credentials.getUser().gender());
        MRGSVK.getInstance().getUserAvatar(credentials.getUser(), heard);
        assertEquals(4, heard.<Bitmap>next().getWidth());

        // the next start keeps the token and the granted scopes
        activity = Robolectric.buildActivity(Evo2Activity.class).setup().get();
        MRGSVK vk = MRGSVK.getInstance();
        assertEquals(scopes, new HashSet<>(vk.getAuthInfo().getGrantedScopes()));
        vk.joinGroup("1001", heard.as());
        assertEquals(true, heard.next());
        // The form shows that the token restored after the new start is the one sent.
        assertTrue(calls.get("groups.join").contains("access_token=vk-token&group_id=1001"));
        vk.leaveGroup("1001", heard.as());
        assertEquals(true, heard.next());
        vk.getFriendsForInvite(heard.as());
        assertEquals(Arrays.asList(7, 8), heard.next());
        assertTrue(calls.get("apps.getFriendsList").contains("type=invite"));

        File photo = File.createTempFile("photo", ".png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(png);
        }
        // The last argument true reaches wall.post as friends_only=1, and the file URI is uploaded
        // as the photo.
        vk.postOnWall(new MRGSVK.MRGSVKPostOnWall("", "Hello", Collections.singletonList("file://" + photo.getPath()),
                true), heard.as());
        // 77 is the post_id that wall.post answered.
        assertEquals(77, (int) heard.<Integer>next());
        assertTrue(calls.get("photos.saveWallPhoto").contains("server=9&photo=[p]&hash=h"));
        assertTrue(calls.get("wall.post").contains("friends_only=1&message=Hello&attachments=photo42_5"));

        vk.logout();
        assertFalse(vk.isLoggedIn());
        assertNull(vk.getAuthInfo());
    }

    @Test
    public void cancelledOrRefusedSignInAndSignedOutCallsEndInErrors() {
        login(null);
        // 51 comes from the sign-in that yielded no token, and 52 from a call made while nobody is
        // signed in.
        assertEquals(51, (int) heard.<Integer>next());
        MRGSVK vk = MRGSVK.getInstance();
        vk.getFriendsForRequest(heard.as());
        assertEquals(52, (int) heard.<Integer>next());

        // VK refuses the token when the granted scopes are read back
        login("revoked");
        assertEquals(55, (int) heard.<Integer>next());
        assertFalse(vk.isLoggedIn());
        assertTrue(calls.get("account.getAppPermissions").contains("access_token=revoked"));
        assertNull(calls.get("users.get"));
    }
}
