/*
 * Checks that the AppsFlyer customer user id is persisted: it starts unset, and a value set
 * through one AppsFlyerStorage instance can be read through a new one.
 */
package ru.pelraro.mrgservice.analytics.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppsFlyerStorageTest {
    @Test
    public void customerUserIdSurvivesANewInstance() {
        // Reading before any set must give null, not an empty string.
        assertNull(new AppsFlyerStorage(RuntimeEnvironment.getApplication()).getCustomerUserId());
        new AppsFlyerStorage(RuntimeEnvironment.getApplication()).setCustomerUserId("user-1");
        assertEquals("user-1", new AppsFlyerStorage(RuntimeEnvironment.getApplication()).getCustomerUserId());
    }
}
