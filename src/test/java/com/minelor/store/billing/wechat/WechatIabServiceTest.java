/*
 * Checks WechatIabService's two sides under Robolectric. Building WXPayEntryActivity with an
 * intent from WechatApp.answer must turn a WeChat pay answer into exactly one native
 * handlePurchaseResult call and finish the activity. A non-pay answer must leave the activity open
 * until a pay answer arrives by a new intent. setUp starts the Unity activity for its Application,
 * initializes PFPay and WechatIabService, then takes any queued native calls so each test counts
 * only its own. The last test checks that purchase accepts the prepay JSON only when all five
 * named keys are present.
 */
package com.minelor.store.billing.wechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.minelor.host.NativeCalls;
import com.minelor.host.WechatApp;
import com.minelor.store.PFPay;
import com.minelor.waronwheels.gplay.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.unity3d.player.UnityPlayerActivity;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WechatIabServiceTest {
    /**
     * The five keys purchase needs. The last test renames one key at a time with replace, so for
     * example "mch_id" becomes "x" and the object lacks mch_id.
     */
    private static final String PREPAY = "{\"mch_id\":\"19\",\"prepay_id\":\"wx20\",\"nonce_str\":\"5K\",\"timestamp\":\"14\",\"sign\":\"C3\"}";
    private Application app;

    @Before
    public void setUp() {
        app = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get().getApplication();
        PFPay.initialize(null);
        WechatIabService.initialize();
        // Takes what the setup steps queued, so later awaits see only the test's own native calls.
        NativeCalls.take();
    }

    private static PayResp pay(int errCode, String extData) {
        PayResp resp = new PayResp();
        resp.errCode = errCode;
        resp.extData = extData;
        return resp;
    }

    /**
     * Delivers resp as the starting intent of a fresh WXPayEntryActivity, as WeChat would, and
     * requires that activity to be finishing. It then returns the one awaited native call as text.
     */
    private String answered(PayResp resp) throws Exception {
        WXPayEntryActivity entry = Robolectric.buildActivity(WXPayEntryActivity.class, WechatApp.answer(app, resp)).setup().get();
        assertTrue(entry.isFinishing());
        return NativeCalls.await(1).toString();
    }

    @Test
    public void payAnswersMapToTheGamesCodes() throws Exception {
        String ext = "{\"request_id\":\"r1\",\"mch_id\":\"19\"}";
        // ERR_OK maps to 0, ERR_USER_CANCEL to 10 and ERR_COMM to -1, and request_id is read from
        // extData. When extData is not JSON the id is empty and the raw text is passed on
        // unchanged.
        assertEquals("[WechatIabService.handlePurchaseResult[0, r1, " + ext + "]]", answered(pay(BaseResp.ErrCode.ERR_OK, ext)));
        assertEquals("[WechatIabService.handlePurchaseResult[10, r1, " + ext + "]]",
                answered(pay(BaseResp.ErrCode.ERR_USER_CANCEL, ext)));
        assertEquals("[WechatIabService.handlePurchaseResult[-1, , not json]]", answered(pay(BaseResp.ErrCode.ERR_COMM, "not json")));
    }

    @Test
    public void nonPayAnswerLeavesTheEntryOpenUntilAPayAnswer() throws Exception {
        SendAuth.Resp login = new SendAuth.Resp();
        login.code = "c";
        ActivityController<WXPayEntryActivity> entry =
                Robolectric.buildActivity(WXPayEntryActivity.class, WechatApp.answer(app, login)).setup();
        // await(0) returns an empty list here: a login answer sends no native call.
        assertEquals(Arrays.asList(), NativeCalls.await(0));
        assertFalse(entry.get().isFinishing());
        // newIntent delivers the pay answer to the same still-open activity, which must then
        // report it once and finish.
        entry.newIntent(WechatApp.answer(app, pay(BaseResp.ErrCode.ERR_OK, "{\"request_id\":\"r2\"}")));
        assertEquals(1, NativeCalls.await(1).size());
        assertTrue(entry.get().isFinishing());
    }

    @Test
    public void prepayNeedsAllFiveFields() {
        // The Robolectric device has no WeChat app, so availability is false, yet purchase still
        // accepts a complete prepay JSON.
        assertFalse(WechatIabService.checkAvailableOnThisDevice());
        assertTrue(WechatIabService.purchase("r3", PREPAY));
        for (String field : new String[] {"mch_id", "prepay_id", "nonce_str", "timestamp", "sign"}) {
            assertFalse(field, WechatIabService.purchase("r3", PREPAY.replace(field, "x")));
        }
        assertFalse(WechatIabService.purchase("r3", "not json"));
    }
}
