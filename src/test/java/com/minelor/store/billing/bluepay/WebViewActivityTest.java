/*
 * Drives WebViewActivity's static controls through one page's life. Only one page may be shown at
 * a time, ordinary links load inside the view, sms: links leave as SENDTO intents, and returning
 * from the background closes the page.
 */
package com.minelor.store.billing.bluepay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.minelor.store.PFPay;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    @Test
    public void oneWebPageAtATimeWithSmsLinksHandedOut() {
        Activity unity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        PFPay.initialize(null);
        ShadowApplication app = shadowOf(unity.getApplication());
        // There is nothing to remove before any page is shown.
        assertFalse(WebViewActivity.WebViewRemove());

        assertTrue(WebViewActivity.WebViewShowWithUrlString("https://pay.example.com/a"));
        ActivityController<WebViewActivity> page =
                Robolectric.buildActivity(WebViewActivity.class, app.getNextStartedActivity()).setup();
        // The WebView is the first child of the content view.
        WebView web = (WebView) ((ViewGroup) page.get().findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://pay.example.com/a", shadowOf(web).getLastLoadedUrl());
        assertTrue(WebViewActivity.WebViewShown());
        // A second show while a page is up is refused and starts no activity.
        assertFalse(WebViewActivity.WebViewShowWithUrlString("https://pay.example.com/b"));
        assertEquals(null, app.getNextStartedActivity());

        // false keeps an https link inside the WebView. true means the sms: link was handled
        // outside it by the intent checked next.
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://pay.example.com/c"));
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "sms:10086?body=X"));
        Intent sms = app.getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("sms:10086?body=X", sms.getDataString());
        // Coming back from the background finishes the page rather than showing it again.
        page.pause().stop().restart();
        assertTrue(page.get().isFinishing());

        page.destroy();
        // Destroying the activity clears the shown state, so a removal again has nothing to do.
        assertFalse(WebViewActivity.WebViewShown());
        assertFalse(WebViewActivity.WebViewRemove());
    }
}
