/*
 * Lists the names of Google accounts on the device through AccountManager, using the app context
 * held by MCSocial.
 */
package com.my.mcsocial;

import android.accounts.Account;
import android.accounts.AccountManager;

public class MCSGoogleAccount {
    public static String[] getAvailableAccounts() {
        // null signals that no list could be read, while an empty array means no Google accounts
        // were found.
        if(MCSocial.getAppContext() == null) return null;
        AccountManager manager = AccountManager.get(MCSocial.getAppContext());
        if(manager == null) return null;

        try {
            Account[] accounts = manager.getAccountsByType("com.google");

            String[] names = new String[accounts.length];
            for (int index = 0; index < names.length; index++) {
                names[index] = accounts[index].name;
            }

            return names;

        }
        catch (Throwable ignore) {
            // Any failure means no accounts are reported
            return null;
        }
    }
}
