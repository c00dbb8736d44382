package com.minelor.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for Google Play's billing service and its purchase screen (a billing service, not
 * rebuilt): billing v3 supported; details of the products it was given; the purchase screen
 * answers unpaid ("user cancelled") unless payNextPurchase() was called, then the product becomes
 * owned under a token it makes; consuming an owned token removes it.
 */
public class PlayBillingService extends IInAppBillingService.Stub {
    private static final String BIND = "com.android.vending.billing.InAppBillingService.BIND";
    private final Application app;
    private final Map<String, String> products = new LinkedHashMap<String, String>();
    private final Map<String, String> owned = new LinkedHashMap<String, String>();
    private final Map<String, String> ownedTokens = new LinkedHashMap<String, String>();
    private boolean payNext = false;
    private int tokens = 0;
    private String buyingSku;
    private String buyingPayload;

    public PlayBillingService(Application app) {
        this.app = app;
    }

    /** Installs it as the Play Store's billing service: resolvable and bindable. */
    public void install() {
        Intent bind = new Intent(BIND).setPackage("com.android.vending");
        ComponentName name = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = name.getPackageName();
        info.serviceInfo.name = name.getClassName();
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, info);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, name, this);
    }

    public synchronized void addProduct(String sku, String price, long priceMicros, String title) throws JSONException {
        products.put(sku, new JSONObject().put("productId", sku).put("type", "inapp").put("price", price)
                .put("price_amount_micros", priceMicros).put("price_currency_code", "USD")
                .put("title", title).put("description", title).toString());
    }

    /** Only a test's own call: the next purchase screen answers paid. */
    public synchronized void payNextPurchase() {
        payNext = true;
    }

    /** The purchase screen's answer, played back to the activity that started it. */
    public void answerPurchaseScreen(Activity purchaser) throws JSONException {
        Intent data = new Intent();
        int resultCode = Activity.RESULT_CANCELED;
        synchronized (this) {
            if (payNext) {
                payNext = false;
                String token = "token-" + (++tokens) + "-" + buyingSku;
                String purchase = new JSONObject().put("productId", buyingSku).put("developerPayload", buyingPayload)
                        .put("purchaseToken", token).put("purchaseState", 0).toString();
                owned.put(buyingSku, purchase);
                ownedTokens.put(token, buyingSku);
                data.putExtra("INAPP_PURCHASE_DATA", purchase);
                resultCode = Activity.RESULT_OK;
            }
            data.putExtra("RESPONSE_CODE", resultCode == Activity.RESULT_OK ? 0 : 1);
        }
        shadowOf(purchaser).callOnActivityResult(shadowOf(purchaser).getLastIntentSenderRequest().requestCode, resultCode, data);
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion >= 3 && "inapp".equals(type) ? 0 : 3;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (products.containsKey(sku)) {
                details.add(products.get(sku));
            }
        }
        Bundle answer = response(0);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        if (!products.containsKey(sku)) {
            return response(4);
        }
        if (owned.containsKey(sku)) {
            return response(7);
        }
        buyingSku = sku;
        buyingPayload = developerPayload;
        Bundle answer = response(0);
        Intent screen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending");
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(app, 0, screen, PendingIntent.FLAG_IMMUTABLE));
        return answer;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle answer = response(0);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>(owned.keySet()));
        // Play also returns INAPP_DATA_SIGNATURE_LIST and only items of the requested type. Here
        // the type and continuationToken are ignored, and all owned items come back in one page.
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(owned.values()));
        return answer;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        String sku = ownedTokens.remove(purchaseToken);
        if (sku == null) {
            return 8;
        }
        owned.remove(sku);
        return 0;
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }
}
