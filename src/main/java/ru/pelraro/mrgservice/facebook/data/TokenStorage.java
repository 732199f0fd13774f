/*
 * Saves and loads the Token's MRGSAuthInfo through AuthInfoStorage's Facebook storage, built with
 * the given encrypt string. Load wraps a stored auth info back into a Token and gives empty when
 * none is stored.
 */
package ru.pelraro.mrgservice.facebook.data;

import ru.pelraro.mrgservice.AuthInfoStorage;
import ru.pelraro.mrgservice.authentication.MRGSAuthInfo;
import ru.pelraro.mrgservice.utils.optional.Optional;

/**
 * Keeps the Facebook token encrypted in the auth path.
 */
public class TokenStorage {
    private final AuthInfoStorage storage;

    public TokenStorage(String encryptString) {
        storage = AuthInfoStorage.createFacebookStorage(encryptString);
    }

    public void save(Token token) {
        storage.save(token.getAuthInfo());
    }

    public Optional<Token> load() {
        Optional<MRGSAuthInfo> authInfo = storage.load();
        return authInfo.isPresent() ? Optional.of(new Token(authInfo.get())) : Optional.<Token>empty();
    }

    public void clear() {
        storage.clear();
    }
}
