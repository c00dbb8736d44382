/*
 * Declares what a store's billing backend must offer: initialization, starting and stopping the
 * service in the background, restoring owned purchases, fetching SKU details, consuming and
 * launching a purchase. Results come back through IabCallbacks listeners, except for the blocking
 * consume, which reports failure by throwing IabException.
 */
package com.minelor.store.billing;

import java.util.List;

/**
 * 应用内支付服务。
 */
public interface IIabService {

    void initializeBillingService(IabCallbacks.IabInitListener iabInitListener);

    void startIabServiceInBg(IabCallbacks.IabInitListener iabInitListener);

    void stopIabServiceInBg(IabCallbacks.IabInitListener iabInitListener);

    void restorePurchasesAsync(IabCallbacks.OnRestorePurchasesListener restorePurchasesListener);

    void fetchSkusDetailsAsync(List<String> skustList, IabCallbacks.OnFetchSkusDetailsListener fetchSkusDetailsListener);

    boolean isIabServiceInitialized();

    void consume(IabPurchase itemInfo) throws IabException;

    void consumeAsync(IabPurchase purchase, IabCallbacks.OnConsumeListener consumeListener);

    void launchPurchaseFlow(String sku, String itemType, IabCallbacks.OnPurchaseListener purchaseListner, String extraData);
}
