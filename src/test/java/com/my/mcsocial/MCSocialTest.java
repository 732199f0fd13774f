/*
 * Checks start-up through the launcher activity and config reading. The first test clears one
 * network's id and turns debug on, so the settings read during start must set the id again, turn
 * debug off, give each listed network an instance and track the activity until it is destroyed.
 * The second removes one reader from MCSConfig's map and reloads the file, expecting MCSMailRu
 * still enabled.
 */
package com.my.mcsocial;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.my.evolution2.nativelibrary.Evo2Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MCSocialTest {
    @Test
    public void initReadsTheShippedSettingsAndTracksTheActivity() {
        // Cleared so only settings read during start can set it.
        ReflectionHelpers.setStaticField(MCSFacebook.class, "APP_ID", null);
        // Turned on so the test can see start turn it off.
        MCSConfig.instance().setDebug(true);
        ActivityController<Evo2Activity> controller = SocialHost.start(MCSFacebook.class);
        Activity activity = controller.get();

        assertTrue(MCSocial.isInitialized());
        assertFalse(MCSConfig.instance().debug());
        assertNotNull(MCSFacebook.instance());
        assertNotNull(MCSTwitter.instance());
        assertNotNull(MCSOdnoklassniki.instance());
        assertNotNull(MCSMailRu.instance());
        assertNotNull(MCSVKontakte.instance());
        assertNotNull(MCSMyCom.instance());
        assertNotNull(MCSMailRuOauth.instance());
        assertNotNull(MCSGoogleGames.instance());
        assertNotNull(MCSGooglePlus.instance());
        assertSame(activity, MCSLifecycle.currentActivity());

        // A network without its id stays off
        MCSFacebook.setParams("", new String[0]);
        // With the instance cleared and an empty id, instance() must return null.
        ReflectionHelpers.setStaticField(MCSFacebook.class, "mInstance", null);
        assertNull(MCSFacebook.instance());

        controller.destroy();
        // Once destroyed, the activity stops being current and stops being the activity context.
        assertNotSame(activity, MCSLifecycle.currentActivity());
        assertNotSame(activity, MCSocial.getActivityContext());
    }

    @Test
    public void readsTheNetworksListedAfterAnElementThatNoNetworkReads() {
        SocialHost.start(MCSMailRu.class);
        Map<String, ?> readers = ReflectionHelpers.getField(MCSConfig.instance(), "mExternalSDKs");
        // Now an element of the file has no reader, and networks listed after it must still load.
        readers.remove("Odnoklassniki");
        ReflectionHelpers.setStaticField(MCSMailRu.class, "APP_ID", null);
        MCSConfig.instance().loadFromFile(MCSocial.getAppContext());
        assertTrue(MCSMailRu.isEnabled());
    }
}
