/*
 * Implements each purchase outcome callback as a native method, so every result is handed to code
 * implemented through JNI instead of Java.
 */
package com.minelor.store.billing.google;

import com.minelor.store.billing.IabCallbacks;
import com.minelor.store.billing.IabPurchase;

public class GooglePlayPurchaseListener implements IabCallbacks.OnPurchaseListener {

    public native void success(IabPurchase info);

    public native void fail(IabPurchase info);

    public native void alreadyOwned(IabPurchase info);

    public native void cancelled(IabPurchase info);

}
