package ru.pelraro.mrgservice.advertising;

/**
 * An advertising campaign shown to the user: its id and whether it is a static picture or a video.
 */
public class MRGSAdvertisingCampaign {
    public enum ContentType { STATIC, VIDEO }

    private final String id;
    private final ContentType type;

    public MRGSAdvertisingCampaign(String id, ContentType type) {
        this.id = id;
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public ContentType getType() {
        return type;
    }
}
