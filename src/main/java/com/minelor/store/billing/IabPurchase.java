/*
 * A purchase built from a type and SKU alone has an empty payload and token, and only fromJson
 * fills the token. GoogleIabHelper.consume looks up the owned purchase by SKU when the token is
 * empty.
 */
package com.minelor.store.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 一次购买：商品类型、SKU、开发者附加数据，以及商店给出的购买凭据（token）。
 */
public class IabPurchase {
    private final String mItemType;
    private final String mSku;
    private final String mDeveloperPayload;
    private String mToken = "";

    public IabPurchase(String itemType, String sku) {
        this(itemType, sku, "");
    }

    public IabPurchase(String itemType, String sku, String payload) {
        mItemType = itemType;
        mSku = sku;
        mDeveloperPayload = payload;
    }

    /**
     * Parses the store's purchase data (productId, developerPayload, purchaseToken).
     */
    public static IabPurchase fromJson(String itemType, String jsonPurchaseInfo) throws JSONException {
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        // productId is required, so a missing one throws JSONException; the payload and token fall
        // back to empty strings through optString.
        IabPurchase purchase = new IabPurchase(itemType, o.getString("productId"), o.optString("developerPayload"));
        purchase.mToken = o.optString("purchaseToken");
        return purchase;
    }

    public String getItemType() { return mItemType; }
    public String getSku() { return mSku; }
    public String getToken() { return mToken; }

    @Override
    public String toString() {
        return "IabPurchase(type:" + mItemType + ", sku:" + mSku + ", payload:" + mDeveloperPayload
                + ", token:" + mToken + ")";
    }
}
