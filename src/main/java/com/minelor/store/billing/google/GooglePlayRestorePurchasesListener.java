/*
 * Implements the restore callbacks natively, handing the restored purchase list or the failure
 * message straight to JNI-implemented code.
 */
package com.minelor.store.billing.google;

import com.minelor.store.billing.IabCallbacks;
import com.minelor.store.billing.IabPurchase;

import java.util.List;

public class GooglePlayRestorePurchasesListener implements IabCallbacks.OnRestorePurchasesListener {

    public native void success(List<IabPurchase> purchaseList);

    public native void fail(String msg);
}
