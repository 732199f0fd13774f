/*
 * Keeps a seven-day record of which advert campaigns and rollers were shown, backed by a
 * persistent storage. The single instance is created lazily on first access. Its constructor loads
 * the saved items into two maps keyed by id, one for rollers and one for all other types, and then
 * drops expired entries. Each save replaces the entry for that id with the current time and writes
 * the whole pruned history back to storage. The public methods are synchronized on the instance,
 * so the maps are only changed under that lock.
 */
package ru.pelraro.mrgservice.advertising.history;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.advertising.MRGSAdvertisingCampaign;
import ru.pelraro.mrgservice.utils.optional.Supplier;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class AdvertHistoryManager {

    /**
     * Volatile, so the unlocked first read in getInstance sees a fully constructed manager.
     */
    private static volatile AdvertHistoryManager instance;

    /**
     * 7 days is 604800 seconds; an item is expired once its view time plus this is less than or
     * equal to now.
     */
    static final long ADVERT_HISTORY_STORE_TIME = TimeUnit.DAYS.toSeconds(7);

    /**
     * Keyed by id, so each id has at most one entry, and a later view replaces the earlier one.
     */
    private Map<String, AdvertHistoryItem> showedRollers = new HashMap<>();
    private Map<String, AdvertHistoryItem> showedCampaigns = new HashMap<>();

    @NonNull
    private HistoryStorage<List<AdvertHistoryItem>> storage;

    @NonNull
    private Supplier<Integer> currentTimeProvider;

    AdvertHistoryManager(@NonNull HistoryStorage<List<AdvertHistoryItem>> storage,
                         @NonNull Supplier<Integer> currentTimeProvider) {
        this.storage = storage;
        this.currentTimeProvider = currentTimeProvider;
        // Restore must run before pruning, so that items loaded from storage are filtered by age.
        restore();
        removeOutdatedHistoryItems();
    }

    private static AdvertHistoryManager create() {
        HistoryStorage<List<AdvertHistoryItem>> storage = new AdvertHistoryStorage(MRGService.getAppContext());
        Supplier<Integer> timeProvider = new CurrentTimeProvider();
        return new AdvertHistoryManager(storage, timeProvider);
    }

    public static AdvertHistoryManager getInstance() {
        AdvertHistoryManager result = instance;
        if (result == null) {
            // The second check under the lock stops two threads that both saw null from each
            // creating a manager.
            synchronized (AdvertHistoryManager.class) {
                result = instance;
                if (result == null) {
                    instance = result = create();
                }
            }
        }
        return result;
    }

    private void restore() {
        for (AdvertHistoryItem item : storage.read()) {
            // Any type other than ROLLER goes into the campaigns map; if storage holds duplicate
            // ids, the item read last wins.
            if (item.campaignType != AdvertHistoryItem.CampaignType.ROLLER) {
                showedCampaigns.put(item.campaignId, item);
            } else {
                showedRollers.put(item.campaignId, item);
            }
        }
    }

    private void removeOutdatedHistoryItems() {
        long now = currentTimeProvider.get();
        // Iterates over a copy of the values so that removing from the map does not break the
        // loop.
        for (AdvertHistoryItem item : new ArrayList<>(showedRollers.values())) {
            // Example: an item viewed at 1000 expires at 605800, so it is removed when now is
            // 605800 or later.
            if (item.viewTimeSeconds + ADVERT_HISTORY_STORE_TIME <= now) {
                showedRollers.remove(item.campaignId);
            }
        }

        for (AdvertHistoryItem item : new ArrayList<>(showedCampaigns.values())) {
            if (item.viewTimeSeconds + ADVERT_HISTORY_STORE_TIME <= now) {
                showedCampaigns.remove(item.campaignId);
            }
        }
    }

    @NonNull
    public synchronized List<AdvertHistoryItem> getShowedAdverts() {
        removeOutdatedHistoryItems();
        // Campaigns come first, then rollers; the order within each group follows HashMap
        // iteration, not view time.
        List<AdvertHistoryItem> showed = new ArrayList<>(showedCampaigns.values());
        showed.addAll(showedRollers.values());

        return showed;
    }

    public synchronized void saveRoller(@NonNull String rollerId) {
        AdvertHistoryItem item = AdvertHistoryItem.create(rollerId, AdvertHistoryItem.CampaignType.ROLLER, currentTimeProvider.get());
        showedRollers.remove(rollerId);
        showedRollers.put(rollerId, item);
        // Writing through getShowedAdverts prunes first, so every save also drops expired items
        // from storage.
        storage.write(getShowedAdverts());
    }

    public synchronized void saveCampaign(@NonNull MRGSAdvertisingCampaign campaign) {
        AdvertHistoryItem.CampaignType type;
        // STATIC maps to STATIC, and every other content type is recorded as VIDEO.
        if (campaign.getType() == MRGSAdvertisingCampaign.ContentType.STATIC) {
            type = AdvertHistoryItem.CampaignType.STATIC;
        } else {
            type = AdvertHistoryItem.CampaignType.VIDEO;
        }
        saveCampaign(campaign.getId(), type);
    }

    private void saveCampaign(@NonNull String campaignId, @NonNull AdvertHistoryItem.CampaignType campaignType) {
        AdvertHistoryItem item = AdvertHistoryItem.create(campaignId, campaignType, currentTimeProvider.get());
        showedCampaigns.remove(campaignId);
        showedCampaigns.put(campaignId, item);
        storage.write(getShowedAdverts());
    }
}
