/*
 * Bridges static entry points to Google Play in-app billing. A lazily built GoogleIabHelper is set
 * up, used for a query, purchase or consume, and then disposed unless a background session is held
 * open. Purchases run through the nested IabActivity, which reads the sku, item type and payload
 * from intent extras and launches the flow on the singleton's helper. The result comes back
 * through OnIabPurchaseFinishedListener to the listener saved by launchPurchaseFlow.
 * keepIabServiceOpen, mWaitingServiceResponse and mSavedOnPurchaseListener are the state shared
 * between these paths, and the helper must finish setup before any call on it.
 */
package com.minelor.store.billing.google;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import com.minelor.store.PFPay;
import com.minelor.store.billing.IIabService;
import com.minelor.store.billing.IabCallbacks;
import com.minelor.store.billing.IabException;
import com.minelor.store.billing.IabHelper;
import com.minelor.store.billing.IabInventory;
import com.minelor.store.billing.IabPurchase;
import com.minelor.store.billing.IabResult;
import com.minelor.store.billing.IabSkuDetails;
import com.minelor.store.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Callers reach the shared instance through getInstance, but consume, fetchSkuDetails and
 * restorePurchase each build their own instance. Their helper and flags are therefore separate
 * from the singleton's.
 */
public class GooglePlayIabService implements IIabService {
    public static final String PUBLICKEY_KEY = "PO#SU#SO#GU";
    /**
     * Null until startIabHelper builds it, and null again after stopIabHelper disposes it.
     * Restore, fetch, consume and the purchase activity call it directly, so startIabHelper must
     * have run first.
     */
    private GoogleIabHelper mHelper = null;
    /**
     * Created on the first getInstance call and cleared by destroy, so the next getInstance after
     * destroy builds a fresh instance.
     */
    private static GooglePlayIabService mInstance = null;
    private static final String TAG = "GPLAYSERVICE";
    /**
     * When true, stopIabHelper leaves the helper running. startIabServiceInBg sets it;
     * stopIabServiceInBg and destroy clear it.
     */
    private boolean keepIabServiceOpen = false;
    /**
     * True from a launchPurchaseFlow call in IabActivity that did not throw until the purchase
     * result arrives. IabActivity.onDestroy uses it to report a cancel if the activity dies first.
     */
    private boolean mWaitingServiceResponse = false;
    /**
     * The listener given to launchPurchaseFlow, kept here because IabActivity and the
     * purchase-finished listener run later and only reach it through the singleton.
     */
    private IabCallbacks.OnPurchaseListener mSavedOnPurchaseListener = null;
    public static boolean AllowAndroidTestPurchases;

    /**
     * Adapts the helper's setup result to an IabInitListener. Success passes false because the
     * helper was just set up, unlike the already-started path in startIabHelper, which passes
     * true.
     */
    private class OnIabSetupFinishedListener implements IabHelper.OnIabSetupFinishedListener {
        private IabCallbacks.IabInitListener mIabInitListener;

        /**
         * Exposed so startIabHelper can call success(true) directly when setup is already done,
         * without going through the helper.
         */
        public IabCallbacks.IabInitListener getIabInitListener() {
            return mIabInitListener;
        }

        public OnIabSetupFinishedListener(IabCallbacks.IabInitListener iabInitListener) {
            mIabInitListener = iabInitListener;
        }

        @Override
        public void onIabSetupFinished(IabResult result) {
            LogUtil.d(TAG, "IAB helper Setup finished.");
            // Returns early on failure so the listener never gets both fail and success.
            if (result.isFailure()) {
                LogUtil.d(TAG, "IAB helper Setup failed:" + result.getMessage());
                if (mIabInitListener != null) {
                    mIabInitListener.fail(result.getMessage());
                }
                return;
            }
            LogUtil.d(TAG, "IAB helper setup success");
            if (mIabInitListener != null) {
                mIabInitListener.success(false);
            }
        }
    }

    /**
     * Turns a sku-details inventory into a list, caches it in GoogleIabHelper.mSkuDetails, reports
     * it, and then tries to stop the helper.
     */
    private class FetchSkusDetailsFinishedListener implements IabHelper.FetchSkusDetailsFinishedListener {
        private IabCallbacks.OnFetchSkusDetailsListener mFetchSkusDetailsListener;

        public FetchSkusDetailsFinishedListener(IabCallbacks.OnFetchSkusDetailsListener fetchSkusDetailsListener) {
            mFetchSkusDetailsListener = fetchSkusDetailsListener;
        }

        @Override
        public void onFetchSkusDetailsFinished(IabResult result, IabInventory inv) {

            LogUtil.d(TAG, "fetch sku details succeeded");
            // A null listener falls into the error branch, so the cache is not updated then.
            if (result.getResponse() == GoogleIabHelper.BILLING_RESPONSE_RESULT_OK && mFetchSkusDetailsListener != null) {
                // Any sku for which getSkuDetails returns null is dropped, so the list can be
                // shorter than the sku list. For example, three skus with one missing details
                // yield a two-element list.
                List<String> skuList = inv.getAllQueriedSkus(false);

                List<IabSkuDetails> skuDetailsList = new ArrayList<IabSkuDetails>();

                for (String sku : skuList) {
                    IabSkuDetails skuDetails = inv.getSkuDetails(sku);
                    if (skuDetails != null) {
                        skuDetailsList.add(skuDetails);
                    }
                }
                // Replaces the static cache on every successful fetch, even when the list is
                // empty.
                GoogleIabHelper.mSkuDetails = skuDetailsList;
                mFetchSkusDetailsListener.success(skuDetailsList);
            } else {
                LogUtil.e(TAG, "Wither mFetchSkusDetailsListener==null OR Fetching details error: "
                        + result.getMessage());
                if (mFetchSkusDetailsListener != null) {
                    mFetchSkusDetailsListener.fail(result.getMessage());
                }
            }
            // Runs on both branches. The helper is disposed after each fetch unless
            // keepIabServiceOpen is set or another async call is still running.
            stopIabHelper(null);
        }
    }

    /**
     * Collects owned purchases of type inapp from the inventory for the restore listener, then
     * tries to stop the helper.
     */
    private class RestorePurchasesFinishedListener implements IabHelper.RestorePurchasessFinishedListener {
        private IabCallbacks.OnRestorePurchasesListener mRestorePurchasesListener;

        public RestorePurchasesFinishedListener(IabCallbacks.OnRestorePurchasesListener restorePurchasesListener) {
            mRestorePurchasesListener = restorePurchasesListener;
        }

        @Override
        public void onRestorePurchasessFinished(IabResult result, IabInventory inv) {
            LogUtil.d(TAG, "Restore Purchases succeeded");

            if (result.getResponse() == GoogleIabHelper.BILLING_RESPONSE_RESULT_OK && mRestorePurchasesListener != null) {
                // Only skus owned under the inapp type are used, and each contributes the one
                // entry returned by getPurchase.
                List<String> skuList = inv.getAllOwnedSkus("inapp");

                List<IabPurchase> purchaseList = new ArrayList<IabPurchase>();

                for (String sku : skuList) {
                    purchaseList.add(inv.getPurchase(sku));
                }
                mRestorePurchasesListener.success(purchaseList);

            } else {
                LogUtil.e(TAG, "Wither mRestorePurchasesListener==null OR Restore purchases error: "
                        + result.getMessage());
                if (mRestorePurchasesListener != null)
                    mRestorePurchasesListener.fail(result.getMessage());
            }
            // Same stop attempt as after a fetch, reached on both branches.
            stopIabHelper(null);
        }
    }

    @Override
    public void initializeBillingService(IabCallbacks.IabInitListener iabInitListener) {
        // Leaves keepIabServiceOpen unchanged, so a later stopIabHelper may dispose this helper.
        startIabHelper(new OnIabSetupFinishedListener(iabInitListener));
    }

    @Override
    public void startIabServiceInBg(IabCallbacks.IabInitListener iabInitListener) {
        // Set before starting, so stops triggered by finished fetch or restore calls leave the
        // helper alive.
        keepIabServiceOpen = true;
        startIabHelper(new OnIabSetupFinishedListener(iabInitListener));
    }

    @Override
    public void stopIabServiceInBg(IabCallbacks.IabInitListener iabInitListener) {
        // Cleared first so that stopIabHelper can dispose the helper. The listener gets fail
        // instead if there is no helper or an async operation is running.
        keepIabServiceOpen = false;
        stopIabHelper(iabInitListener);
    }

    @Override
    public void restorePurchasesAsync(IabCallbacks.OnRestorePurchasesListener restorePurchasesListener) {
        // The wrapping listener reports the owned inapp purchases and then attempts a stop.
        mHelper.restorePurchasesAsync(new RestorePurchasesFinishedListener(restorePurchasesListener));
    }

    @Override
    public void fetchSkusDetailsAsync(List<String> skustList,
                                      IabCallbacks.OnFetchSkusDetailsListener fetchSkusDetailsListener) {
        // The wrapping listener caches and reports the details and then attempts a stop.
        mHelper.fetchSkusDetailsAsync(skustList, new FetchSkusDetailsFinishedListener(fetchSkusDetailsListener));
    }

    @Override
    public boolean isIabServiceInitialized() {
        // Reports false before any start and after disposal, since both leave mHelper null.
        if (mHelper == null)
            return false;

        return mHelper.isSetupDone();
    }

    @Override
    public void consume(IabPurchase itemInfo) throws IabException {
        mHelper.consume(itemInfo);
    }

    @Override
    public void consumeAsync(IabPurchase purchase, final IabCallbacks.OnConsumeListener consumeListener) {
        // Maps the helper's result onto consumeListener, which must be non-null. Success passes
        // the purchase back; anything else passes only the message.
        mHelper.consumeAsync(purchase, new GoogleIabHelper.OnConsumeFinishedListener() {
            @Override
            public void onConsumeFinished(IabPurchase purchase, IabResult result) {
                if (result.isSuccess()) {
                    consumeListener.success(purchase);
                } else {
                    consumeListener.fail(result.getMessage());
                }
            }
        });
    }

    @Override
    public void launchPurchaseFlow(String sku, String itemType, IabCallbacks.OnPurchaseListener purchaseListner, String extraData) {
        LogUtil.d(TAG, "launchPurchaseFlow: sku = " + sku);
        try {
            // Only strings travel in the intent. The listener is held in mSavedOnPurchaseListener
            // instead.
            Intent i = new Intent(PFPay.getAppContext(), IabActivity.class);
            // These keys must match the getStringExtra calls in IabActivity.onCreate.
            i.putExtra("ID#sku", sku);
            i.putExtra("ID#itemType", itemType);
            i.putExtra("ID#extraData", extraData);

            // Saved before startActivity so it is in place when IabActivity or the finished
            // listener needs it. A second launch before the first finishes overwrites it.
            mSavedOnPurchaseListener = purchaseListner; // Save for final callback

            // Android requires FLAG_ACTIVITY_NEW_TASK when starting an activity from a context
            // that is not an Activity.
            if (PFPay.getAppContext() instanceof Activity) {
                PFPay.getAppContext().startActivity(i);
            } else {
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                PFPay.getAppContext().startActivity(i);
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "(launchPurchaseFlow) Error purchasing item " + e.getMessage());
            // Any failure to build or start the intent is reported as a failed inapp purchase for
            // the sku, whatever itemType was.
            purchaseListner.fail(new IabPurchase("inapp", sku));
        }

    }

    /**
     * Synchronized with stopIabHelper, so a start and a stop on the same instance cannot
     * interleave. If setup is already done, the caller gets success(true) at once and no helper is
     * built. Otherwise a new helper replaces mHelper and reports through listener when its setup
     * completes.
     */
    private synchronized void startIabHelper(OnIabSetupFinishedListener listener) {
        if (isIabServiceInitialized()) {
            LogUtil.d(TAG, "The helper is started. Just running the post start function.");
            if (listener != null && listener.getIabInitListener() != null) {
                listener.getIabInitListener().success(true);
            }
            return;
        }

        // Create an instance of IAB helper
        LogUtil.d(TAG, "Creating IAB helper.");
        mHelper = new GoogleIabHelper();
        LogUtil.d(TAG, "IAB helper Starting setup.");
        mHelper.startSetup(listener);
    }

    /**
     * Disposes the helper only when no background session is held, a helper exists and no async
     * operation is in progress. In each refused case listener.fail gets the reason, or the reason
     * is logged when listener is null.
     */
    private synchronized void stopIabHelper(IabCallbacks.IabInitListener listener) {
        if (keepIabServiceOpen) {
            if (listener != null) {
                listener.fail("Not stopping Google Service b/c the user run 'startIabServiceInBg'. Keeping it open.");
            } else {
                LogUtil.d(TAG,
                        "Not stopping Google Service b/c the user run 'startIabServiceInBg'. Keeping it open.");
            }
            return;
        }
        if (mHelper == null) {
            if (listener != null) {
                listener.fail("Tried to stop Google Service when it was null.");
            } else {
                LogUtil.d(TAG, "Tried to stop Google Service when it was null.");
            }
            return;
        }
        // Nothing here schedules a later stop. That stop comes from the fetch and restore finished
        // listeners and the consume callbacks, which call stopIabHelper again.
        if (!mHelper.isAsyncInProgress()) {
            LogUtil.d(TAG, "Stopping Google Service");
            mHelper.dispose();
            // Cleared so isIabServiceInitialized reports false and the next start builds a new
            // helper.
            mHelper = null;
            if (listener != null)
                listener.success(true);
        } else {
            if (listener != null) {
                listener.fail("Cannot stop Google Service during async process. Will be stopped when async operation is finished.");
            } else {
                LogUtil.d(TAG,
                        "Cannot stop Google Service during async process. Will be stopped when async operation is finished.");
            }
        }
    }

    /**
     * Gives the helper an Activity to launch the purchase from and to receive onActivityResult. It
     * always uses the singleton's helper, so that helper must be set up before a purchase.
     */
    public static class IabActivity extends Activity {
        /**
         * Set when launchPurchaseFlow throws IllegalStateException, which makes onDestroy skip its
         * cancel report.
         */
        private boolean mInProgressDestroy = false;
        /**
         * True until the first onResume. onStart uses it to tell the initial start apart from a
         * later one.
         */
        boolean firstTime = true;

        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            Intent intent = getIntent();
            String sku = intent.getStringExtra("ID#sku");
            String itemType = intent.getStringExtra("ID#itemType");
            String extraData = intent.getStringExtra("ID#extraData");
            try {
                OnIabPurchaseFinishedListener iabPurchaseFinishedlistener = new OnIabPurchaseFinishedListener();

                GooglePlayIabService.getInstance().mHelper.launchPurchaseFlow(this, sku, itemType,
                        iabPurchaseFinishedlistener, extraData);
                // Set only after launchPurchaseFlow returns without throwing.
                GooglePlayIabService.getInstance().mWaitingServiceResponse = true;
            } catch (IllegalStateException ise) {
                mInProgressDestroy = true;
                finish();
            } catch (Exception e) {
                LogUtil.d(TAG, "MSG: " + e.getMessage());
                finish();
                LogUtil.e(TAG, "Error purchasing item :" + e.getMessage());
                GooglePlayIabService.getInstance().mWaitingServiceResponse = false;
                if (GooglePlayIabService.getInstance().mSavedOnPurchaseListener != null) {
                    GooglePlayIabService.getInstance().mSavedOnPurchaseListener.fail(new IabPurchase(
                            "inapp",
                            sku));
                    GooglePlayIabService.getInstance().mSavedOnPurchaseListener = null;
                }
            }
        }

        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            LogUtil.d(TAG, "onActivityResult 1");
            // The helper gets the result first, and only results it does not handle go to the base
            // class. The activity finishes either way, since it exists for this one purchase.
            if (!GooglePlayIabService.getInstance().mHelper.handleActivityResult(requestCode, resultCode, data)) {
                LogUtil.d(TAG, "onActivityResult 2");
                super.onActivityResult(requestCode, resultCode, data);
            }
            LogUtil.d(TAG, "onActivityResult 3");
            finish();
        }

        protected void onPause() {
            super.onPause();
        }

        protected void onResume() {
            LogUtil.d(TAG, "onResume 1");
            super.onResume();
            // Lets onStart() detect a later return from the background
            firstTime = false;
        }

        protected void onStop() {
            super.onStop();
        }

        protected void onStart() {
            LogUtil.d(TAG, "onStart 1");
            super.onStart();
            // firstTime is false only after an onResume, so this branch skips the first start.
            // Passing RESULT_CANCELED with the helper's REQUEST_CODE through onActivityResult
            // hands the helper a cancel and finishes this activity.
            if (!firstTime && PFPay.getAppContext() instanceof Activity) {
                LogUtil.d(TAG, "onStart 2");
                // Called only when the app came from BG (e.g. because the
                // activity was stopped)
                onActivityResult(GoogleIabHelper.REQUEST_CODE, RESULT_CANCELED, null);
                // The app context's own activity class is the target, which is why this branch
                // needs that context to be an Activity. CLEAR_TOP brings an existing instance of
                // it back to the top.
                Intent intent = new Intent(this, PFPay.getAppContext().getClass());
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                LogUtil.d(TAG, "onStart 3");
                startActivity(intent);
            }
            LogUtil.d(TAG, "onStart 4");
        }

        protected void onDestroy() {
            LogUtil.d(TAG, "onDestroy 1");
            // If the activity dies while a purchase is pending and the launch did not throw
            // IllegalStateException, the flag is cleared and a cancel goes through
            // onActivityResult. The helper then gets a result even when none arrived.
            if (!mInProgressDestroy && GooglePlayIabService.getInstance().mWaitingServiceResponse) {
                LogUtil.d(TAG, "onDestroy 2");
                GooglePlayIabService.getInstance().mWaitingServiceResponse = false;
                LogUtil.e(TAG, "IabActivity is destroyed during purchase.");
                onActivityResult(GoogleIabHelper.REQUEST_CODE, RESULT_CANCELED, null);
            }
            LogUtil.d(TAG, "onDestroy 4");
            super.onDestroy();
        }
    }

    /**
     * Routes the purchase result to the singleton's saved listener: OK goes to success, user
     * cancel to cancelled, response code 7 to alreadyOwned, and anything else to fail. Cancel and
     * code 7 also start a restore on a separate service instance.
     */
    private static class OnIabPurchaseFinishedListener implements IabHelper.OnIabPurchaseFinishedListener {

        @Override
        public void onIabPurchaseFinished(IabResult result, IabPurchase info) {

            LogUtil.d(TAG, "IabPurchase finished: " + result + ", purchase: " + info);

            // Cleared before the callbacks, so IabActivity.onDestroy will not report a second
            // cancel for this purchase.
            getInstance().mWaitingServiceResponse = false;

            if (result.getResponse() == GoogleIabHelper.BILLING_RESPONSE_RESULT_OK) {
                getInstance().mSavedOnPurchaseListener.success(info);
            } else {
                if (result.getResponse() == GoogleIabHelper.BILLING_RESPONSE_RESULT_USER_CANCELED) {
                    getInstance().mSavedOnPurchaseListener.cancelled(info);
                    restorePurchase();
                } else if (result.getResponse() == 7) {
                    getInstance().mSavedOnPurchaseListener.alreadyOwned(info);
                    restorePurchase();
                } else {
                    getInstance().mSavedOnPurchaseListener.fail(info);
                }
            }

        }
    }

    /**
     * Convenience form whose listener only logs the outcome.
     */
    public void initializeBillingService() {
        initializeBillingService(new IabCallbacks.IabInitListener() {

            @Override
            public void success(boolean already_started) {
                LogUtil.d(TAG, "initialize Google Play IAB Service successfully!");
            }

            @Override
            public void fail(String msg) {
                LogUtil.e(TAG, "initialize Google Play IAB Service Failed: " + msg);
            }
        });
    }

    /**
     * Only starts an asynchronous restore, so true is returned whatever its outcome.
     */
    public static boolean initialize() {
        LogUtil.d(TAG, "initialize iab service!");

        restorePurchase();
        return true;
    }

    public static GooglePlayIabService getInstance() {
        if (mInstance == null) {
            mInstance = new GooglePlayIabService();
        }

        return mInstance;
    }

    /**
     * Drops background mode so stopIabHelper can dispose the helper. The instance is forgotten
     * even if the stop was refused because an async call was running, so the next getInstance
     * starts fresh.
     */
    public static void destroy() {
        if (mInstance == null) {
            return;
        }

        mInstance.keepIabServiceOpen = false;
        mInstance.stopIabHelper(new IabCallbacks.IabInitListener() {

            @Override
            public void success(boolean already_started) {

                LogUtil.d(TAG, "Stop IabHelper OK!");
            }

            @Override
            public void fail(String msg) {

                LogUtil.d(TAG, "Stop IabHelper Failed: " + msg);

            }
        });
        mInstance = null;
    }

    /**
     * Launches a purchase on the singleton with the fixed payload "user payload", setting the
     * helper up first if needed, and posts the launch to the main activity's UI thread. Results go
     * to a GooglePlayPurchaseListener. Returning true only means the request was started.
     */
    public static boolean purchase(final String sku_, final String itemType_) {
        LogUtil.d(TAG, "purchase, sku = " + sku_);
        try {
            if (GooglePlayIabService.getInstance().isIabServiceInitialized()) {
                PFPay.getMainActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getInstance().launchPurchaseFlow(sku_, itemType_, new GooglePlayPurchaseListener(),
                                "user payload");
                    }
                });
            } else {
                GooglePlayIabService.getInstance().initializeBillingService(new IabCallbacks.IabInitListener() {
                    @Override
                    public void success(boolean already_started) {
                        PFPay.getMainActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                getInstance().launchPurchaseFlow(sku_, itemType_, new GooglePlayPurchaseListener(),
                                        "user payload");
                            }
                        });
                    }

                    @Override
                    public void fail(String msg) {
                        LogUtil.e(TAG, "initialize google play service failed!");
                        // A setup failure is reported as a failed inapp purchase, matching the
                        // catch below.
                        new GooglePlayPurchaseListener().fail(new IabPurchase("inapp", sku_));
                    }
                });
            }
            return true;
        } catch (Exception e) {
            LogUtil.e(TAG, "launch purchase failed:" + e.getMessage());
            new GooglePlayPurchaseListener().fail(new IabPurchase("inapp", sku_));
            return false;
        }
    }

    /**
     * Same as the two-argument form, except that the caller's payload_ is passed as the extra
     * data.
     */
    public static boolean purchase(final String sku_, final String itemType_, final String payload_) {
        LogUtil.d(TAG, "purchase, sku = " + sku_);
        try {
            if (GooglePlayIabService.getInstance().isIabServiceInitialized()) {
                PFPay.getMainActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getInstance().launchPurchaseFlow(sku_, itemType_, new GooglePlayPurchaseListener(), payload_);
                    }
                });
            } else {
                GooglePlayIabService.getInstance().initializeBillingService(new IabCallbacks.IabInitListener() {
                    @Override
                    public void success(boolean already_started) {
                        PFPay.getMainActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                getInstance().launchPurchaseFlow(sku_, itemType_, new GooglePlayPurchaseListener(),
                                        payload_);
                            }
                        });
                    }

                    @Override
                    public void fail(String msg) {
                        LogUtil.e(TAG, "initialize google play service failed!");
                        new GooglePlayPurchaseListener().fail(new IabPurchase("inapp", sku_));
                    }
                });
            }
            return true;
        } catch (Exception e) {
            LogUtil.e(TAG, "launch purchase failed:" + e.getMessage());
            new GooglePlayPurchaseListener().fail(new IabPurchase("inapp", sku_));
            return false;
        }
    }

    /**
     * Consumes an inapp purchase for sku on a fresh service instance, and a null or empty sku
     * returns without doing anything. Both consume outcomes end in a stop attempt on that
     * instance, and results are only logged.
     */
    public static void consume(String sku, String payload) {
        if (sku == null || sku.isEmpty()) {
            LogUtil.d(TAG, "consum purchase param error!");
            return;
        }
        try {
            final IabPurchase purchase = new IabPurchase("inapp", sku, payload);
            // The new instance has its own helper and keepIabServiceOpen false, so its stop
            // disposes that helper independently of the singleton.
            final GooglePlayIabService iab_service = new GooglePlayIabService();
            iab_service.initializeBillingService(new IabCallbacks.IabInitListener() {
                @Override
                public void success(boolean already_started) {
                    iab_service.consumeAsync(purchase, new IabCallbacks.OnConsumeListener() {

                        @Override
                        public void success(IabPurchase m_purchase) {
                            LogUtil.e(TAG, "consume purchase success!");
                            iab_service.stopIabHelper(null);
                        }

                        @Override
                        public void fail(String msg) {
                            LogUtil.e(TAG, "consume purchase failed!");
                            iab_service.stopIabHelper(null);
                        }
                    });

                }

                @Override
                public void fail(String msg) {
                    LogUtil.e(TAG, "consume purchase failed: init iab service failed!");
                }
            });
        } catch (Exception e) {
            LogUtil.e(TAG, "consum purchase failed:" + e.getMessage());
        }

    }

    /**
     * Fetches details for skus_ on a fresh service instance. Results go to a
     * GooglePlayFetchSkusDetailsListener, which also gets fail if setup fails. Returning true only
     * means the request was started.
     */
    public static boolean fetchSkuDetails(final List<String> skus_) {
        LogUtil.d(TAG, "start fetch skus list!");
        try {
            final GooglePlayIabService iab_service = new GooglePlayIabService();
            iab_service.initializeBillingService(new IabCallbacks.IabInitListener() {
                @Override
                public void success(boolean already_started) {
                    // The finished listener caches the details in GoogleIabHelper.mSkuDetails and
                    // then disposes this instance's helper.
                    iab_service.fetchSkusDetailsAsync(skus_, new GooglePlayFetchSkusDetailsListener());
                }

                @Override
                public void fail(String msg) {
                    new GooglePlayFetchSkusDetailsListener().fail("init iab service failed!");
                }
            });
            return true;
        } catch (Exception e) {
            LogUtil.e(TAG, "fetch sku details failed: " + e.getMessage());
            return false;
        }

    }

    /**
     * Restores owned inapp purchases on a fresh instance and reports them to a
     * GooglePlayRestorePurchasesListener. The restore call is posted to the main activity's UI
     * thread, and a setup failure is only logged.
     */
    public static void restorePurchase() {
        LogUtil.d(TAG, "start restore purchases!");

        try {
            final GooglePlayIabService iab_service = new GooglePlayIabService();
            iab_service.initializeBillingService(new IabCallbacks.IabInitListener() {
                @Override
                public void success(boolean already_started) {
                    PFPay.getMainActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            iab_service.restorePurchasesAsync(new GooglePlayRestorePurchasesListener());
                        }
                    });
                }

                @Override
                public void fail(String msg) {
                    LogUtil.d(TAG, "restore purchases failed!");
                }
            });

        } catch (Exception e) {
            LogUtil.e(TAG, "restore purchases failed");
        }
    }

    /**
     * Asks the package manager whether any service in the com.android.vending package answers the
     * billing bind intent. A null or empty result means billing cannot be used on this device.
     */
    public static boolean checkAvailableOnThisDevice() {
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        List<ResolveInfo> list = PFPay.getAppContext().getPackageManager().queryIntentServices(intent, 0);
        if (list == null || list.isEmpty()) {
            LogUtil.e(TAG, "Billing service unavailable on device.");
            return false;
        }
        return true;
    }

    public static void main(String[] args) {

    }
}
