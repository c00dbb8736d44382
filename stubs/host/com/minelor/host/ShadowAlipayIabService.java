package com.minelor.host;

import com.minelor.store.billing.alipay.AlipayIabService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The game's native side of AlipayIabService (see NativeCalls). */
@Implements(AlipayIabService.class)
public class ShadowAlipayIabService {
    @Implementation
    protected static void handlePurchaseResult(int resultCode, String requestId, String subject) {
        NativeCalls.record("AlipayIabService.handlePurchaseResult", resultCode, requestId, subject);
    }
}
