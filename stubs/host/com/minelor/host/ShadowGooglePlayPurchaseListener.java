package com.minelor.host;

import com.minelor.store.billing.IabPurchase;
import com.minelor.store.billing.google.GooglePlayPurchaseListener;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The game's native side of GooglePlayPurchaseListener (see NativeCalls). */
@Implements(GooglePlayPurchaseListener.class)
public class ShadowGooglePlayPurchaseListener {
    @Implementation
    protected void success(IabPurchase info) {
        NativeCalls.record("GooglePlayPurchaseListener.success", info);
    }

    @Implementation
    protected void fail(IabPurchase info) {
        NativeCalls.record("GooglePlayPurchaseListener.fail", info);
    }

    @Implementation
    protected void alreadyOwned(IabPurchase info) {
        NativeCalls.record("GooglePlayPurchaseListener.alreadyOwned", info);
    }

    @Implementation
    protected void cancelled(IabPurchase info) {
        NativeCalls.record("GooglePlayPurchaseListener.cancelled", info);
    }
}
