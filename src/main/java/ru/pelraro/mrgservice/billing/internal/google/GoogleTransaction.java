/*
 * Adds a recording time from MRGS.timeUnix to a transaction, which TransactionStorage compares
 * against a limit in seconds so old entries age out. The time is stamped when the object is
 * created. It is kept in the JSON form under "transactionTime" and restored by fromJson.
 */
package ru.pelraro.mrgservice.billing.internal.google;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;
import androidx.annotation.VisibleForTesting;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mrgservice.MRGS;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.billing.internal.Transaction;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class GoogleTransaction extends Transaction {
    private static final String J_TRANSACTION_TIME = "transactionTime";
    private static final String TAG = "GoogleTransaction";

    private long transactionTime;

    public GoogleTransaction(@NonNull String transactionId, @NonNull String userId) {
        super(transactionId, userId);
        // New transactions take the current time, so the expiry check in TransactionStorage counts
        // from creation.
        transactionTime = MRGS.timeUnix();
    }

    //exposed for tests
    @VisibleForTesting
    GoogleTransaction(@NonNull String transactionId, @NonNull String userId, long transactionTime) {
        super(transactionId, userId);
        this.transactionTime = transactionTime;
    }

    private GoogleTransaction(@NonNull JSONObject json) {
        super(json);
        // A JSON object without the time key gives 0. The difference from now is then very large,
        // so isNotExpired treats the entry as expired.
        transactionTime = json.optLong(J_TRANSACTION_TIME);
    }

    @NonNull
    public static GoogleTransaction fromJson(@NonNull JSONObject json) {
        return new GoogleTransaction(json);
    }

    public long getTransactionTime() {
        return transactionTime;
    }

    @Override
    @NonNull
    public JSONObject toJson() {
        // Adds to the parent's object instead of building a new one, so the two ID keys and the
        // time sit in one flat JSON object.
        JSONObject transaction = super.toJson();
        try {
            transaction.put(J_TRANSACTION_TIME, transactionTime);
        } catch (JSONException ex) {
            MRGSLog.error(TAG + " " + ex);
        }

        return transaction;
    }
}
