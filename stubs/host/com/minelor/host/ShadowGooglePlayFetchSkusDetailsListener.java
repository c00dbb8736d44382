package com.minelor.host;

import com.minelor.store.billing.IabSkuDetails;
import com.minelor.store.billing.google.GooglePlayFetchSkusDetailsListener;

import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The game's native side of GooglePlayFetchSkusDetailsListener (see NativeCalls). */
@Implements(GooglePlayFetchSkusDetailsListener.class)
public class ShadowGooglePlayFetchSkusDetailsListener {
    @Implementation
    protected void success(List<IabSkuDetails> skus) {
        NativeCalls.record("GooglePlayFetchSkusDetailsListener.success", skus);
    }

    @Implementation
    protected void fail(String msg) {
        NativeCalls.record("GooglePlayFetchSkusDetailsListener.fail", msg);
    }
}
