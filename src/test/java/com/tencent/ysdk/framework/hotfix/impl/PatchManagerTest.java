/*
 * Tests how PatchManager.init handles patch entries saved in the YSDK_PATCH preferences. Each test
 * stores a JSON array of entries whose downloadUrl points at a file in the cache dir holding SO,
 * calls init, and waits for queued downloads. It then checks getLoadResults, getPatchState, the
 * files in the files dir or at getSoPath, and the stored flags. setUp clears the singleton by
 * reflection and rewrites the served file, so each test starts with a fresh manager. Entries that
 * sign other bytes than SO exercise the MD5 check against the download.
 */
package com.tencent.ysdk.framework.hotfix.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import com.tencent.ysdk.libware.download.DownloadManager;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.URL;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PatchManagerTest {
    /**
     * The served file always holds SO; JAR is the other content, used for present files or
     * mismatched signatures.
     */
    private static final byte[] SO = "patched so".getBytes();
    private static final byte[] JAR = "patched jar".getBytes();
    private Context context;
    private File served;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Nulls the private static instance so getInstance builds a new manager; otherwise state
        // from an earlier test would carry over. One test calls setUp again mid-way to act as a
        // second run.
        Field instance = PatchManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        served = write(new File(context.getCacheDir(), "served"), SO);
    }

    private static File write(File file, byte[] bytes) throws Exception {
        FileOutputStream out = new FileOutputStream(file);
        out.write(bytes);
        out.close();
        return file;
    }

    /**
     * Gives the MD5 as 32 lowercase hex digits. BigInteger with signum 1 reads the digest as
     * positive, and %032x puts back the leading zeros BigInteger drops.
     */
    private static String md5(byte[] bytes) throws Exception {
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
    }

    /**
     * Same signatures as in StartExample, but with the literal "1.3.9" where StartExample uses
     * PatchManager.getVersion(). Since the download always serves SO, passing any other bytes
     * gives an entry whose MD5 cannot match the download.
     */
    private JSONObject patch(String fileName, byte[] bytes, int updateType) throws Exception {
        String md5 = md5(bytes);
        return new JSONObject().put("fileName", fileName).put("updateType", updateType)
                .put("fileSignature", Base64.encodeToString(md5.getBytes(), Base64.NO_WRAP))
                .put("versionSignature", md5((md5 + "1.3.9").getBytes()))
                .put("downloadUrl", served.toURI().toString());
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences("YSDK_PATCH", Context.MODE_PRIVATE);
    }

    private PatchManager init(JSONObject... patches) throws Exception {
        // commit writes synchronously, so the entries are stored before init runs.
        prefs().edit().putString("YSDK_PATCH_ITEM", new JSONArray(java.util.Arrays.asList(patches)).toString()).commit();
        PatchManager manager = PatchManager.getInstance();
        manager.init(context);
        // Waits on the future of a download to a path that does not exist. The tests use it as a
        // barrier, taking downloads that init queued earlier as done once it returns.
        DownloadManager.getInstance().download(new URL("file:///nothing"), "/nothing", "").get();
        return manager;
    }

    /**
     * Builds the expected getLoadResults map. defaultDex is always "0", and the arguments add key
     * and value pairs: results("hasFix", "1") gives {defaultDex=0, hasFix=1}. An odd count throws
     * ArrayIndexOutOfBoundsException.
     */
    private static Map<String, String> results(String... pairs) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("defaultDex", "0");
        for (int i = 0; i < pairs.length; i += 2) {
            map.put(pairs[i], pairs[i + 1]);
        }
        return map;
    }

    @Test
    public void noSavedPatchLoadsTheDefaults() {
        PatchManager manager = PatchManager.getInstance();
        manager.init(context);
        assertEquals(results("hasFix", "0"), manager.getLoadResults());
        assertEquals(0, manager.getPatchState());
        assertTrue(new File(context.getDir("dex", Context.MODE_PRIVATE), "ysdk_hackdex.jar").length() > 0);
        // The default true means this passes only if init really stored false.
        assertFalse(prefs().getBoolean("YSDK_PATCH_RESULT", true));
    }

    @Test
    public void missingSoPatchIsDownloadedWhenItsMd5Matches() throws Exception {
        // No libYSDK.so is in the files dir yet, so the entry's download must bring SO to
        // getSoPath.
        PatchManager manager = init(patch("libYSDK.so", SO, 1));
        assertEquals(results("hasFix", "1", "skipFix", "0"), manager.getLoadResults());
        assertArrayEquals(SO, Files.readAllBytes(new File(manager.getSoPath()).toPath()));
    }

    @Test
    public void downloadWithAnotherMd5LeavesNoFile() throws Exception {
        // The entry signs JAR while the server sends SO, so the download fails the MD5 check and
        // no file may remain at getSoPath.
        PatchManager manager = init(patch("libYSDK.so", JAR, 3));
        assertFalse(new File(manager.getSoPath()).exists());
    }

    @Test
    public void presentSoWithAnotherMd5IsDeletedAndDownloadedAgain() throws Exception {
        // A present libYSDK.so holding JAR does not match the entry's MD5. The test expects loadSo
        // "3", and the file at getSoPath must hold SO after the download.
        write(new File(context.getFilesDir(), "libYSDK.so"), JAR);
        PatchManager manager = init(patch("libYSDK.so", SO, 1));
        assertEquals("3", manager.getLoadResults().get("loadSo"));
        assertArrayEquals(SO, Files.readAllBytes(new File(manager.getSoPath()).toPath()));
    }

    @Test
    public void soThatFailsToLoadIsSkippedOnTheNextRun() throws Exception {
        // The present so matches, so the load step is reached. The test expects loadSo "0", state
        // 4 and YSDK_PATCH_RESULT stored true; the default false makes that assertion need a real
        // write.
        write(new File(context.getFilesDir(), "libYSDK.so"), SO);
        PatchManager manager = init(patch("libYSDK.so", SO, 1));
        assertEquals("0", manager.getLoadResults().get("loadSo"));
        assertEquals(4, manager.getPatchState());
        assertTrue(prefs().getBoolean("YSDK_PATCH_RESULT", false));

        // setUp resets the singleton but leaves preferences alone, so the second init sees the
        // flag from the first run. It then reports skipFix "1" with no loadSo entry.
        setUp();
        manager = init(patch("libYSDK.so", SO, 1));
        assertEquals(results("hasFix", "1", "skipFix", "1"), manager.getLoadResults());
        assertEquals(4, manager.getPatchState());
    }

    @Test
    public void jarPatchThatNoDexRuntimeLoadsIsDropped() throws Exception {
        // A jar patch with a matching MD5 is expected to give loadJar "0", state 2, and the jar
        // deleted from the files dir.
        File jar = write(new File(context.getFilesDir(), "ysdk_patchdex.jar"), JAR);
        PatchManager manager = init(patch("ysdk_patchdex.jar", JAR, 1));
        assertEquals("0", manager.getLoadResults().get("loadJar"));
        assertEquals(2, manager.getPatchState());
        assertFalse(jar.exists());
    }

    @Test
    public void updateTypesAndFileTypesOutsideTheRules() throws Exception {
        File so = write(new File(context.getFilesDir(), "libYSDK.so"), SO);
        // Three entries: the so with updateType 2, the jar with updateType 5, and readme.txt with
        // 1. The present so is expected to be deleted, the unknown file name recorded as
        // parsePatch badFile, and type 5 as loadFix badUpdateType:5.
        PatchManager manager = init(patch("libYSDK.so", SO, 2), patch("ysdk_patchdex.jar", JAR, 5),
                patch("readme.txt", JAR, 1));
        assertFalse(so.exists());
        assertEquals(results("hasFix", "1", "skipFix", "0", "parsePatch", "badFile",
                "loadFix", "badUpdateType:5"), manager.getLoadResults());
        boolean defaultSoLoaded = false;
        // The default so load shows only as a log message under tag "YSDK Fix", so Robolectric's
        // captured log is searched for it. |= keeps the flag true once any item matches.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("YSDK Fix")) {
            defaultSoLoaded |= item.msg.equals("YSDKSo module is OK");
        }
        assertTrue(defaultSoLoaded);
    }
}
