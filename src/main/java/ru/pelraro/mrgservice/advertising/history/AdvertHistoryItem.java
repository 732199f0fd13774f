package ru.pelraro.mrgservice.advertising.history;

/**
 * A shown roller or campaign and when it was shown (seconds since the epoch).
 */
public class AdvertHistoryItem {
    public enum CampaignType { ROLLER, STATIC, VIDEO }

    final String campaignId;
    final CampaignType campaignType;
    final int viewTimeSeconds;

    private AdvertHistoryItem(String campaignId, CampaignType campaignType, int viewTimeSeconds) {
        this.campaignId = campaignId;
        this.campaignType = campaignType;
        this.viewTimeSeconds = viewTimeSeconds;
    }

    static AdvertHistoryItem create(String campaignId, CampaignType campaignType, int viewTimeSeconds) {
        return new AdvertHistoryItem(campaignId, campaignType, viewTimeSeconds);
    }
}
