/*
 * Sends recommendation offer events (view, click, buy) by queuing a request map on
 * MRGSTransferManager. The single instance is created by MRGSRecommendationsModule.init through
 * createInstance; until then getInstance logs an error and returns null.
 */
package ru.pelraro.mrgservice;

import ru.pelraro.mrgservice.utils.MRGSStringUtils;

public class MRGSRecommendations {
    private static final String OFFER_VIEW = "recsys_offer_view";
    private static final String OFFER_CLICK = "recsys_offer_click";
    private static final String OFFER_BUY = "recsys_offer_buy";

    /**
     * Plain static field with no volatile or locking, set only by createInstance.
     */
    private static MRGSRecommendations instance = null;

    /**
     * Get MRGService.Recommendations instance. Instance is available only after MRGSRecommendationsModule is added to MRGService instance along with other modules.
     *
     * @return MRGService.Recommendations instance on success, null otherwise.
     */
    public static MRGSRecommendations getInstance() {
        if (instance == null) {
            MRGSLog.error("MRGSRecSys getInstance called before init!!!");
        }
        return instance;
    }

    /*package*/ static MRGSRecommendations createInstance() {
        // Each call replaces the previous instance.
        instance = new MRGSRecommendations();
        return instance;
    }

    public void offerView(String offerId, MRGSMap params) { sendEvent(OFFER_VIEW, offerId, params); }
    public void offerClick(String offerId, MRGSMap params) { sendEvent(OFFER_CLICK, offerId, params); }
    public void offerBuy(String offerId, MRGSMap params) { sendEvent(OFFER_BUY, offerId, params); }

    /**
     * Builds {GET: {action}, POST: {offerId, params}} and hands it to the sending buffer; null
     * params become an empty map. The empty-action check never trips from the three public
     * methods, which pass fixed names.
     */
    private void sendEvent(String action, String offerId, MRGSMap params) {
        MRGSLog.function();
        if (MRGSStringUtils.isEmpty(action)) {
            return;
        }

        MRGSMap data = new MRGSMap();
        MRGSMap getMap = new MRGSMap();
        MRGSMap postMap = new MRGSMap();

        getMap.addObject("action", action);
        postMap.addObject("offerId", offerId);
        postMap.addObject("params", params != null ? params : new MRGSMap());

        data.put("GET", getMap);
        data.put("POST", postMap);

        MRGSTransferManager.addToSendingBuffer(data);
    }
}
