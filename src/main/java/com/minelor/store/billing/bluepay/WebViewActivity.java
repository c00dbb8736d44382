/*
 * Shows a web page full-screen in its own activity, launched from the main activity with the URL
 * passed as the urlString intent extra. The static sWebViewActivity field points at the live
 * instance from onCreate until onDestroy. The static helpers use it to refuse a second show, to
 * finish the page and to report whether it is shown. Links on the page that start with sms go to
 * the system messaging app, and when the user comes back the activity closes itself.
 */
package com.minelor.store.billing.bluepay;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.minelor.store.PFPay;

public class WebViewActivity extends Activity {
    private WebView mWebView = null;

    /**
     * Country of the main activity's current locale, e.g. US, or an empty string when no main
     * activity is set.
     */
    public static String WebViewCurrentCountryCode() {
        Activity mainActivity = PFPay.getMainActivity();
        if (null != mainActivity) {
            return  mainActivity.getResources().getConfiguration().locale.getCountry();
        }

        return  "";
    }

    /**
     * Returns false without launching when there is no main activity or an instance is already
     * alive; true only means the launch was requested.
     */
    public static boolean WebViewShowWithUrlString(String urlString) {
        Activity mainActivity = PFPay.getMainActivity();
        if (null == mainActivity) {
            return false;
        }

        if (null != sWebViewActivity) {
            return false;
        }

        Intent intent = new Intent(mainActivity, WebViewActivity.class);
        intent.putExtra("urlString", urlString);
        mainActivity.startActivity(intent);
        return true;
    }

    public static boolean WebViewRemove() {
        if (null != sWebViewActivity) {
            sWebViewActivity.finish();
            return true;
        }

        return false;
    }

    public static boolean WebViewShown() {
        return null != sWebViewActivity;
    }

    public static void WebViewFinilize() {
        WebViewRemove();
    }

    public static boolean WebViewInitialize() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sWebViewActivity = this;

        mWebView = new WebView(this);
        setContentView(mWebView);

        bridgeWebPage(mWebView);

        Intent intent = getIntent();
        String urlString = intent.getStringExtra("urlString");
        if (null != urlString) {
            mWebView.loadUrl(urlString);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Set once an sms link has been handed off, so returning from the messaging app closes the
        // page instead of showing it again.
        if (mSmsActivityOpened) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        sWebViewActivity = null;
    }

    private boolean mSmsActivityOpened = false;

    private void bridgeWebPage(WebView webView) {
        WebSettings webSettings = webView.getSettings();
        // JavaScript is turned on so the loaded page's scripts run.
        webSettings.setJavaScriptEnabled(true);

        webView.setWebViewClient(new WebViewClient() {
            private boolean handleSmsUrl(String urlString) {
                // Any URL beginning with sms, such as sms:12345, goes to the system with
                // ACTION_SENDTO and is not loaded. Returning true tells the WebView to skip it;
                // false lets it load normally.
                if (null != urlString && urlString.startsWith("sms")) {
                    Uri smsUri = Uri.parse(urlString);
                    Intent intent = new Intent(Intent.ACTION_SENDTO, smsUri);
                    startActivity(intent);
                    mSmsActivityOpened = true;
                    return true;
                }
                return false;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (handleSmsUrl(url)) {
                    return true;
                }
                return false;
            }

            // Newer devices call this request-based variant instead of the string one, so both
            // route to the same sms check.
            @TargetApi(Build.VERSION_CODES.N)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String urlString = request.getUrl().toString();
                if (handleSmsUrl(urlString)) {
                    return true;
                }
                return false;
            }
        });
    }

    private static WebViewActivity sWebViewActivity = null;
}
