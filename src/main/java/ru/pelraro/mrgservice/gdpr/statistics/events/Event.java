/*
 * Holds an outgoing event as three maps: query params, post body params and headers, with the
 * action kept among the query params. Subclasses fix the action and Builder fills the maps. toJson
 * and fromJson turn an event into one JSON string and back, so EventStorage can persist it and
 * match it by getAction.
 */
package ru.pelraro.mrgservice.gdpr.statistics.events;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import java.util.Map;

import ru.pelraro.mrgservice.MRGSJson;
import ru.pelraro.mrgservice.MRGSMap;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class Event {

    /**
     * Top-level keys of the JSON made by toJson; fromJson reads the same three keys.
     */
    private static final String J_GET_PARAMS = "get_params";
    private static final String J_POST_PARAMS = "post_params";
    private static final String J_HEADER_PARAMS = "header_params";

    protected static final String GET_PARAM_APP_ID = "appId";
    protected static final String GET_PARAM_APP_NAME = "appName";
    protected static final String GET_PARAM_ACTION = "action";
    protected static final String GET_PARAM_AGREEMENT_VERSION = "agreementVersion";
    protected static final String GET_PARAM_APP_VERSION = "appVersion";
    protected static final String GET_PARAM_COUNTRY = "country";
    protected static final String GET_PARAM_DIALOG = "dialog";
    protected static final String GET_PARAM_HASH = "hash";
    protected static final String GET_PARAM_LANGUAGE = "language";
    protected static final String GET_PARAM_SEND_EMAIL = "sendEmail";
    protected static final String GET_PARAM_TIME = "time";

    protected static final String POST_PARAM_IDFA = "idfa";
    protected static final String POST_PARAM_OPEN_UDID = "openUDID";
    protected static final String POST_PARAM_OPEN_UDID_HUAWEI = "openUDIDHuawei";

    protected static final String HEADER_PARAM_USER_AGENT = "User-Agent";

    /**
     * The getters return these maps directly, so callers such as EventSender read them without
     * copying, and changes made through a getter alter the event.
     */
    private final MRGSMap getParams = new MRGSMap();
    private final MRGSMap postParams = new MRGSMap();
    private final MRGSMap headerParams = new MRGSMap();

    /**
     * Used only by fromJson, which sets no action itself and relies on the stored get params to
     * bring it back.
     */
    private Event() {
    }

    protected Event(@NonNull String action) {
        getParams.addObject(GET_PARAM_ACTION, action);
    }

    @NonNull
    public static Event fromJson(@NonNull String json) {
        // A restored event is a plain Event, not the subclass it was saved from, but its action
        // survives inside the get params.
        Event event = new Event();
        MRGSMap map = MRGSJson.mapWithString(json);
        // JSON that does not parse yields an event with all three maps empty.
        if (map == null) {
            return event;
        }
        // A missing key leaves that map empty, and a present one is copied in whole. For example,
        // {"get_params":{"action":"x"}} restores only the action "x".
        if (map.containsKey(J_GET_PARAMS)) event.getParams.putAll((Map) map.get(J_GET_PARAMS, new MRGSMap()));
        if (map.containsKey(J_POST_PARAMS)) event.postParams.putAll((Map) map.get(J_POST_PARAMS, new MRGSMap()));
        if (map.containsKey(J_HEADER_PARAMS)) event.headerParams.putAll((Map) map.get(J_HEADER_PARAMS, new MRGSMap()));
        return event;
    }

    @NonNull
    public String getAction() {
        // Falls back to an empty string when no action is stored, as after failed parsing.
        return (String) getParams.get(GET_PARAM_ACTION, "");
    }

    @NonNull
    public MRGSMap getGetParams() {
        return getParams;
    }

    @NonNull
    public MRGSMap getPostParams() {
        return postParams;
    }

    @NonNull
    public MRGSMap getHeaderParams() {
        return headerParams;
    }

    @NonNull
    public String toJson() {
        // The three maps nest under their own keys, so fromJson can rebuild each one separately.
        MRGSMap map = new MRGSMap();
        map.addObject(J_GET_PARAMS, getParams);
        map.addObject(J_POST_PARAMS, postParams);
        map.addObject(J_HEADER_PARAMS, headerParams);
        return map.asJsonString();
    }

    @Override
    @NonNull
    public String toString() {
        return "Event{" +
            "getParams=" + getParams +
            ", postParams=" + postParams +
            ", headerParams=" + headerParams +
            '}';
    }

    /**
     * Writes straight into the event it wraps, and build returns that same instance rather than a
     * copy, so later builder calls still change a built event.
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY)
    public static final class Builder {

        @NonNull
        private Event event;

        Builder(@NonNull Event event) {
            this.event = event;
        }

        @NonNull
        public Builder withAppId(@NonNull String appId) {
            event.getParams.addObject(GET_PARAM_APP_ID, appId);
            return this;
        }

        @NonNull
        public Builder withAppName(@NonNull String appName) {
            event.getParams.addObject(GET_PARAM_APP_NAME, appName);
            return this;
        }

        @NonNull
        public Builder withAppVersion(@NonNull String appVersion) {
            event.getParams.addObject(GET_PARAM_APP_VERSION, appVersion);
            return this;
        }

        @NonNull
        public Builder withAgreementVersion(int agreementVersion) {
            event.getParams.addObject(GET_PARAM_AGREEMENT_VERSION, agreementVersion);
            return this;
        }

        /**
         * Despite its name, sets the country get param.
         */
        @NonNull
        public Builder withCounty(@NonNull String county) {
            event.getParams.addObject(GET_PARAM_COUNTRY, county);
            return this;
        }

        /**
         * GDPREventManager passes 1 or 0 here and in withSendEmail.
         */
        @NonNull
        public Builder withDialog(int dialog) {
            event.getParams.addObject(GET_PARAM_DIALOG, dialog);
            return this;
        }

        @NonNull
        public Builder withHash(@NonNull String hash) {
            event.getParams.addObject(GET_PARAM_HASH, hash);
            return this;
        }

        @NonNull
        public Builder withLanguage(@NonNull String language) {
            event.getParams.addObject(GET_PARAM_LANGUAGE, language);
            return this;
        }

        @NonNull
        public Builder withSendEmail(int email) {
            event.getParams.addObject(GET_PARAM_SEND_EMAIL, email);
            return this;
        }

        @NonNull
        public Builder withTime(int time) {
            event.getParams.addObject(GET_PARAM_TIME, time);
            return this;
        }

        /**
         * Post params; EventSender casts their values to String when adding them to the request
         * body.
         */
        @NonNull
        public Builder withIdfa(@NonNull String idfa) {
            event.postParams.addObject(POST_PARAM_IDFA, idfa);
            return this;
        }

        @NonNull
        public Builder withOpenUdid(@NonNull String openUdid) {
            event.postParams.addObject(POST_PARAM_OPEN_UDID, openUdid);
            return this;
        }

        @NonNull
        public Builder withOpenUdidHuawei(@NonNull String openUdid) {
            event.postParams.addObject(POST_PARAM_OPEN_UDID_HUAWEI, openUdid);
            return this;
        }

        /**
         * The only header param; GDPREventManager passes the app bundle name or its fallback.
         */
        @NonNull
        public Builder withUserAgent(@NonNull String userAgent) {
            event.headerParams.addObject(HEADER_PARAM_USER_AGENT, userAgent);
            return this;
        }

        @NonNull
        public Event build() {
            return event;
        }

    }
}
