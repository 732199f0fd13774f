package ru.pelraro.mrgservice.amazon;

/**
 * A Login with Amazon permission, by name ("profile", "postal_code", ...).
 */
public class Scope implements com.amazon.identity.auth.device.api.authorization.Scope {
    private final String name;

    public Scope(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }
}
