/*
 * Keeps a list of Google purchase transactions in memory and persists it as an encoded JSON array
 * in transactions.dat under the pastboard path. write appends to the in-memory list and rewrites
 * the whole file. isExist reads the file only when the in-memory list is empty, then searches the
 * list. A match counts only while its recorded time is less than ten days old. buildKey rebuilds
 * the encoding key on every read and save.
 */
package ru.pelraro.mrgservice.billing.internal.google;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;

import ru.pelraro.mrgservice.MRGS;
import ru.pelraro.mrgservice.MRGSFileManager;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.billing.internal.Storage;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class TransactionStorage implements Storage<List<GoogleTransaction>> {
    private static final String TAG = "TransactionStorage";

    /**
     * Ten days in seconds, 864000. It is compared against the difference between now and a
     * transaction's recorded time.
     */
    private static final long CACHE_TIME_MAX = TimeUnit.DAYS.toSeconds(10);
    // obfuscated storage key, decoded by buildKey()
    private static final int ENCRYPT_KEY[] =
            {/* ENCRYPT_KEY_PLACEHOLDER */};

    @NonNull
    private List<GoogleTransaction> transactions = new ArrayList<>();

    @NonNull
    private String getStorageFile() {
        return MRGSFileManager.getPastboardPath() + "transactions.dat";
    }

    /**
     * Replaces the in-memory list with the file contents; it does not merge the two.
     */
    public void loadData() {
        transactions = read();
    }

    @Override
    @NonNull
    public List<GoogleTransaction> read() {
        MRGSLog.function();

        byte[] encryptedData = MRGSFileManager.readFile(getStorageFile());
        // A null result from readFile gives an empty list, so callers never receive null.
        if (encryptedData == null) {
            return new ArrayList<>();
        }

        byte[] decryptData = MRGS.decode(encryptedData, buildKey().getBytes());
        if (decryptData == null) {
            MRGSLog.error(TAG + " cannot decode transactions");
            return new ArrayList<>();
        }
        List<GoogleTransaction> googleTransactions = new ArrayList<>();
        // The bytes are decoded as UTF-8, the same charset save uses when encoding.
        String json = new String(decryptData, Charset.forName("utf-8"));
        try {
            JSONArray transactionArray = new JSONArray(json);
            for (int i = 0; i < transactionArray.length(); i++) {
                googleTransactions.add(GoogleTransaction.fromJson(transactionArray.getJSONObject(i)));
            }
        } catch (JSONException ex) {
            // One malformed element discards everything read from the file, not just that entry.
            MRGSLog.error(TAG + " cannot create JSONArray, cause: " + ex);
            return new ArrayList<>();
        }

        return googleTransactions;
    }

    public synchronized void write(@NonNull final GoogleTransaction transaction) {
        MRGSLog.function();

        // A transaction with an empty ID is neither added to the list nor saved.
        if (MRGSStringUtils.isNotEmpty(transaction.getTransactionId())) {
            transactions.add(transaction);
            save(transactions);
        }
    }

    @Override
    public void save(@NonNull List<GoogleTransaction> data) {
        MRGSLog.function();

        // An empty list writes nothing, so the existing file stays as it was.
        if (!data.isEmpty()) {
            final JSONArray jsonArray = new JSONArray();
            for (GoogleTransaction googleTransaction : data) {
                jsonArray.put(googleTransaction.toJson());
            }

            byte[] encryptedData = MRGS.encode(jsonArray.toString().getBytes(Charset.forName("utf-8")), buildKey().getBytes());
            MRGSFileManager.writeFile(encryptedData, getStorageFile());
        }
    }

    public synchronized boolean isExist(String transactionId, String userId) {
        if (MRGSStringUtils.isEmpty(transactionId)
                || MRGSStringUtils.isEmpty(userId)) {
            return false;
        }

        // The file is read only when the in-memory list is empty, for example on the first check
        // after start-up.
        if (transactions.isEmpty()) {
            loadData();
        }

        GoogleTransaction foundTransaction = null;

        // Stops at the first entry matching both IDs. A later duplicate with a newer time is not
        // considered.
        for (GoogleTransaction googleTransaction : transactions) {
            if (googleTransaction.getTransactionId().equals(transactionId)
                    && googleTransaction.getUserId().equals(userId)) {
                foundTransaction = googleTransaction;
                break;
            }
        }

        return foundTransaction != null && isNotExpired(foundTransaction);
    }

    private boolean isNotExpired(@NonNull GoogleTransaction transaction) {
        long nowInSeconds = MRGS.timeUnix();
        // Example: an entry recorded at 1000 and checked at 865000 gives a difference of 864000.
        // That is not below the limit, so the entry counts as expired.
        return nowInSeconds - transaction.getTransactionTime() < CACHE_TIME_MAX;
    }

    @NonNull
    private String buildKey() {
        final StringBuilder key = new StringBuilder();
        for (int i = 0; i < ENCRYPT_KEY.length; i++) {
            // Each stored int is XORed with its index plus 39, so element 0 uses 39 and element 1
            // uses 40. Each result becomes one character of the key.
            int ink = i + 39;
            int kch = ENCRYPT_KEY[i] ^ ink;
            char ch = (char) kch;
            key.append(ch);
        }
        return key.toString();
    }
}
