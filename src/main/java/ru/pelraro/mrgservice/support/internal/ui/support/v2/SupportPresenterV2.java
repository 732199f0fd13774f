/*
 * Obtains a login code for the support widget and turns it into a page URL that the attached view
 * loads. auth() either uses a code already present in the extra params or looks up the project,
 * user, theme and locale, waits for the device's OpenUDID, and then starts a repository login with
 * this presenter as the callback. onResponse and onAuth check the returned code and build the
 * category or home URI. Every failure goes through finishWithLog, which closes the view. detach
 * clears the view and cancels the pending request, so later callbacks reach no screen.
 */
package ru.pelraro.mrgservice.support.internal.ui.support.v2;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import ru.pelraro.mrgservice.MRGSDevice;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSMetrics;
import ru.pelraro.mrgservice.MRGSMyComSupport;
import ru.pelraro.mrgservice.MRGSMyComSupport.WidgetTheme;
import ru.pelraro.mrgservice.MRGSUsers;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.support.internal.api.Callback;
import ru.pelraro.mrgservice.support.internal.api.Disposable;
import ru.pelraro.mrgservice.support.internal.api.MyGamesSupportApi;
import ru.pelraro.mrgservice.support.internal.api.Response;
import ru.pelraro.mrgservice.support.internal.data.Auth;
import ru.pelraro.mrgservice.support.internal.ui.support.Repository;
import ru.pelraro.mrgservice.support.internal.utils.ThemeUtils;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;
import ru.pelraro.mrgservice.utils.MyComSupportParams;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class SupportPresenterV2 implements SupportContractV2.Presenter, Callback<Auth> {
    private static final String TAG = SupportPresenterV2.class.getSimpleName();

    /**
     * Null after detach; every use checks it first, so results that arrive late are dropped.
     */
    private @Nullable SupportContractV2.View view;

    private MRGSDevice device;
    private MyComSupportParams extraParams;

    private Repository repository;
    /**
     * Handle of the in-flight repository login; it is set only when the OpenUDID callback fires,
     * and detach disposes it.
     */
    private Disposable disposable;

    private SupportPresenterV2(@NonNull SupportContractV2.View view, @NonNull Repository repository,
                               @NonNull MyComSupportParams extraParams, @NonNull MRGSDevice device) {
        this.view = view;
        this.repository = repository;
        this.extraParams = extraParams;
        this.device = device;
        // The presenter registers itself during construction, so the view has it as soon as
        // newInstance returns.
        this.view.setPresenter(this);
    }

    @NonNull
    public static SupportContractV2.Presenter newInstance(@NonNull SupportContractV2.View view,
                                                          @NonNull Repository repository,
                                                          @NonNull MyComSupportParams extraParams,
                                                          @NonNull MRGSDevice device) {
        return new SupportPresenterV2(view, repository, extraParams, device);
    }

    @Override
    public void auth() {
        MRGSLog.function();

        final MRGSMyComSupport support = MRGSMyComSupport.getMyComSupport();
        if (support == null) {
            finishWithLog("MyGamesSupport is null");
            return;
        }

        // A code passed in the params skips the user lookup, the device id and the network login
        // entirely.
        if (MRGSStringUtils.isNotEmpty(extraParams.getCode())) {
            onAuth(extraParams.getCode());
            return;
        }

        final String projectId = support.getProjectId();
        final String userId = MRGSUsers.instance().getCurrentUserId();
        // No login request can be built without a user id, so a metric is recorded and the view is
        // closed.
        if (MRGSStringUtils.isEmpty(userId)) {
            MRGSMetrics.addMetric(-18, 0, 0, 2);
            finishWithLog("userId cannot be null or empty");
            return;
        }

        final WidgetTheme widgetTheme = getWidgetTheme(support);
        final String locale = extraParams.getLocalizationLanguage();
        // The device id arrives asynchronously, so the repository request and disposable both
        // start only inside this callback.
        MRGSDevice.instance().getOpenUDID(new MRGSDevice.CallbackOpenUDID() {
            @Override
            public void result(String openUdid) {
                disposable = repository.auth(projectId, userId, openUdid, widgetTheme, locale, SupportPresenterV2.this);
            }
        });
    }

    @NonNull
    private WidgetTheme getWidgetTheme(@NonNull MRGSMyComSupport support) {
        final WidgetTheme theme = support.getWidgetTheme();
        // A fixed LIGHT or DARK setting is used as configured; SYSTEM resolves from the app's
        // current night-mode configuration.
        if (theme != WidgetTheme.SYSTEM) {
            return theme;
        }
        return ThemeUtils.getCurrentOsTheme(MRGService.getAppContext());
    }

    @NonNull
    @Override
    public MyComSupportParams getExtraParams() {
        return extraParams;
    }

    @Override
    public void detach() {
        this.view = null;
        if (disposable != null) {
            disposable.dispose();
            disposable = null;
        }
    }

    @Override
    public void onResponse(@NonNull Response<Auth> result) {
        Auth auth = result.getData();
        // Both missing data and an empty code count as failures and close the view instead of
        // opening the widget.
        if (auth == null) {
            finishWithLog("Login is null");
            return;
        }

        if (MRGSStringUtils.isEmpty(auth.code)) {
            finishWithLog("Login code is empty");
            return;
        }

        onAuth(auth.code);
    }

    private void onAuth(@NonNull String code) {
        final String model = device.getSystemName();
        final String version = device.getSystemVersion();

        final Uri uri;
        String category = extraParams.getCategory();
        // A non-empty category opens the widget on that category page; otherwise the home page is
        // used, and both carry the code and the OS name and version.
        if (MRGSStringUtils.isNotEmpty(category)) {
            uri = MyGamesSupportApi.category(code, category, model, version);
        } else {
            uri = MyGamesSupportApi.home(code, model, version);
        }

        final MRGSMyComSupport support = MRGSMyComSupport.getMyComSupport();
        // Without a support instance the branch falls back to an empty string rather than failing
        // the login.
        final String branch = support != null ? support.getSupportBranch() : "";

        if (view != null) {
            view.onLogin(uri.toString(), branch);
        }
    }

    @Override
    public void onFailure(@NonNull Throwable e) {
        final String msg = e.getMessage();
        // Exceptions without a message are reported as "unknown", so finishWithLog never receives
        // null.
        finishWithLog(msg != null ? msg : "unknown");
    }

    private void finishWithLog(@NonNull String error) {
        MRGSLog.error(TAG + " " + error);
        // The error is always logged, but only an attached view is told and closed.
        if (view != null) {
            view.onError(error);
            view.finish();
        }
    }
}
