/*
 * Checks AlipayIabService's purchase entry. A prepay that is not JSON, or JSON without
 * signed_data, is refused at once with no call to the game. A well-formed prepay is handed to the
 * Alipay SDK, and its answer comes back to the game with the order id and subject.
 */
package com.minelor.store.billing.alipay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.minelor.host.NativeCalls;
import com.minelor.store.PFPay;
import com.unity3d.player.UnityPlayerActivity;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AlipayIabServiceTest {

    @Test
    public void sdkAnswerReachesTheGameAndBadPrepayIsRefused() throws Exception {
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        PFPay.initialize(null);
        assertFalse(AlipayIabService.purchase("a1", "subject=gems"));
        assertFalse(AlipayIabService.purchase("a1", "{\"subject\":\"gems\"}"));
        // Refused requests must leave no recorded call behind.
        assertEquals(Arrays.asList(), NativeCalls.await(0));
        // Without the Alipay app, the SDK answers an error status, which maps to the unknown code.
        assertTrue(AlipayIabService.purchase("a2", "{\"subject\":\"gems\",\"signed_data\":\"app_id=1&sign=x\"}"));
        assertEquals(Arrays.asList("AlipayIabService.handlePurchaseResult[-1, a2, gems]"), NativeCalls.await(1));
    }
}
