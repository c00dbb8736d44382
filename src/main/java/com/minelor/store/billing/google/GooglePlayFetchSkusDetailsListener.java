package com.minelor.store.billing.google;

import com.minelor.store.billing.IabCallbacks;
import com.minelor.store.billing.IabSkuDetails;

import java.util.List;

/**
 * SKU details go straight to native code, with no Java handling.
 */
public class GooglePlayFetchSkusDetailsListener implements IabCallbacks.OnFetchSkusDetailsListener {

    /**
     * These methods are implemented natively, and that library must be loaded before either
     * callback runs.
     */
    public native void success(List<IabSkuDetails> skus);

    public native void fail(String msg);
}
