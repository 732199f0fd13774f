/*
 * Converts a list of advert history items into an MRGSMap with two lists, "campaigns" and
 * "rollers". Non-roller items keep their id, lower-cased type name and view time. Roller items
 * keep only a roller id and view time. from returns null for an empty list, so callers can leave
 * out the history entirely.
 */
package ru.pelraro.mrgservice.advertising.history;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mrgservice.MRGSMap;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class WatchHistory {

    private static final String J_CAMPAIGNS = "campaigns";
    private static final String J_CAMPAIGN_ID = "campaign_id";
    private static final String J_CAMPAIGN_TYPE = "campaign_type";
    private static final String J_VIEW_TIME = "view_time";
    private static final String J_ROLLERS = "rollers";
    private static final String J_ROLLER_ID = "roller_id";

    /**
     * Kept as the list passed to from; toMRGSMap reads it on each call.
     */
    private List<AdvertHistoryItem> items;

    @Nullable
    public static WatchHistory from(@NonNull List<AdvertHistoryItem> items) {
        // An empty history gives null instead of a map with two empty lists.
        if (items.isEmpty()) {
            return null;
        }
        return new WatchHistory(items);
    }

    private WatchHistory(@NonNull List<AdvertHistoryItem> items) {
        this.items = items;
    }

    @NonNull
    public MRGSMap toMRGSMap() {
        List<MRGSMap> campaigns = new ArrayList<>();
        List<MRGSMap> rollers = new ArrayList<>();

        for (AdvertHistoryItem item : items) {
            MRGSMap map = new MRGSMap();
            // Every type other than ROLLER, for example STATIC or VIDEO, goes to the campaigns
            // list.
            if (item.campaignType != AdvertHistoryItem.CampaignType.ROLLER) {
                map.put(J_CAMPAIGN_ID, item.campaignId);
                // The enum name is lower-cased, so STATIC is sent as "static".
                map.put(J_CAMPAIGN_TYPE, item.campaignType.name().toLowerCase());
                map.put(J_VIEW_TIME, item.viewTimeSeconds);

                campaigns.add(map);
            } else {
                map.put(J_ROLLER_ID, item.campaignId);
                map.put(J_VIEW_TIME, item.viewTimeSeconds);

                rollers.add(map);
            }
        }

        // Both keys are always present, even when one of the lists is empty.
        MRGSMap historyJson = new MRGSMap();
        historyJson.put(J_CAMPAIGNS, campaigns);
        historyJson.put(J_ROLLERS, rollers);

        return historyJson;
    }


}
