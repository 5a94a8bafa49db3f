/*
 * Stand-in for the Google Play in-app billing helper (IabHelper) in this build. It answers unpaid,
 * always: setup succeeds, the inventory holds no purchase, and a purchase flow fails with
 * RESPONSE_UNPAID, which IabManager reports to the user. There is no way to make it paid.
 */
package com.caldato.baseapp.inapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class IabHelper {
    /** A failure that IabManager shows (it keeps quiet only about -1005 and 1). */
    public static final int RESPONSE_UNPAID = 3;

    public IabHelper(Context context, String key) {
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        listener.onIabSetupFinished(new IabResult(0, "Setup successful."));
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        listener.onQueryInventoryFinished(new IabResult(0, "Inventory refresh successful."), new Inventory());
    }

    public boolean subscriptionsSupported() {
        return true;
    }

    public void launchPurchaseFlow(Activity activity, String sku, String itemType, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        listener.onIabPurchaseFinished(new IabResult(RESPONSE_UNPAID, "Billing is not available."), null);
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }
}
