/*
 * Identifies a purchase by transaction ID and user ID, and converts it to and from a JSON object
 * with the keys "transaction" and "userId". Two transactions are equal when both IDs match.
 * hashCode combines the same two fields, so instances behave consistently as keys in hash-based
 * collections.
 */
package ru.pelraro.mrgservice.billing.internal;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mrgservice.MRGSLog;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class Transaction {
    private static final String J_TRANSACTION_ID = "transaction";
    private static final String J_USER_ID = "userId";
    private static final String TAG = "Transaction";

    private final String transactionId;
    private final String userId;

    public Transaction(@NonNull String transactionId, @NonNull String userId) {
        this.transactionId = transactionId;
        this.userId = userId;
    }

    protected Transaction(@NonNull JSONObject json) {
        // A missing key becomes an empty string rather than null.
        transactionId = json.optString(J_TRANSACTION_ID, "");
        userId = json.optString(J_USER_ID, "");
    }

    @NonNull
    public static Transaction fromJson(@NonNull JSONObject json) {
        return new Transaction(json);
    }

    @NonNull
    public String getTransactionId() {
        return transactionId;
    }

    @NonNull
    public String getUserId() {
        return userId;
    }

    @NonNull
    public JSONObject toJson() {
        final JSONObject transaction = new JSONObject();
        try {
            transaction.put(J_TRANSACTION_ID, transactionId);
            transaction.put(J_USER_ID, userId);
        } catch (JSONException ex) {
            // On failure the error is logged, and the object is returned with whatever fields were
            // added before it.
            MRGSLog.error(TAG + " " + ex);
        }

        return transaction;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Transaction that = (Transaction) o;
        // Both IDs must match. The same transaction ID under a different user is a different
        // transaction.
        if (!transactionId.equals(that.transactionId)) {
            return false;
        }
        return userId.equals(that.userId);
    }

    @Override
    public int hashCode() {
        int result = transactionId.hashCode();
        // Standard multiply-by-31 combination: if the two ID hashes are 1 and 2, the result is
        // 31*1+2 = 33.
        result = 31 * result + userId.hashCode();
        return result;
    }
}
