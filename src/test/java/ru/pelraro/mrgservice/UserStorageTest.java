/*
 * Checks that UserStorage keeps a signed-in user on disk only in encoded form and that MRGS.encode
 * and MRGS.decode undo each other. The first test saves a fully filled MRGSUser, scans the raw
 * file for a plain name, reads every field back, checks that a different key cannot load it, and
 * checks that clear deletes the file. The second test round-trips a payload through MRGS directly.
 * setUp must run first, because the file paths come from the app context it installs.
 */
package ru.pelraro.mrgservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;

import ru.pelraro.mrgservice.authentication.MRGSAuthenticationNetwork;

@RunWith(RobolectricTestRunner.class)
public class UserStorageTest {
    @Before
    public void setUp() {
        // The file manager resolves the auth directory through this context, so it has to be set
        // before any storage call.
        MRGService.setAppContext(RuntimeEnvironment.getApplication());
    }

    @Test
    public void savesTheUserEncryptedLoadsItBackAndClears() {
        MRGSUser user = new MRGSUser(MRGSAuthenticationNetwork.MRGSAuthenticationNetworkMyGames);
        user.setId("42");
        user.setName("nick", "Ivan Petrov", "Ivan", "Petrov", "Sergeevich");
        user.setBirthDate("1990-05-01");
        user.setLocation("Moscow");
        user.setGender("male");
        user.setAvatar("https://avatar.example/42.png");
        // The key passed here is the one load needs later; the "other key" check below depends on
        // it.
        UserStorage storage = UserStorage.createMyGamesStorage("secret key");
        storage.save(user);

        // The path and file name are fixed here, so renaming the file in UserStorage breaks this
        // test.
        File file = new File(MRGSFileManager.getAuthPath(), "mygames.user.dat");
        // ISO-8859-1 turns each byte into one char, so contains below searches the raw bytes
        // without charset errors.
        String stored = new String(MRGSFileManager.readFile(file), StandardCharsets.ISO_8859_1);
        // The second form has a zero byte after each letter, so a name written as two-byte chars
        // is caught as well as a one-byte one.
        for (String clear : new String[]{"Petrov", "P\0e\0t\0r\0o\0v"}) {
            assertFalse(stored.contains(clear));
        }
        MRGSUser loaded = storage.load().get();
        assertEquals("42", loaded.userId());
        // Joining the fields with "|" checks all eight in one assert, and the message still shows
        // which one moved.
        assertEquals("nick|Ivan Petrov|Ivan|Petrov|Sergeevich|1990-05-01|Moscow|male",
                loaded.nick() + "|" + loaded.fullName() + "|" + loaded.firstName() + "|" + loaded.lastName() + "|"
                        + loaded.middleName() + "|" + loaded.birthDate() + "|" + loaded.location() + "|" + loaded.gender());
        assertEquals(MRGSAuthenticationNetwork.MRGSAuthenticationNetworkMyGames, loaded.socialId());
        assertEquals("https://avatar.example/42.png", loaded.getAvatarUrl());

        // A storage made with another key must report empty instead of returning wrong data or
        // throwing.
        assertFalse(UserStorage.createMyGamesStorage("other key").load().isPresent());

        storage.clear();
        // clear has to delete the file itself, not only empty it.
        assertFalse(file.exists());
        assertFalse(storage.load().isPresent());
    }

    @Test
    public void encodeIsInvertedByDecodeAlsoWithAnEmptyKey() {
        byte[] data = "payload".getBytes(StandardCharsets.UTF_8);
        // An empty key is used on purpose, to show the round trip still works without key bytes.
        byte[] encoded = MRGS.encode(data, new byte[0]);
        assertArrayEquals(data, MRGS.decode(encoded, new byte[0]));
        // Three zero bytes are not accepted as encoded data, and decode reports this by returning
        // null rather than throwing.
        assertNull(MRGS.decode(new byte[3], new byte[0]));
        // Encoding adds bytes, so encoded output is always longer than its input.
        assertTrue(encoded.length > data.length);
    }
}
