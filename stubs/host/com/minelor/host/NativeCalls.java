package com.minelor.host;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the game's native side (Unity's scripts): the shadows beside this class receive the
 * plug-ins' native calls under Robolectric and record them here, one line per call.
 */
public class NativeCalls {
    private static final List<String> calls = new ArrayList<String>();

    public static synchronized void record(String method, Object... args) {
        calls.add(method + Arrays.deepToString(args));
    }

    /** The calls recorded since the last take, which are then forgotten. */
    public static synchronized List<String> take() {
        List<String> taken = new ArrayList<String>(calls);
        calls.clear();
        return taken;
    }

    /**
     * Runs the main looper while the plug-ins' threads work, until count calls arrived (or three
     * seconds passed, and at least 50 ms); returns them and forgets them.
     */
    public static List<String> await(int count) throws InterruptedException {
        List<String> taken = new ArrayList<String>();
        for (int i = 0; i < 300 && (taken.size() < count || i < 5); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            taken.addAll(take());
            Thread.sleep(10);
        }
        return taken;
    }
}
