/*
 * Builds Evo2Activity and checks that MRGService starts from the settings shipped with the app and
 * tracks the activity through its lifecycle.
 */
package com.my.evolution2.nativelibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import ru.pelraro.mrgservice.MRGSApplication;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGService;

@RunWith(RobolectricTestRunner.class)
public class Evo2ActivityTest {
    @Test
    public void startsMRGServiceFromTheShippedSettingsAndFollowsTheActivity() {
        ActivityController<Evo2Activity> controller = Robolectric.buildActivity(Evo2Activity.class).setup();
        MRGService service = MRGService.instance();

        // Setup alone must have started the service: the app context, app id and host are the
        // shipped ones, and the log names a loaded module.
        assertSame(RuntimeEnvironment.getApplication(), MRGService.getAppContext());
        assertEquals("YOUR_MRGS_APP_ID", MRGSApplication.instance().getAppId());
        assertEquals("mrgs.example/", MRGService.getMRGSHost().getHost());
        assertTrue(ShadowLog.getLogsForTag(MRGSLog.LOG_TAG).toString()
                .contains("MRGService module MRGSRecommendationsModule 4.5.3:11314"));
        assertSame(controller.get(), service.getCurrentActivity());
        // Both the method and the field must report the app as active.
        assertTrue(service.isAppActive() && service._isAppActive);

        // Pausing and stopping clears the current activity and marks the app inactive; start
        // alone, without resume, restores both.
        controller.pause().stop();
        assertFalse(service.isAppActive());
        assertNull(service.getCurrentActivity());

        controller.start();
        assertSame(controller.get(), service.getCurrentActivity());
        assertTrue(service.isAppActive());
    }
}
