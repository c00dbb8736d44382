package com.tencent.ysdk.framework.hotfix.impl;

import com.tencent.ysdk.libware.file.Logger;

import java.lang.reflect.Method;

import org.junit.Test;

/**
 * Runs on the plain JVM, which, like a device without it, has no YSDK native library (under
 * Robolectric its loading is a no-op).
 */
public class DefaultSoTest {
    @Test
    public void missingDefaultLibraryDoesNotEscape() throws Exception {
        // Android's log is native here; level 0 writes nothing.
        Logger.init(null, "", "0");
        // loadDefaultSo is private and is called by reflection; anything it throws comes back
        // wrapped by invoke and fails the test.
        Method loadDefaultSo = PatchManager.class.getDeclaredMethod("loadDefaultSo");
        loadDefaultSo.setAccessible(true);
        loadDefaultSo.invoke(new PatchManager());
    }
}
