// Stand-in for Login with Amazon's com.amazon.identity.auth.device.api.Listener: the outcome of a sign-in call.
package com.amazon.identity.auth.device.api;

public interface Listener<S, F> {
    void onSuccess(S result);

    void onError(F error);
}
