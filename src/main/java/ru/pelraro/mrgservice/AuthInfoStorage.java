/*
 * Stores one sign-in token per provider in its own file under the auth path, encrypted with the
 * provider's encryptString. save marshals and encrypts the MRGSAuthInfo into the file, and clear
 * deletes it. load reverses save and yields empty when the file is absent, the key does not match,
 * or the bytes cannot be unmarshalled.
 */
package ru.pelraro.mrgservice;

import androidx.annotation.NonNull;

import java.io.File;

import ru.pelraro.mrgservice.authentication.MRGSAuthInfo;
import ru.pelraro.mrgservice.utils.MRGSParcelableUtil;
import ru.pelraro.mrgservice.utils.optional.Optional;

/**
 * Keeps a sign-in module's token (MRGSAuthInfo) encrypted in a file of the auth path, like UserStorage.
 */
public class AuthInfoStorage {

    /**
     * Its bytes are the key for both encode and decode, so changing it makes files written earlier
     * unreadable.
     */
    @NonNull
    private final String encryptString;
    @NonNull
    private final File file;

    public static AuthInfoStorage createMyGamesStorage(@NonNull String encryptString) {
        return new AuthInfoStorage(encryptString, "mygames.token.dat");
    }

    public static AuthInfoStorage createFacebookStorage(@NonNull String encryptString) {
        return new AuthInfoStorage(encryptString, "facebook.token.dat");
    }

    public static AuthInfoStorage createAmazonStorage(@NonNull String encryptString) {
        return new AuthInfoStorage(encryptString, "amazon.token.dat");
    }

    private AuthInfoStorage(@NonNull String encryptString, @NonNull String fileName) {
        this.encryptString = encryptString;
        this.file = new File(MRGSFileManager.getAuthPath(), fileName);
    }

    public void save(@NonNull MRGSAuthInfo authInfo) {
        MRGSFileManager.writeFile(MRGS.encode(MRGSParcelableUtil.marshall(authInfo), encryptString.getBytes()), file);
    }

    @NonNull
    public Optional<MRGSAuthInfo> load() {
        final byte[] encodedBytes = MRGSFileManager.readFile(file);
        // Passing false keeps decode failures out of the log, and a null read skips decoding
        // entirely.
        final byte[] decodedBytes = encodedBytes == null ? null : MRGS.decode(encodedBytes, encryptString.getBytes(), false);
        if (decodedBytes == null) {
            return Optional.empty();
        }
        try {
            return Optional.ofNullable(MRGSParcelableUtil.unmarshall(decodedBytes, MRGSAuthInfo.CREATOR));
        } catch (Exception e) {
            MRGSLog.error(e);
            return Optional.empty();
        }
    }

    public void clear() {
        file.delete();
    }
}
