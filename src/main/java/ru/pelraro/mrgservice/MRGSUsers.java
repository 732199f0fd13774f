package ru.pelraro.mrgservice;

import ru.pelraro.mrgservice.utils.optional.Optional;

/**
 * The game's users known to MRGS: the current user's id (null until a user is set).
 */
public class MRGSUsers {
    private static final MRGSUsers instance = new MRGSUsers();

    private String currentUserId;

    public static MRGSUsers instance() {
        return instance;
    }

    public String getCurrentUserId() {
        return currentUserId;
    }

    /** The game sets its user once it is known; purchases need it. */
    public void setCurrentUserId(String userId) {
        currentUserId = userId;
    }

    public Optional<String> getCurrentUserIdOptional() {
        return Optional.ofNullable(currentUserId);
    }
}
