package ru.pelraro.mrgservice.support.internal.ui;

import androidx.annotation.RestrictTo;
import androidx.fragment.app.Fragment;

/**
 * A support screen shown by MRGSMyComSupportActivity.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public abstract class BaseFragment extends Fragment {
    /** Back was pressed; true when the screen handled it, false to let the activity close. */
    public boolean onBackPressed() {
        return false;
    }
}
