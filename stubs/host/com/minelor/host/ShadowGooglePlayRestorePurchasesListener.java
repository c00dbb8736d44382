package com.minelor.host;

import com.minelor.store.billing.IabPurchase;
import com.minelor.store.billing.google.GooglePlayRestorePurchasesListener;

import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The game's native side of GooglePlayRestorePurchasesListener (see NativeCalls). */
@Implements(GooglePlayRestorePurchasesListener.class)
public class ShadowGooglePlayRestorePurchasesListener {
    @Implementation
    protected void success(List<IabPurchase> purchaseList) {
        NativeCalls.record("GooglePlayRestorePurchasesListener.success", purchaseList);
    }

    @Implementation
    protected void fail(String msg) {
        NativeCalls.record("GooglePlayRestorePurchasesListener.fail", msg);
    }
}
