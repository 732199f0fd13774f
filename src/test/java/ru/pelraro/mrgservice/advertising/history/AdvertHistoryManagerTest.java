/*
 * Checks that AdvertHistoryManager records shown rollers and campaigns with their view time, keeps
 * them for seven days, and that WatchHistory renders them as a map. The clock is a mutable int
 * read by a lambda, so the test moves time forward by whole days. A second manager built on the
 * same storage shows that the history is persisted and pruned when it is read back.
 */
package ru.pelraro.mrgservice.advertising.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ru.pelraro.mrgservice.MRGSJson;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.advertising.MRGSAdvertisingCampaign;

@RunWith(RobolectricTestRunner.class)
public class AdvertHistoryManagerTest {
    /**
     * Seconds in one day, 86400, since view times are counted in seconds.
     */
    private static final int DAY = (int) TimeUnit.DAYS.toSeconds(1);

    private static List<?> json(String array) {
        // MRGSJson parses an object, so the array is wrapped under key "a" and taken back out,
        // giving the same list types the manager produces.
        return (List<?>) MRGSJson.mapWithString("{\"a\":" + array + "}").get("a");
    }

    @Test
    public void keepsShownAdvertsForSevenDaysAndRendersThem() {
        // A one-element array lets the clock lambda see each later change to the time.
        final int[] now = {1_000_000};
        AdvertHistoryStorage storage = new AdvertHistoryStorage(RuntimeEnvironment.getApplication());
        AdvertHistoryManager manager = new AdvertHistoryManager(storage, () -> now[0]);
        manager.saveRoller("r1");
        manager.saveCampaign(new MRGSAdvertisingCampaign("c1", MRGSAdvertisingCampaign.ContentType.STATIC));
        now[0] += 3 * DAY;
        // c2 is seen at 1,000,000 + 3 × 86,400 = 1,259,200, the view_time expected below.
        manager.saveCampaign(new MRGSAdvertisingCampaign("c2", MRGSAdvertisingCampaign.ContentType.VIDEO));

        MRGSMap history = WatchHistory.from(manager.getShowedAdverts()).toMRGSMap();
        assertEquals(json("[{\"roller_id\":\"r1\",\"view_time\":1000000}]"), history.get("rollers"));
        // The campaigns are compared as sets because their order in the rendered list is not part
        // of the contract.
        assertEquals(new HashSet<>(json("[{\"campaign_id\":\"c1\",\"campaign_type\":\"static\",\"view_time\":1000000},"
                + "{\"campaign_id\":\"c2\",\"campaign_type\":\"video\",\"view_time\":1259200}]")),
                new HashSet<>((List<?>) history.get("campaigns")));

        // Now 1,604,800: r1 and c1 are exactly seven days old and are dropped, while c2 at four
        // days is kept.
        now[0] += 4 * DAY;
        // A new manager on the same storage proves the entries were written out and are filtered
        // on load.
        AdvertHistoryManager restored = new AdvertHistoryManager(storage, () -> now[0]);
        assertEquals(MRGSJson.mapWithString("{\"campaigns\":[{\"campaign_id\":\"c2\",\"campaign_type\":\"video\","
                + "\"view_time\":1259200}],\"rollers\":[]}"), WatchHistory.from(restored.getShowedAdverts()).toMRGSMap());

        // c2 now reaches seven days too, and with nothing left from returns null instead of an
        // empty history.
        now[0] += 3 * DAY;
        assertNull(WatchHistory.from(restored.getShowedAdverts()));
    }
}
