package com.minelor.host;

import com.minelor.foundation.library.android.Foundation;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The game's native side of Foundation (see NativeCalls). */
@Implements(Foundation.class)
public class ShadowFoundation {
    @Implementation
    protected static void responseOpenUUIDs(String uuids) {
        NativeCalls.record("Foundation.responseOpenUUIDs", uuids);
    }
}
