/*
 * Groups the listener types a store helper calls when setup, a SKU details fetch, a purchase
 * restore or a purchase finishes; each gets an IabResult, plus an inventory or a purchase where
 * one applies.
 */
package com.minelor.store.billing;

/**
 * 商店支付助手的回调类型。
 */
public interface IabHelper {

    interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    interface FetchSkusDetailsFinishedListener {
        void onFetchSkusDetailsFinished(IabResult result, IabInventory inv);
    }

    interface RestorePurchasessFinishedListener {
        void onRestorePurchasessFinished(IabResult result, IabInventory inv);
    }

    interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, IabPurchase info);
    }
}
