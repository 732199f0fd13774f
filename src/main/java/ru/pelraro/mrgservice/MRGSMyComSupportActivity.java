package ru.pelraro.mrgservice;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import ru.pelraro.mrgservice.support.internal.ui.BaseFragment;
import ru.pelraro.mrgservice.support.internal.ui.support.SupportRepository;
import ru.pelraro.mrgservice.support.internal.ui.support.v1.SupportFragmentV1;
import ru.pelraro.mrgservice.support.internal.ui.support.v2.SupportFragmentV2;
import ru.pelraro.mrgservice.support.internal.ui.support.v2.SupportPresenterV2;
import ru.pelraro.mrgservice.utils.MyComSupportParams;

/**
 * Shows the support screens as the game asks: the helpdesk (v1) or, with EXTRA_WIDGET true, the support widget
 * (v2), for the game's MyComSupportParams in EXTRA_PARAMS, and hands Back to the screen. The screens tell of
 * their end with the local broadcast "MRGSMyComSupportActivityCallback".
 */
public class MRGSMyComSupportActivity extends FragmentActivity {
    public static final String EXTRA_PARAMS = "params";
    public static final String EXTRA_WIDGET = "widget";

    private BaseFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyComSupportParams params = getIntent().getParcelableExtra(EXTRA_PARAMS);
        if (params == null) {
            params = new MyComSupportParams();
        }
        if (getIntent().getBooleanExtra(EXTRA_WIDGET, false)) {
            SupportFragmentV2 widget = SupportFragmentV2.newInstance();
            SupportPresenterV2.newInstance(widget, new SupportRepository(), params, MRGSDevice.instance());
            fragment = widget;
        } else {
            fragment = SupportFragmentV1.newInstance(params);
        }
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
    }

    @Override
    public void onBackPressed() {
        if (!fragment.onBackPressed()) {
            super.onBackPressed();
        }
    }
}
