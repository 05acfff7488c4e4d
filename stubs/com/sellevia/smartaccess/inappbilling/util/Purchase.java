// Stand-in for Google Play billing (part of the IabHelper stand-in): a purchase as Google Play
// reports it (its JSON and signature).
package com.sellevia.smartaccess.inappbilling.util;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    private final String mItemType;
    private final String mOriginalJson;
    private final String mSignature;
    private final String mDeveloperPayload;
    private final String mSku;
    private final String mToken;
    private final int mPurchaseState;

    /**
     * @param jsonPurchaseInfo e.g. {"productId":"...","purchaseToken":"...","purchaseState":0}
     *        (purchaseState 0 purchased, 4 pending)
     */
    public Purchase(String itemType, String jsonPurchaseInfo, String signature, String developerPayload)
            throws JSONException {
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        mItemType = itemType;
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
        mDeveloperPayload = developerPayload;
        mSku = o.optString("productId");
        mToken = o.optString("purchaseToken");
        mPurchaseState = o.optInt("purchaseState");
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }

    public String getSku() {
        return mSku;
    }

    public String getToken() {
        return mToken;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }

    public int getPurchaseState() {
        return mPurchaseState;
    }

    @Override
    public String toString() {
        return "Purchase(" + mItemType + "):" + mOriginalJson;
    }
}
