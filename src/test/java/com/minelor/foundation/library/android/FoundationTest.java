/*
 * Runs Foundation under Robolectric with a Unity activity and checks the list of open UUIDs it
 * reports to the game. The tests cover where that list is kept with and without storage
 * permission, the permission request flow, the background OAID lookup, and the locale codes. Each
 * test starts with ANDROID_ID set to id-1 and reads the game-side calls through NativeCalls.
 */
package com.minelor.foundation.library.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.provider.Settings;

import com.minelor.host.NativeCalls;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Scanner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class FoundationTest {
    private Activity unity;
    private ShadowApplication app;

    @Before
    public void launch() {
        unity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        app = shadowOf(unity.getApplication());
        setAndroidId("id-1");
        // Takes the calls recorded while launching, so each test's assertions see only calls made
        // by the test.
        NativeCalls.take();
    }

    private void setAndroidId(String id) {
        Settings.Secure.putString(unity.getContentResolver(), Settings.Secure.ANDROID_ID, id);
    }

    /**
     * Requests the list and returns the recorded calls as text, such as
     * "[Foundation.responseOpenUUIDs[id-1]]".
     */
    private String openUUIDs(boolean needPermission) {
        Foundation.requestOpenUUIDs(needPermission);
        return NativeCalls.take().toString();
    }

    /**
     * Per-package file under the external storage root, which the grant test seeds and reads back.
     */
    private File externalFile() {
        return new File(Environment.getExternalStorageDirectory(),
                "MINELOR-TF-STORAGE/" + unity.getPackageName() + "/MINELOR-TF-UUIDs");
    }

    @Test
    public void openUUIDsKeepTheCurrentAndroidIdFirstInInternalStorage() {
        // Asking twice must not duplicate id-1. After ANDROID_ID changes, the current id comes
        // first and the older one follows.
        assertEquals("[Foundation.responseOpenUUIDs[id-1]]", openUUIDs(false));
        assertEquals("[Foundation.responseOpenUUIDs[id-1]]", openUUIDs(false));
        setAndroidId("id-2");
        assertEquals("[Foundation.responseOpenUUIDs[id-2,id-1]]", openUUIDs(false));
        // Without the permission nothing is written to external storage.
        assertFalse(externalFile().exists());
    }

    @Test
    public void grantedStorageMergesTheExternalFileAndWritesBoth() throws Exception {
        openUUIDs(false);
        externalFile().getParentFile().mkdirs();
        FileWriter writer = new FileWriter(externalFile());
        // Seeds an older id plus one already known, to check that merging keeps id-1 only once.
        writer.write("id-0,id-1");
        writer.close();
        app.grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        setAndroidId("id-2");

        String response = openUUIDs(true);
        assertTrue(response, response.startsWith("[Foundation.responseOpenUUIDs[id-2,"));
        String written = new Scanner(externalFile()).nextLine();
        // Compared as sets, since only the current id's position is fixed. Three distinct entries
        // show that the duplicate was dropped.
        assertEquals(new HashSet<String>(Arrays.asList("id-2", "id-1", "id-0")),
                new HashSet<String>(Arrays.asList(written.split(","))));
        assertTrue(response.contains(written));
        app.denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With the permission withdrawn the merged list still comes back, so it was also saved in
        // internal storage.
        assertTrue(openUUIDs(false).contains(written));
    }

    @Test
    public void missingPermissionAsksThroughTheActivityThenAnswers() {
        // No answer yet, because the request waits for the user's decision in
        // StoragePermissionActivity.
        assertEquals("[]", openUUIDs(true));
        Intent asked = app.getNextStartedActivity();
        assertEquals(StoragePermissionActivity.class.getName(), asked.getComponent().getClassName());
        StoragePermissionActivity activity =
                Robolectric.buildActivity(StoragePermissionActivity.class, asked).setup().get();
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        // -1 is PackageManager.PERMISSION_DENIED. On denial the game still gets the internally
        // stored list, and the activity closes.
        activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {-1});
        assertEquals("[Foundation.responseOpenUUIDs[id-1]]", NativeCalls.take().toString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void huaweiOaidArrivesFromTheBackgroundTask() throws Exception {
        Foundation.localeLanguageCode();
        // Polls up to 300 times at 10 ms, about 3 seconds, because the OAID is filled in by a
        // background task.
        for (int i = 0; i < 300 && Foundation.getHWOAID().isEmpty(); i++) {
            Thread.sleep(10);
        }
        assertEquals(36, Foundation.getHWOAID().length());
    }

    @Test
    @Config(qualifiers = "fr-rCA")
    public void localeCodesComeFromTheActivityConfiguration() {
        // The fr-rCA qualifier sets the configuration locale, so both codes must be read from the
        // activity's configuration.
        assertEquals("CA", Foundation.localeCountryCode());
        assertEquals("fr", Foundation.localeLanguageCode());
    }
}
