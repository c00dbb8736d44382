/*
 * Checks which activity and application context PFPay exposes, and how it looks up app string
 * resources by name.
 */
package com.minelor.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PFPayTest {

    @Test
    public void mainActivityIsUnitysUntilInitializedWithAnother() {
        Activity unity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        // Passing null falls back to the running Unity activity.
        PFPay.initialize(null);
        assertSame(unity, PFPay.getMainActivity());
        assertSame(unity.getApplicationContext(), PFPay.getAppContext());
        Activity other = Robolectric.buildActivity(Activity.class).setup().get();
        PFPay.initialize(other);
        assertSame(other, PFPay.getMainActivity());
        // Resets the static main activity to the Unity default, so later tests do not inherit the
        // other activity.
        PFPay.initialize(null);
    }

    @Test
    public void stringResourceByNameOrEmpty() {
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        PFPay.initialize(null);
        // A known name returns the resource text. An unknown one returns an empty string rather
        // than null or an exception.
        assertEquals("wx0123456789abcdef", PFPay.getStringResourceOfApp("WXAppID"));
        assertEquals("", PFPay.getStringResourceOfApp("NoSuchName"));
    }
}
