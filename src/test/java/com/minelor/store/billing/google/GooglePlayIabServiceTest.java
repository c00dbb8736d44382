/*
 * Drives GooglePlayIabService under Robolectric against a PlayBillingService holding one product,
 * gems at 990000 micros, and checks the calls the game receives. The tests cover availability, SKU
 * details, restore, purchase screen outcomes, refusal of overlapping purchases, setup failure, and
 * the background service lifecycle.
 */
package com.minelor.store.billing.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.minelor.host.NativeCalls;
import com.minelor.host.PlayBillingService;
import com.minelor.store.PFPay;
import com.minelor.store.billing.IabCallbacks;
import com.minelor.store.billing.IabException;
import com.minelor.store.billing.IabPurchase;
import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayIabServiceTest {
    /**
     * Expected report for a purchase the user did not pay for; it carries no payload and no token.
     */
    private static final String CANCELLED = "GooglePlayPurchaseListener.cancelled[IabPurchase(type:inapp, sku:gems, payload:, token:)]";
    /**
     * Restore report when nothing is owned.
     */
    private static final String RESTORED_NONE = "GooglePlayRestorePurchasesListener.success[[]]";
    private Application app;
    private PlayBillingService play;
    /**
     * Records the init listener's outcomes in call order for the lifecycle test.
     */
    private final List<String> init = new ArrayList<String>();
    private final IabCallbacks.IabInitListener initListener = new IabCallbacks.IabInitListener() {
        @Override
        public void success(boolean ready) {
            init.add("success:" + ready);
        }

        @Override
        public void fail(String msg) {
            init.add("fail:" + msg);
        }
    };

    @Before
    public void setUp() throws Exception {
        app = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get().getApplication();
        PFPay.initialize(null);
        // The service keeps static state across tests, so it is destroyed before a new billing
        // service is created.
        GooglePlayIabService.destroy();
        play = new PlayBillingService(app);
        play.addProduct("gems", "$0.99", 990000, "100 gems");
        NativeCalls.take();
    }

    private ActivityController<GooglePlayIabService.IabActivity> purchaseScreen() throws Exception {
        // Expects no call to the game, then builds the purchase screen from the intent most
        // recently started.
        NativeCalls.await(0);
        return Robolectric.buildActivity(GooglePlayIabService.IabActivity.class,
                shadowOf(app).getNextStartedActivity()).setup();
    }

    @Test
    public void availabilityDetailsAndRestore() throws Exception {
        // Unavailable until the billing service is installed.
        assertFalse(GooglePlayIabService.checkAvailableOnThisDevice());
        play.install();
        assertTrue(GooglePlayIabService.checkAvailableOnThisDevice());
        // An unknown SKU is left out, so only gems comes back and only one details entry is kept.
        GooglePlayIabService.fetchSkuDetails(Arrays.asList("gems", "missing"));
        String fetched = NativeCalls.await(1).get(0);
        assertTrue(fetched, fetched.startsWith("GooglePlayFetchSkusDetailsListener.success[[IabSkuDetails:{\"productId\":\"gems\""));
        assertEquals(1, GoogleIabHelper.mSkuDetails.size());
        assertEquals(990000, GoogleIabHelper.mSkuDetails.get(0).getPriceMicros());
        GooglePlayIabService.initialize();
        // initialize also restores purchases, which reports none here.
        assertEquals(Arrays.asList(RESTORED_NONE), NativeCalls.await(1));
    }

    @Test
    public void purchaseUnpaidPaidAlreadyOwnedThenConsumed() throws Exception {
        play.install();
        GooglePlayIabService.purchase("gems", "inapp");
        ActivityController<GooglePlayIabService.IabActivity> screen = purchaseScreen();
        play.answerPurchaseScreen(screen.get());
        // A screen answered without payment reports cancelled, followed by a restore, and the
        // screen then finishes.
        assertEquals(Arrays.asList(CANCELLED, RESTORED_NONE), NativeCalls.await(2));
        assertTrue(screen.get().isFinishing());

        play.payNextPurchase();
        GooglePlayIabService.purchase("gems", "inapp", "order-7");
        play.answerPurchaseScreen(purchaseScreen().get());
        String bought = "IabPurchase(type:inapp, sku:gems, payload:order-7, token:token-1-gems)";
        // The payload passed to purchase and the token issued by the billing service both come
        // back in the success report.
        assertEquals(Arrays.asList("GooglePlayPurchaseListener.success[" + bought + "]"), NativeCalls.await(1));

        GooglePlayIabService.purchase("gems", "inapp");
        // Buying a product already owned reports alreadyOwned, plus a restore that lists the owned
        // purchase.
        purchaseScreen().pause().stop().destroy();
        assertEquals(Arrays.asList("GooglePlayPurchaseListener.alreadyOwned[IabPurchase(type:inapp, sku:gems, payload:, token:)]",
                "GooglePlayRestorePurchasesListener.success[[" + bought + "]]"), NativeCalls.await(2));

        // Consuming releases ownership with no call to the game, so the next restore is empty.
        GooglePlayIabService.consume("gems", "order-7");
        NativeCalls.await(0);
        GooglePlayIabService.restorePurchase();
        assertEquals(Arrays.asList(RESTORED_NONE), NativeCalls.await(1));
    }

    @Test
    public void secondPurchaseWhileOneRunsIsDropped() throws Exception {
        play.install();
        GooglePlayIabService.purchase("gems", "inapp");
        ActivityController<GooglePlayIabService.IabActivity> first = purchaseScreen();
        GooglePlayIabService.purchase("gems", "inapp");
        ActivityController<GooglePlayIabService.IabActivity> second = purchaseScreen();
        // The second screen closes itself at once and reports nothing. Only the first purchase
        // produces a result.
        assertTrue(second.get().isFinishing());
        second.pause().stop().destroy();
        assertEquals(Arrays.asList(), NativeCalls.await(0));
        play.answerPurchaseScreen(first.get());
        assertEquals(Arrays.asList(CANCELLED, RESTORED_NONE), NativeCalls.await(2));
    }

    @Test
    public void setupFailureReachesTheFailCallbacks() throws Exception {
        // Without install, setup fails, so the game receives only these two fail calls.
        GooglePlayIabService.purchase("gems", "inapp");
        GooglePlayIabService.fetchSkuDetails(Arrays.asList("gems"));
        GooglePlayIabService.initialize();
        assertEquals(Arrays.asList("GooglePlayPurchaseListener.fail[IabPurchase(type:inapp, sku:gems, payload:, token:)]",
                "GooglePlayFetchSkusDetailsListener.fail[init iab service failed!]"), NativeCalls.await(3));
    }

    @Test
    public void backgroundServiceAndConsumeRefusals() throws Exception {
        play.install();
        GooglePlayIabService service = new GooglePlayIabService();
        // The init listener records, in order: a stop before any start, two starts, and a stop
        // requested while a fetch is running.
        service.stopIabServiceInBg(initListener);
        service.startIabServiceInBg(initListener);
        NativeCalls.await(0);
        service.startIabServiceInBg(initListener);
        try {
            // Consuming an unowned product throws with response 8, Play Billing's code for an item
            // not owned.
            service.consume(new IabPurchase("inapp", "gems"));
            fail("consumed a product not owned");
        } catch (IabException e) {
            assertEquals(8, e.getResult().getResponse());
        }
        synchronized (play) { // the fetch waits on the billing service, so it is still running at the stop
            service.fetchSkusDetailsAsync(Arrays.asList("gems"), new GooglePlayFetchSkusDetailsListener());
            service.stopIabServiceInBg(initListener);
        }
        // The fetch still reports once the lock is released, and the postponed stop then leaves
        // the service uninitialized.
        assertEquals(1, NativeCalls.await(1).size());
        assertFalse(service.isIabServiceInitialized());
        assertEquals(Arrays.asList("fail:Tried to stop Google Service when it was null.", "success:false", "success:true",
                "fail:Cannot stop Google Service during async process. Will be stopped when async operation is finished."), init);
    }
}
