/*
 * Defines the two roles of the second support screen. The presenter authenticates, supplies the
 * extra params and is detached when the view goes away. The view receives the login URL and
 * branch, errors, and a request to close.
 */
package ru.pelraro.mrgservice.support.internal.ui.support.v2;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import ru.pelraro.mrgservice.support.internal.ui.BasePresenter;
import ru.pelraro.mrgservice.support.internal.ui.BaseView;
import ru.pelraro.mrgservice.utils.MyComSupportParams;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public interface SupportContractV2 {

    interface Presenter extends BasePresenter {

        void auth();

        void detach();

        @NonNull
        MyComSupportParams getExtraParams();
    }

    interface View extends BaseView<Presenter> {

        void onLogin(@NonNull String url, @NonNull String supportBranch);

        void onError(@NonNull String error);

        void finish();
    }
}
