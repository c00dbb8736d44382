/*
 * Keeps the bound billing service, a setup flag, a disposed flag and one busy flag shared by every
 * operation. startSetup must succeed first, because checkSetupDone throws IllegalStateException
 * otherwise. Fetch, restore and consumeAsync go through runAsync, which takes the busy flag, runs
 * the work on a new thread and posts the result to the main looper. A purchase holds the busy flag
 * from launchPurchaseFlow until handleActivityResult gets the purchase screen's answer, so the
 * host activity must forward its results there.
 */
package com.minelor.store.billing.google;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.minelor.store.PFPay;
import com.minelor.store.billing.IabException;
import com.minelor.store.billing.IabHelper;
import com.minelor.store.billing.IabInventory;
import com.minelor.store.billing.IabPurchase;
import com.minelor.store.billing.IabResult;
import com.minelor.store.billing.IabSkuDetails;
import com.minelor.store.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Google Play in-app billing, version 3: binds Play's billing service, queries SKU details and
 * owned purchases, runs the purchase flow and consumes purchases. Asynchronous operations run on a
 * thread of their own and answer on the main thread; one runs at a time.
 */
public class GoogleIabHelper implements IabHelper {
    private static final String TAG = "GoogleIabHelper";
    /**
     * Passed to every billing service call.
     */
    private static final int API_VERSION = 3;
    /* The request code that IabActivity answers with. */
    public static final int REQUEST_CODE = 10001;

    /* Play's response codes */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    /**
     * Also reported when the purchase screen closes without a result intent or without RESULT_OK.
     */
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    /**
     * consume throws this when no owned purchase matches the SKU.
     */
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
    /* This helper's own error codes */
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    /**
     * Negative codes come from this helper, not the store, and mark local failures such as
     * unreadable bundles or purchase JSON.
     */
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;

    /* The details the last fetch stored (GooglePlayIabService fills it). */
    public static List<IabSkuDetails> mSkuDetails = new ArrayList<IabSkuDetails>();

    private final Context mContext;
    /**
     * Answers of async work reach the main thread through this, whatever thread the work ran on.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Stays null until the service connects, and becomes null again after a disconnect or dispose.
     */
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    /**
     * Set only after the service reports in-app billing support.
     */
    private boolean mSetupDone = false;
    /**
     * Once set, a connection callback that arrives later is ignored, so a disposed helper does not
     * come back to life.
     */
    private boolean mDisposed = false;
    /**
     * volatile because the worker thread clears it while other threads may read it through
     * isAsyncInProgress.
     */
    private volatile boolean mAsyncInProgress = false;
    /**
     * Used only to name the running operation in the busy error.
     */
    private String mAsyncOperation = "";
    /**
     * Set only while a purchase screen is pending; handleActivityResult uses it to tell its own
     * result apart from others.
     */
    private OnIabPurchaseFinishedListener mPurchaseListener;
    /**
     * Kept so that a failed or cancelled purchase can still be reported with the type and SKU that
     * were asked for.
     */
    private String mPurchasingItemType;
    private String mPurchasingSku;

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(IabPurchase purchase, IabResult result);
    }

    public GoogleIabHelper() {
        mContext = PFPay.getAppContext();
    }

    /**
     * The listener is called right away with BILLING_UNAVAILABLE when the service can't be
     * resolved or bound; otherwise it is called later from onServiceConnected.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        // Resolving first means no bind is attempted on a device where no package answers the
        // billing intent.
        List<ResolveInfo> services = mContext.getPackageManager().queryIntentServices(intent, 0);
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // dispose may run before the connection arrives; the binder is then neither kept
                // nor reported.
                if (mDisposed) {
                    return;
                }
                mService = IInAppBillingService.Stub.asInterface(service);
                try {
                    // Only support for in-app items is checked; a nonzero code leaves mSetupDone
                    // false.
                    int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), "inapp");
                    if (response != BILLING_RESPONSE_RESULT_OK) {
                        listener.onIabSetupFinished(new IabResult(response, "Billing v3 is not supported."));
                        return;
                    }
                } catch (RemoteException e) {
                    listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up billing."));
                    return;
                }
                mSetupDone = true;
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Drops the binder reference when the service goes away.
                mService = null;
            }
        };
        // bindService is tried only when a service resolved. If either step fails, the connection
        // is dropped so that dispose won't unbind it.
        if (services == null || services.isEmpty()
                || !mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            mServiceConn = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    public boolean isSetupDone() {
        return mSetupDone;
    }

    public boolean isAsyncInProgress() {
        return mAsyncInProgress;
    }

    /**
     * Unbinds only if a bind succeeded. It also marks the helper disposed, so a pending connection
     * callback is ignored, and drops any pending purchase listener.
     */
    public void dispose() {
        mSetupDone = false;
        if (mServiceConn != null) {
            mContext.unbindService(mServiceConn);
            mServiceConn = null;
        }
        mDisposed = true;
        mService = null;
        mPurchaseListener = null;
    }

    private void checkSetupDone(String operation) {
        if (!mSetupDone) {
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
        }
    }

    /**
     * synchronized so that two threads can't both pass the check and take the flag; it throws if
     * setup is missing or another operation holds the flag.
     */
    private synchronized void flagStartAsync(String operation) {
        checkSetupDone(operation);
        if (mAsyncInProgress) {
            throw new IllegalStateException("Can't start async operation (" + operation
                    + ") because another async operation (" + mAsyncOperation + ") is in progress.");
        }
        mAsyncOperation = operation;
        mAsyncInProgress = true;
    }

    /**
     * Runs on the worker thread in runAsync, and on the caller's thread when a purchase ends or
     * fails to start.
     */
    private synchronized void flagEndAsync() {
        mAsyncOperation = "";
        mAsyncInProgress = false;
    }

    /** Work of an asynchronous operation; a failure is thrown. */
    private interface Work {
        void run() throws IabException;
    }

    /** Receives the operation's result on the main thread. */
    private interface Answer {
        void onFinished(IabResult result);
    }

    /**
     * Runs the work off the main thread, then hands its result to the main thread.
     */
    private void runAsync(final String operation, final Work work, final Answer answer) {
        // Runs on the caller's thread, so a busy helper, or one not set up, throws to the caller
        // before any thread starts.
        flagStartAsync(operation);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The result stays OK unless the work throws IabException, whose own result
                // replaces it.
                IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, operation + " finished.");
                try {
                    work.run();
                } catch (IabException e) {
                    result = e.getResult();
                }
                final IabResult finalResult = result;
                // The flag is cleared before the answer is posted, so a listener can start the
                // next operation from its callback.
                flagEndAsync();
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        answer.onFinished(finalResult);
                    }
                });
            }
        }).start();
    }

    public void fetchSkusDetailsAsync(final List<String> skus, final FetchSkusDetailsFinishedListener listener) {
        // The inventory exists before the work runs, so the answer hands it over even after a
        // failure. A failed fetch still holds the queried SKUs, because they are recorded before
        // the call.
        final IabInventory inv = new IabInventory();
        runAsync("fetch skus details", new Work() {
            @Override
            public void run() throws IabException {
                querySkuDetails(skus, inv);
            }
        }, new Answer() {
            @Override
            public void onFinished(IabResult result) {
                listener.onFetchSkusDetailsFinished(result, inv);
            }
        });
    }

    public void restorePurchasesAsync(final RestorePurchasessFinishedListener listener) {
        // On failure the inventory may hold purchases from pages read before the error.
        final IabInventory inv = new IabInventory();
        runAsync("restore purchases", new Work() {
            @Override
            public void run() throws IabException {
                queryPurchases(inv);
            }
        }, new Answer() {
            @Override
            public void onFinished(IabResult result) {
                listener.onRestorePurchasessFinished(result, inv);
            }
        });
    }

    /**
     * Consumes the purchase by its token; a purchase without one (built from a SKU) takes the
     * token of the owned purchase of that SKU.
     */
    public void consume(IabPurchase purchase) throws IabException {
        // Checks setup but does not take the busy flag; consumeAsync takes it through runAsync.
        checkSetupDone("consume");
        String token = purchase.getToken();
        // Example: new IabPurchase("inapp", "gem") has an empty token, so owned purchases are
        // queried and the token of the owned gem purchase is used. If none is owned,
        // ITEM_NOT_OWNED is thrown.
        if (token == null || token.isEmpty()) {
            IabInventory inv = new IabInventory();
            queryPurchases(inv);
            IabPurchase owned = inv.getPurchase(purchase.getSku());
            if (owned == null) {
                throw new IabException(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Item not owned: " + purchase.getSku());
            }
            token = owned.getToken();
        }
        try {
            // A nonzero code becomes an IabException carrying that code, so callers see the
            // store's own reason.
            int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), token);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                throw new IabException(response, "Error consuming sku " + purchase.getSku());
            }
        } catch (RemoteException e) {
            throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming " + purchase.getSku(), e);
        }
    }

    public void consumeAsync(final IabPurchase purchase, final OnConsumeFinishedListener listener) {
        runAsync("consume", new Work() {
            @Override
            public void run() throws IabException {
                consume(purchase);
            }
        }, new Answer() {
            @Override
            public void onFinished(IabResult result) {
                listener.onConsumeFinished(purchase, result);
            }
        });
    }

    /**
     * Starts Play's purchase screen from the activity with REQUEST_CODE; its answer comes back
     * through handleActivityResult. Throws IllegalStateException while another operation runs.
     */
    public void launchPurchaseFlow(Activity act, String sku, String itemType,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        // The flag stays taken until handleActivityResult runs, or is released below if the screen
        // can't be started.
        flagStartAsync("launchPurchaseFlow");
        IabResult failure;
        try {
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, itemType, extraData);
            // Bundle.getInt gives 0 for a missing key, so a bundle without RESPONSE_CODE counts as
            // OK.
            int response = buyIntentBundle.getInt("RESPONSE_CODE");
            if (response == BILLING_RESPONSE_RESULT_OK) {
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                // Stored before the screen starts so that handleActivityResult finds them when the
                // answer comes.
                mPurchaseListener = listener;
                mPurchasingItemType = itemType;
                mPurchasingSku = sku;
                act.startIntentSenderForResult(pendingIntent.getIntentSender(), REQUEST_CODE, new Intent(), 0, 0, 0);
                return;
            }
            failure = new IabResult(response, "Unable to buy item " + sku);
        } catch (IntentSender.SendIntentException e) {
            failure = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
        } catch (RemoteException e) {
            failure = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
        }
        // Every failure path ends here: the flag and listener are cleared, and the listener is
        // called at once with a purchase that carries only the type and SKU.
        mPurchaseListener = null;
        flagEndAsync();
        listener.onIabPurchaseFinished(failure, new IabPurchase(itemType, sku));
    }

    /**
     * @return whether the result was the purchase screen's answer, handed to the listener
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // For another request code, or with no purchase pending, the result is left to the caller.
        if (requestCode != REQUEST_CODE || mPurchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        // Released before the listener runs, so the listener can start a new operation.
        flagEndAsync();
        // A missing intent counts as a cancel, and an intent without RESPONSE_CODE counts as OK.
        // Example: RESULT_OK with code 0 parses the purchase, while RESULT_CANCELED with code 0 is
        // reported as USER_CANCELED (1).
        int response = data == null ? BILLING_RESPONSE_RESULT_USER_CANCELED
                : data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
            try {
                IabPurchase purchase = IabPurchase.fromJson(mPurchasingItemType, data.getStringExtra("INAPP_PURCHASE_DATA"));
                listener.onIabPurchaseFinished(new IabResult(response, "Success"), purchase);
            } catch (JSONException | NullPointerException e) {
                LogUtil.e(TAG, "Failed to parse purchase data: " + e);
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."),
                        new IabPurchase(mPurchasingItemType, mPurchasingSku));
            }
        } else {
            // A screen that closed without RESULT_OK but with code 0 is turned into a user cancel,
            // so it is never read as success.
            if (response == BILLING_RESPONSE_RESULT_OK) {
                response = BILLING_RESPONSE_RESULT_USER_CANCELED;
            }
            listener.onIabPurchaseFinished(new IabResult(response, "Purchase not completed."),
                    new IabPurchase(mPurchasingItemType, mPurchasingSku));
        }
        return true;
    }

    private void querySkuDetails(List<String> skus, IabInventory inv) throws IabException {
        Bundle query = new Bundle();
        // Every SKU is recorded as queried before the call, so even a failed query still lists
        // them.
        query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus));
        for (String sku : skus) {
            inv.addQueriedSku(sku);
        }
        try {
            // Only the in-app item type is queried.
            Bundle details = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), "inapp", query);
            int response = details.getInt("RESPONSE_CODE");
            if (response != BILLING_RESPONSE_RESULT_OK) {
                throw new IabException(response, "Error fetching sku details.");
            }
            // getStringArrayList gives null when DETAILS_LIST is missing; the loop then throws
            // NullPointerException, which is caught below as a bad response.
            for (String json : details.getStringArrayList("DETAILS_LIST")) {
                inv.addSkuDetails(new IabSkuDetails("inapp", json));
            }
        } catch (RemoteException e) {
            throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while fetching sku details.", e);
        } catch (JSONException | NullPointerException e) {
            throw new IabException(IABHELPER_BAD_RESPONSE, "Bad sku details response.", e);
        }
    }

    private void queryPurchases(IabInventory inv) throws IabException {
        // A null token asks for the first page.
        String continueToken = null;
        try {
            do {
                Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), "inapp", continueToken);
                int response = owned.getInt("RESPONSE_CODE");
                if (response != BILLING_RESPONSE_RESULT_OK) {
                    throw new IabException(response, "Error querying owned items.");
                }
                for (String json : owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST")) {
                    // Each owned purchase is stored as inapp together with its purchase token, the
                    // token that consume uses.
                    inv.addPurchase(IabPurchase.fromJson("inapp", json));
                }
                // Pages are read while the store returns a non-empty continuation token. Purchases
                // build up in inv across pages, and a later one with the same SKU replaces the
                // earlier one.
                continueToken = owned.getString("INAPP_CONTINUATION_TOKEN");
            } while (continueToken != null && !continueToken.isEmpty());
        } catch (RemoteException e) {
            throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while querying owned items.", e);
        } catch (JSONException | NullPointerException e) {
            throw new IabException(IABHELPER_BAD_RESPONSE, "Bad owned items response.", e);
        }
    }
}
