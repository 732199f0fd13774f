/*
 * Persists one user profile in a file under the auth directory. save marshals an MRGSUser through
 * its Parcel form, encodes the bytes with the key string and writes the file, and load reverses
 * those steps. The MyGames factory is the only way to build an instance and fixes the file name.
 */
package ru.pelraro.mrgservice;

import androidx.annotation.NonNull;

import java.io.File;

import ru.pelraro.mrgservice.utils.MRGSParcelableUtil;
import ru.pelraro.mrgservice.utils.optional.Optional;

/**
 * Сохраняет информацию о активном пользователе
 */
public class UserStorage {

    private static final String MYGAMES = "mygames.user.dat";

    @NonNull
    private final String encryptString;
    @NonNull
    private final String fileName;

    /**
     * Хранилище пользователя для авторизации через MyGames
     */
    public static UserStorage createMyGamesStorage(@NonNull String encryptString) {
        return new UserStorage(encryptString, MYGAMES);
    }

    private UserStorage(@NonNull String encryptString, @NonNull String fileName) {
        this.encryptString = encryptString;
        this.fileName = fileName;
    }

    public void save(@NonNull MRGSUser user) {
        final byte[] userBytes = MRGSParcelableUtil.marshall(user);
        // Uses the key string's bytes in the platform default charset, so save and load need the
        // same key for decoding to succeed.
        final byte[] encodedUser = MRGS.encode(userBytes, encryptString.getBytes());
        MRGSFileManager.writeFile(encodedUser, getUserFile());
    }

    /**
     * Every failure ends in an empty result: a missing file, bytes that fail to decode (logged),
     * or an exception while rebuilding from the Parcel bytes, such as an unknown network name.
     */
    @NonNull
    public Optional<MRGSUser> load() {
        final byte[] encodedBytes = MRGSFileManager.readFile(getUserFile());
        if (encodedBytes == null) {
            return Optional.empty();
        }

        final byte[] decodedBytes = MRGS.decode(encodedBytes, encryptString.getBytes(), false);
        if (decodedBytes == null) {
            MRGSLog.error("UserStorage can not decode user");
            return Optional.empty();
        }

        try {
            return Optional.ofNullable(MRGSParcelableUtil.unmarshall(decodedBytes, MRGSUser.CREATOR));
        } catch (Exception e) {
            MRGSLog.error(e);
            return Optional.empty();
        }
    }

    public void clear() {
        // The result of delete is ignored, so a missing or undeletable file goes unreported.
        getUserFile().delete();
    }

    @NonNull
    private File getUserFile() {
        final File authPath = new File(MRGSFileManager.getAuthPath());
        return new File(authPath, fileName);
    }
}
