/*
 * Builds GDPR agreement events, sends them through EventSender and keeps failed ones in
 * EventStorage for a later retry. Each send ends in a callback that removes the event's action
 * from storage on success or stores the event on failure. resendUnsentEvents replays whatever
 * storage holds through that same path. Open events are built at once, while accept events are
 * built only after the open UDID lookup answers.
 */
package ru.pelraro.mrgservice.gdpr.statistics;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import java.util.Locale;

import ru.pelraro.mrgservice.MRGS;
import ru.pelraro.mrgservice.MRGSApplication;
import ru.pelraro.mrgservice.MRGSIDCache;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.gdpr.OpenUDID;
import ru.pelraro.mrgservice.gdpr.OpenUDIDHelper;
import ru.pelraro.mrgservice.gdpr.VersionHandler;
import ru.pelraro.mrgservice.gdpr.statistics.events.AcceptedAgreementEvent;
import ru.pelraro.mrgservice.gdpr.statistics.events.Event;
import ru.pelraro.mrgservice.gdpr.statistics.events.OpenAgreementEvent;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;
import ru.pelraro.mrgservice.utils.optional.Consumer;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class GDPREventManager implements EventManager {

    private static final String TAG = "MRGSGDPR.EventManager";
    private static final String UNKNOWN_APPLICATION = "Unknown MRGS Application";

    private final EventSender eventSender;
    private final EventStorage storage;
    private final VersionHandler versionHandler;

    /**
     * Builds a default sender and storage over the application context taken from MRGService.
     */
    public GDPREventManager(@NonNull VersionHandler versionHandler) {
        this(new EventSender(), new EventStorage(MRGService.getAppContext()), versionHandler);
    }

    /**
     * Takes all collaborators directly, so a sender and storage can be supplied from inside the
     * package.
     */
    GDPREventManager(@NonNull EventSender eventSender, @NonNull EventStorage storage, @NonNull VersionHandler versionHandler) {
        this.eventSender = eventSender;
        this.storage = storage;
        this.versionHandler = versionHandler;
    }

    @Override
    public void sendOpenAgreementEvent(@NonNull String appId) {
        // The hash is the cached GDPR hash when present, otherwise a newly generated unique id.
        Event event = OpenAgreementEvent.builder()
            .withAppId(appId)
            .withAgreementVersion(versionHandler.getAgreementVersion())
            .withHash(MRGSIDCache.getGDPRHash().orElse(MRGS.generateUniqueId()))
            .build();

        Log.v(TAG, "sendOpenAgreement: " + event);
        sendEvent(event);
    }

    @Override
    public void sendAcceptAgreementEvent(
        @NonNull final String appId,
        final boolean fromDialog,
        @NonNull final String location,
        final boolean marketingConsent
    ) {
        // The event is built and sent inside the lookup callback, so nothing is sent until the
        // lookup answers.
        OpenUDIDHelper.getOpenUDID(new OpenUDIDHelper.CallbackOpenUDID() {
            @Override
            public void result(@NonNull OpenUDID openUDID) {
                // The idfa post param prefers the Google id and falls back to the Huawei id. For
                // example, Google "" and Huawei "h1" give "h1", and both empty give "".
                String openUdid = MRGSStringUtils.isNotEmpty(openUDID.googleOpenUDID) ? openUDID.googleOpenUDID : "";
                if (MRGSStringUtils.isEmpty(openUdid) && MRGSStringUtils.isNotEmpty(openUDID.huaweiOpenUDID)) {
                    openUdid = openUDID.huaweiOpenUDID;
                }
                String applicationBundleName = MRGSApplication.instance().getApplicationBundleName();
                // An empty bundle name becomes UNKNOWN_APPLICATION, which is then used both as the
                // app name and as the User-Agent header.
                if (MRGSStringUtils.isEmpty(applicationBundleName)) {
                    applicationBundleName = UNKNOWN_APPLICATION;
                }
                // Booleans are sent as 1 or 0. The caller's location goes into the country param,
                // and both raw ids are posted besides the chosen idfa.
                Event event = AcceptedAgreementEvent.builder()
                    .withAppId(appId)
                    .withAppName(applicationBundleName)
                    .withAppVersion(MRGSApplication.instance().getApplicationVersion())
                    .withAgreementVersion(versionHandler.getAgreementVersion())
                    .withCounty(location)
                    .withDialog(fromDialog ? 1 : 0)
                    .withHash(MRGSIDCache.getGDPRHash().orElse(MRGS.generateUniqueId()))
                    .withLanguage(Locale.getDefault().getLanguage())
                    .withSendEmail(marketingConsent ? 1 : 0)
                    .withTime(MRGS.timeUnix())
                    .withIdfa(openUdid)
                    .withOpenUdid(openUDID.googleOpenUDID)
                    .withOpenUdidHuawei(openUDID.huaweiOpenUDID)
                    .withUserAgent(applicationBundleName)
                    .build();

                Log.v(TAG, "sendUserAcceptedAgreement: " + event);
                sendEvent(event);
            }
        });
    }

    @Override
    public void resendUnsentEvents() {
        // Each stored event is sent again. One that fails is written back, replacing the stored
        // copy with the same action.
        for (Event event : storage.read()) {
            sendEvent(event);
        }
    }

    private void sendEvent(@NonNull final Event event) {
        eventSender.sendEvent(event, new Consumer<Boolean>() {
            @Override
            public void accept(Boolean isSent) {
                // Success removes all stored events that share this action, and failure stores
                // this one in their place; this runs on the UI thread.
                if (isSent) {
                    storage.remove(event);
                } else {
                    storage.write(event);
                }
            }
        });
    }
}
