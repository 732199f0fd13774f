// Stand-in for the Facebook Android SDK (com.facebook.share.model): a game request or gift to send.
package com.facebook.share.model;

import java.util.ArrayList;
import java.util.List;

public final class GameRequestContent extends ShareModel {
    /**
     * Only SEND here; the SDK's enum also has ASKFOR and TURN.
     */
    public enum ActionType { SEND }

    /**
     * Only APP_NON_USERS here; the SDK also offers APP_USERS.
     */
    public enum Filters { APP_NON_USERS }

    public static class Builder {
        private final GameRequestContent mContent = new GameRequestContent();

        public Builder setMessage(String message) { return put("message", message); }

        public Builder setTitle(String title) { return put("title", title); }

        public Builder setData(String data) { return put("data", data); }

        public Builder setObjectId(String objectId) { return put("object_id", objectId); }

        public Builder setActionType(ActionType actionType) { return put("action_type", actionType.name().toLowerCase()); }

        public Builder setFilters(Filters filters) { return put("filters", filters.name().toLowerCase()); }

        public Builder setRecipients(List<String> recipients) {
            if (recipients != null) mContent.mParameters.putStringArrayList("to", new ArrayList<String>(recipients));
            return this;
        }

        public GameRequestContent build() { return mContent; }

        private Builder put(String key, String value) {
            mContent.mParameters.putString(key, value);
            return this;
        }
    }
}
