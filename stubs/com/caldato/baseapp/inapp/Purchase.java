/*
 * Stand-in for the Google Play in-app billing helper's Purchase in this build. The stand-in
 * IabHelper never makes one; it exists because IabManager reads these fields.
 */
package com.caldato.baseapp.inapp;

public class Purchase {
    private final String mItemType;
    private final String mSku;
    private final String mDeveloperPayload;

    public Purchase(String itemType, String sku, String developerPayload) {
        mItemType = itemType;
        mSku = sku;
        mDeveloperPayload = developerPayload;
    }

    public String getSku() {
        return mSku;
    }

    public String getItemType() {
        return mItemType;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }
}
