package com.minelor.host;

import com.minelor.store.billing.wechat.WechatIabService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The game's native side of WechatIabService (see NativeCalls). */
@Implements(WechatIabService.class)
public class ShadowWechatIabService {
    @Implementation
    protected static void handlePurchaseResult(int error, String requestId, String extData) {
        NativeCalls.record("WechatIabService.handlePurchaseResult", error, requestId, extData);
    }
}
