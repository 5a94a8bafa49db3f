/*
 * Tracks ownership of the ad-free subscription, storing it as a shared-preferences flag, and runs
 * the purchase flow for it. The constructor starts billing setup. On success it queries the
 * inventory, and the inventory listener stores whether a purchase with a matching developer
 * payload exists. onDisableAdsPurchase checks setup and subscription support, builds the payload
 * and launches the flow, and the purchase listener verifies that payload before setting the flag.
 * The host activity must forward onActivityResult, onPause, onPostResume and onDestroy. The pause
 * state decides whether an error dialog is shown now or held until resume.
 */
package com.caldato.baseapp.inapp;

import android.content.Intent;

import com.caldato.baseapp.BaseFragmentActivity;
import com.caldato.baseapp.R;
import com.caldato.baseapp.dialogs.ErrorDialog;
import com.caldato.baseapp.utils.SharedPreferencesUtil;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class IabManager {

    private static final String TAG = "IabManager";

    /**
     * One SKU serves three uses: launching the purchase, finding it in the inventory, and salting
     * the payload hash.
     */
    private static final String SKU_DISABLE_AD = "disable_ads_subscription";

    // Request code used to match the purchase flow result.
    private static final int RC_REQUEST = 60843;

    private IabHelper mHelper;

    private IabResult mBillingSetupResult;

    private BaseFragmentActivity mActivity;

    /**
     * Set by onPause and cleared by onPostResume; while it is true, showError parks the message in
     * mErrorToShow instead of opening a dialog.
     */
    private boolean mIsPaused;
    private String mErrorToShow;

    public IabManager(BaseFragmentActivity activity) {
        mActivity = activity;
        mHelper = new IabHelper(activity, getKey());
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(final IabResult result) {
                // Kept so that onDisableAdsPurchase can tell a setup that is still running (null)
                // from one that failed.
                mBillingSetupResult = result;

                if (!result.isSuccess()) {
                    // A failed setup resets the stored flag to false, so ownership is never
                    // assumed without a successful billing check.
                    SharedPreferencesUtil.setDisableAdsPurchased(mActivity, false);
                } else {
                    // The helper has been disposed.
                    if (mHelper == null) {
                        return;
                    }

                    mHelper.queryInventoryAsync(mGotInventoryListener);
                }
            }
        });
    }

    public boolean onActivityResult(int reqCode, int resultCode, Intent data) {
        // Pass purchase-relevant data back to the helper
        if (mHelper == null) {
            return false;
        }
        return mHelper.handleActivityResult(reqCode, resultCode, data);
    }

    public void onPostResume() {
        mIsPaused = false;
        if (mErrorToShow != null) {
            showError(mErrorToShow);
            // Cleared after showing so the same error does not appear again on the next resume.
            mErrorToShow = null;
        }
    }

    public void onPause() {
        mIsPaused = true;
    }

    public void onDestroy() {
        if (mHelper != null) {
            mHelper.dispose();
            // Nulling the field after dispose is what the listeners' null checks rely on to ignore
            // callbacks that arrive late.
            mHelper = null;
        }
    }

    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(final IabResult result, final Inventory inventory) {
            // The helper has been disposed.
            if (mHelper == null) {
                return;
            }

            if (result.isFailure()) {
                SharedPreferencesUtil.setDisableAdsPurchased(mActivity, false);
            } else {
                // Does the user have the ad-free subscription?
                Purchase premiumPurchase = inventory.getPurchase(SKU_DISABLE_AD);
                // A purchase counts only if its developer payload matches the locally recomputed
                // hash; a missing purchase or a mismatch stores false.
                boolean purchased = false;
                if (premiumPurchase != null) {
                    purchased = verifyDeveloperPayload(premiumPurchase);
                }
                SharedPreferencesUtil.setDisableAdsPurchased(mActivity, purchased);
            }
        }
    };

    public boolean isEnabled() {
        return true;
    }

    public void onDisableAdsPurchase() {
        // Setup has not finished yet, so the request is dropped without any message.
        if (mBillingSetupResult == null) {
            return;
        }
        if (mBillingSetupResult.isFailure()) {
            showError(mActivity.getString(R.string.in_app_error_billing_setup, mBillingSetupResult.getMessage()));
            return;
        }
        if (!mHelper.subscriptionsSupported()) {
            showError(mActivity.getString(R.string.in_app_error_subscription_isnt_supported));
            return;
        }

        // Payload is md5(md5("disable_ads_subscription" + key + "subs") +
        // "disable_ads_subscription"), a 32-character hex string that verifyDeveloperPayload must
        // reproduce from the returned purchase.
        String payload = SKU_DISABLE_AD + getKey() + "subs";
        payload = md5(md5(payload) + SKU_DISABLE_AD);
        mHelper.launchPurchaseFlow(mActivity, SKU_DISABLE_AD, "subs", RC_REQUEST,
                mPurchaseFinishedListener, payload);
    }

    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(final IabResult result, final Purchase purchase) {
            // The helper has been disposed.
            if (mHelper == null) {
                return;
            }

            if (result.isFailure()) {
                // Responses -1005 and 1 are not reported to the user.
                if (result.getResponse() != -1005 && result.getResponse() != 1) {
                    showError(mActivity.getString(R.string.in_app_error_purchase_failed, result));
                }
                return;
            }
            if (!verifyDeveloperPayload(purchase)) {
                showError(mActivity.getString(R.string.in_app_error_payload_wrong));
                return;
            }

            // A verified purchase of any other SKU leaves the flag unchanged.
            if (purchase.getSku().equals(SKU_DISABLE_AD)) {
                SharedPreferencesUtil.setDisableAdsPurchased(mActivity, true);
            }
        }
    };

    // Shows error message in the time of visibility of activity.
    private void showError(String message) {
        // Only the latest message is kept, so a second error while paused overwrites the first.
        if (mIsPaused) {
            mErrorToShow = message;
        } else {
            ErrorDialog.newInstance(null, message).show(mActivity.getSupportFragmentManager(), "billing_error");
        }
    }

    private boolean verifyDeveloperPayload(Purchase p) {
        // Rebuilt from the purchase's own SKU and item type, so it matches the launch payload only
        // when these are "disable_ads_subscription" and "subs". Both the inventory path and the
        // purchase path go through this check.
        String payload = p.getSku() + getKey() + p.getItemType();
        payload = md5(md5(payload) + p.getSku());
        String payload2 = p.getDeveloperPayload();
        return payload.equals(payload2);
    }

    // Hex-encoded MD5 digest of the string.
    private static String md5(String s) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte[] messageDigest = digest.digest();
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                // Masking with 0xFF maps a signed byte to 0..255, and the loop pads to two digits.
                // For example, byte -1 gives "ff" and byte 10 gives "a", padded to "0a"; 16 bytes
                // yield 32 hex characters.
                String h = Integer.toHexString(0xFF & aMessageDigest);
                while (h.length() < 2) {
                    h = "0" + h;
                }
                hexString.append(h);
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
        }
        return "";
    }

    /**
     * The same string goes to IabHelper and into every payload hash, so changing it makes the
     * stored payloads of existing purchases fail verification.
     */
    private static String getKey() {
        return "YOUR_PLAY_LICENSE_KEY";
    }

}
