package ru.pelraro.mrgservice;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.pelraro.mrgservice.internal.identifier.MRGSAdvertisingIdClient;

/**
 * The SDK's entry point: started once with the app's id, secret and options, it holds the app context, the
 * server's host, the modules, the activity in front and whether the app is in the foreground.
 */
public class MRGService {
    private static MRGService instance;
    private static Context appContext;
    private static MRGSHost mrgsHost;
    static String appId;
    static String appSecret;
    private static final Set<String> startedBillings = new HashSet<>();

    /** True while the app is in the foreground. */
    public boolean _isAppActive;
    private Activity currentActivity;
    private Bundle options = new Bundle();
    private Bundle sdkOptions = new Bundle();
    private final List<MRGSModule> modules = new ArrayList<>();
    private final Map<String, List<MRGSTransferManager.MRGSTransferManagerDelegate>> delegates = new HashMap<>();

    public static synchronized MRGService instance() {
        if (instance == null) {
            instance = new MRGService();
        }
        return instance;
    }

    /** Starts (or restarts) the SDK; the option "host" is the MRGS server's URL. Modules are added after. */
    public static synchronized void service(Context context, String appId, String secret, Bundle options,
                                            Bundle sdkOptions) {
        MRGSLog.v("MRGService start, appId " + appId);
        setAppContext(context);
        MRGService.appId = appId;
        MRGService.appSecret = secret;
        MRGService service = instance();
        service.options = options;
        service.sdkOptions = sdkOptions;
        service.modules.clear();
        service.delegates.clear();
        mrgsHost = new MRGSHost(options.getString("host"));
        MRGSAdvertisingIdClient.init(options);
        MRGSDevice.instance().readAdvertisingId(appContext);
        MRGSNotificationCenterImpl.initialize(options);
        MRGSTransferManager.sendBuffer();
        MRGSBilling billing = startBilling(options);
        if (billing != null) {
            service.registerTransferManagerDelegate(MRGSBilling.CHECK_RECEIPT, billing);
        }
        MRGSMyTracker.start(appContext, sdkOptions.getBundle("MyTracker"));
        service.addModule(new MRGSFirebaseModule());
        service.addModule(new MRGSSupportModule());
        service.addModule(new MRGSAuthenticationModule());
        MRGSGDPR.MRGSGDPRFactory.getMRGSGDPR().onServiceStarted(appContext);
    }

    /**
     * The store that the option "billing" names ("google", or "samsung" in the mode of the option "samsungMode":
     * "test" or production), started once in the process.
     */
    private static MRGSBilling startBilling(Bundle options) {
        String name = options.getString("billing", "");
        boolean starts = startedBillings.add(name);
        if (MRGSGoogleBillingV2.NAME.equals(name)) {
            if (starts) {
                MRGSGoogleBillingV2.instance().init(appContext);
            }
            return MRGSGoogleBillingV2.instance();
        } else if (MRGSSamsungIAP.NAME.equals(name)) {
            if (starts) {
                MRGSSamsungIAP.instance().init(appContext, options.getString("samsungMode", "production"));
            }
            return MRGSSamsungIAP.instance();
        }
        return null;
    }

    /** Initialises the module with the app's options and keeps it when that succeeds. */
    public void addModule(MRGSModule module) {
        if (module.init(this, options, sdkOptions)) {
            modules.add(module);
            MRGSLog.v("MRGService module " + module.getName() + " " + module.getVersionString());
        } else {
            MRGSLog.error("MRGService module " + module.getName() + " failed to init");
        }
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static void setAppContext(Context context) {
        appContext = context.getApplicationContext();
    }

    /** The MRGS server's addresses; null until the SDK is started. */
    public static MRGSHost getMRGSHost() {
        return mrgsHost;
    }

    public static SharedPreferences getSharedPreferences(String name) {
        return getSharedPreferences(appContext, name);
    }

    public static SharedPreferences getSharedPreferences(Context context, String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public boolean isAppActive() {
        return _isAppActive;
    }

    /** The activity comes to the front. */
    public void onStart(Activity activity) {
        currentActivity = activity;
        boolean appStarts = !_isAppActive;
        _isAppActive = true;
        for (MRGSModule module : modules) {
            if (appStarts) {
                module.onAppStart(activity);
            }
            module.onStart(activity);
        }
    }

    /** The activity is no longer visible; when it was the one in front, the app goes to the background. */
    public void onStop(Activity activity) {
        boolean appStops = activity == currentActivity;
        if (appStops) {
            currentActivity = null;
            _isAppActive = false;
        }
        for (MRGSModule module : modules) {
            module.onStop(activity);
            if (appStops) {
                module.onAppStop(activity);
            }
        }
    }

    public synchronized void registerTransferManagerDelegate(String action,
                                                             MRGSTransferManager.MRGSTransferManagerDelegate delegate) {
        List<MRGSTransferManager.MRGSTransferManagerDelegate> list = delegates.get(action);
        if (list == null) {
            list = new ArrayList<>();
            delegates.put(action, list);
        }
        list.add(delegate);
    }

    synchronized List<MRGSTransferManager.MRGSTransferManagerDelegate> getDelegates(String action) {
        List<MRGSTransferManager.MRGSTransferManagerDelegate> list = delegates.get(action);
        return list == null ? Collections.<MRGSTransferManager.MRGSTransferManagerDelegate>emptyList()
                : new ArrayList<>(list);
    }
}
