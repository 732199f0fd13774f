// Stand-in for the old (1.x) Odnoklassniki Android SDK's ru.ok.android.sdk.OkTokenRequestListener: the outcome of a sign-in or token refresh.
package ru.ok.android.sdk;

public interface OkTokenRequestListener {
    void onSuccess(String token);

    void onError();

    void onCancel();
}
