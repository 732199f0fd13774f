/*
 * Forwards confirmed purchases to an analytics wrapper once the server has checked a receipt. init
 * creates the analytics instance and registers this module as the transfer delegate for
 * receipt-check uploads, so init must run before uploadFinished can use mrgsFirebaseAnalytics. A
 * finished upload's response is parsed, checked for an action and for no error, and matched with
 * the purchase strings saved in the original request. Those strings, the reported amount and a
 * first-payment flag then go to trackPurchase. The lifecycle hooks and uploadFailed do nothing.
 */
package ru.pelraro.mrgservice;

import android.app.Activity;
import android.os.Bundle;

import java.util.AbstractMap;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import ru.pelraro.mrgservice.utils.MRGSStringUtils;

class MRGSFirebaseModule implements MRGSModule, MRGSTransferManager.MRGSTransferManagerDelegate {
    private MRGSFirebaseAnalytics mrgsFirebaseAnalytics;

    @Override
    public boolean init(MRGService service, Bundle extra, Bundle config) {
        mrgsFirebaseAnalytics = MRGSFirebaseAnalytics.createInstance();
        mrgsFirebaseAnalytics.init(MRGService.getAppContext());

        // Only results of receipt-check uploads are routed to uploadFinished and uploadFailed
        // here.
        service.registerTransferManagerDelegate(MRGSBilling.CHECK_RECEIPT, this);
        return true;
    }

    @Override
    public String getName() {
        return "MRGSFirebaseModule";
    }

    @Override
    public String getVersion() {
        return MRGSFirebaseVersion.FRAMEWORK_VERSION;
    }

    @Override
    public String getBuild() {
        return MRGSFirebaseVersion.FRAMEWORK_BUILD;
    }

    @Override
    public String getVersionString() {
        return getVersion() + ":" + getBuild();
    }

    @Override
    public void onAppStart(Activity activity) {
    }

    @Override
    public void onAppStop(Activity activity) {
    }

    @Override
    public void onStart(Activity activity) {
    }

    @Override
    public void onStop(Activity activity) {
    }

    @Override
    public void uploadFinished(String result, MRGSMap sendInfo) {
        if (sendInfo == null) {
            return;
        }

        MRGSMap resultMap = MRGSJson.mapWithString(result);
        // An unparseable response or one without an action is not a confirmed purchase, so nothing
        // is tracked.
        if (resultMap == null || null == resultMap.valueForKey("action")) {
            return;
        }

        // Any error text from the server stops tracking, even if an action is present.
        if (resultMap.valueForKey("errorText") != null) {
            return;
        }

        MRGSLog.v("MRGSFirebase trackPurchase " + resultMap);

        // The purchase strings come from the request that was sent, not from the server response.
        MRGSMap sendingParams = (MRGSMap) sendInfo.get("SENDING_PARAMS");

        if (sendingParams == null) {
            return;
        }

        String skuDetailsData = (String) sendingParams.get("GOOGLE_ITEM");
        String purchaseData = (String) sendingParams.get("GOOGLE_DATA");
        String signature = (String) sendingParams.get("GOOGLE_SIGNATURE");

        if (!checkPurchaseParams(skuDetailsData, purchaseData, signature)) {
            return;
        }

        // A non-numeric amount falls back to 0. For example, a Double 4.99 gives 4.99, but a
        // string "4.99" gives 0.
        Object price = resultMap.get("paymentAmount", 0);
        double purchasePrice = price instanceof Number ? ((Number) price).doubleValue() : 0;

        // Only the value 1 counts as a first payment; 0 or any other number gives false.
        int firstPaymentUser = resultMap.get("firstPaymentUser", 0);

        mrgsFirebaseAnalytics.trackPurchase(skuDetailsData, purchaseData, signature, purchasePrice, firstPaymentUser == 1);

    }

    @Override
    public void uploadFailed(MRGSMap sendInfo, String errorDescription, MRGSMap errorInfo) {
    }

    /**
     * Checks the values in the fixed order skuDetails, purchaseData, dataSignature. It logs only
     * the first empty one it finds and returns false at once.
     */
    private boolean checkPurchaseParams(String skuDetailsData, String purchaseData, String signature) {
        List<AbstractMap.SimpleEntry<String, String>> params = Arrays.asList(
                new AbstractMap.SimpleEntry<>("skuDetails", skuDetailsData),
                new AbstractMap.SimpleEntry<>("purchaseData", purchaseData),
                new AbstractMap.SimpleEntry<>("dataSignature", signature)
        );

        for (Map.Entry<String, String> param : params) {
            if (MRGSStringUtils.isEmpty(param.getValue())) {
                MRGSLog.error(String.format("MRGSFirebaseModule:checkPurchaseParams error %s is empty", param.getKey()));
                return false;
            }
        }
        return true;
    }
}
