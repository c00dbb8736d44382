/*
 * Drives the plug-ins step by step from run, one private method each, and prints results rather
 * than asserting them. All steps share the UnityPlayerActivity and its Application held in fields.
 * Robolectric state carries from one step to the next: started-activity intents, granted
 * permissions and the ANDROID_ID setting. Steps that wait on other threads use bounded waits,
 * either sleep loops or queue polls with a timeout, so a result that never comes prints as empty,
 * null or "nothing" instead of hanging.
 */
package com.minelor.waronwheels.gplay;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.minelor.foundation.library.android.Foundation;
import com.minelor.foundation.library.android.StoragePermissionActivity;
import com.minelor.host.NativeCalls;
import com.minelor.host.PlayBillingService;
import com.minelor.host.WechatApp;
import com.minelor.host.YsdkServer;
import com.minelor.store.PFPay;
import com.minelor.store.billing.alipay.AlipayIabService;
import com.minelor.store.billing.bluepay.WebViewActivity;
import com.minelor.store.billing.google.GooglePlayIabService;
import com.minelor.store.billing.wechat.WechatIabService;
import com.minelor.waronwheels.gplay.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.ysdk.framework.hotfix.impl.PatchManager;
import com.tencent.yybsdk.apkpatch.ApkPatchManager;
import com.tencent.yybsdk.apkpatch.PatchStateListener;
import com.tencent.yybsdk.apkpatch.PatchTask;
import com.tencent.ysdk.framework.request.RequestListener;
import com.tencent.ysdk.libware.encrypt.Md5Util;
import com.tencent.ysdk.module.user.impl.wx.request.WxLoginResponse;
import com.tencent.ysdk.module.user.impl.wx.request.WxVerifyCodeRequest;
import com.tencent.ysdk.module.user.impl.wx.request.WxVerifyLoginRequest;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import io.sigpipe.jbsdiff.Diff;

import oicq.wlogin_sdk.packet.LoginPacketV16;
import oicq.wlogin_sdk.packet.LoginPacketV17;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

/**
 * The start example, not a test: Android launches Unity's activity, then the plug-ins are called
 * as the game's scripts call them; each result and each native call back to the game is printed.
 * Run: mvn -q test -Dtest=StartExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    /**
     * Set once in run and used by every step. Robolectric's shadow of app records the activities
     * started and the permissions granted across all steps.
     */
    private Activity unity;
    private Application app;

    @Test
    public void run() throws Exception {
        unity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        app = unity.getApplication();
        // Set before any plug-in call. deviceInfo later writes a second value before its
        // denied-permission request, so that request sees a different ANDROID_ID from the earlier
        // ones.
        Settings.Secure.putString(unity.getContentResolver(), Settings.Secure.ANDROID_ID, "5f2c9e1a7b3d4c60");
        // context runs first because it initializes PFPay with the Unity activity. Each later step
        // takes from the Application shadow only the intents its own calls started, so the order
        // of steps matters.
        context();
        deviceInfo();
        webPage();
        googlePlay();
        wechatPay();
        alipay();
        hotfix();
        wxLogin();
        loginPackets();
        apkPatch();
    }

    private void context() {
        System.out.println("== Context (PFPay)");
        print("initialize", PFPay.initialize(unity));
        print("getAppContext", PFPay.getAppContext());
        print("getStringResourceOfApp(WXAppID)", PFPay.getStringResourceOfApp("WXAppID"));
        // Quoted so that an empty result is still visible in the output as two quotes.
        print("getStringResourceOfApp(NoSuchName)", "\"" + PFPay.getStringResourceOfApp("NoSuchName") + "\"");
        print("getAppDir", PFPay.getAppDir());
        print("getExternalDocDir", PFPay.getExternalDocDir());
    }

    private void deviceInfo() throws Exception {
        System.out.println("== Device info (Foundation)");
        print("localeCountryCode", Foundation.localeCountryCode());
        print("localeLanguageCode", Foundation.localeLanguageCode());
        // Polls every 10 ms, at most 200 times (about 2 seconds), until getHWOAID is non-empty.
        // After the last try it prints whatever is there, possibly empty.
        for (int i = 0; i < 200 && Foundation.getHWOAID().isEmpty(); i++) {
            Thread.sleep(10);
        }
        print("getHWOAID", Foundation.getHWOAID());
        // This first call runs before any UUID file exists on external storage and before storage
        // permission is granted.
        Foundation.requestOpenUUIDs(false);
        print("requestOpenUUIDs(false), first run", NativeCalls.take());

        // An earlier install of the game left its UUIDs on external storage.
        File external = new File(Environment.getExternalStorageDirectory(),
                "MINELOR-TF-STORAGE/" + app.getPackageName() + "/MINELOR-TF-UUIDs");
        // Creates MINELOR-TF-STORAGE/<package> first; FileWriter cannot create missing parent
        // directories.
        external.getParentFile().mkdirs();
        FileWriter writer = new FileWriter(external);
        writer.write("0a1b2c3d4e5f6071");
        writer.close();
        ShadowApplication shadowApp = shadowOf(app);
        // Granted before the request, so this call takes the granted path. Reading the file's
        // first line afterwards shows whether the call left it as written or changed it.
        shadowApp.grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Foundation.requestOpenUUIDs(true);
        print("requestOpenUUIDs(true), granted", NativeCalls.take());
        print("  external file now", new java.util.Scanner(external).nextLine());

        // With the permission denied and ANDROID_ID changed, this request is expected to start an
        // activity. If nothing is started, getNextStartedActivity returns null and the next line
        // throws.
        shadowApp.denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Settings.Secure.putString(unity.getContentResolver(), Settings.Secure.ANDROID_ID, "77e0d41c9a2b3f58");
        Foundation.requestOpenUUIDs(true);
        Intent asked = shadowApp.getNextStartedActivity();
        print("requestOpenUUIDs(true), not granted: started", asked.getComponent().getShortClassName());
        // Robolectric only records a started intent, so the activity is built from it by hand. Its
        // shadow then records the permissions it asked for.
        StoragePermissionActivity permission =
                Robolectric.buildActivity(StoragePermissionActivity.class, asked).setup().get();
        print("  permission asked", java.util.Arrays.toString(
                shadowOf(permission).getLastRequestedPermission().requestedPermissions));
        // Robolectric does not answer permission requests on its own. The grant is therefore set
        // on the shadow first, then the result is delivered by hand; 0 is
        // PackageManager.PERMISSION_GRANTED.
        shadowApp.grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        permission.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {0});
        print("  answered granted", NativeCalls.take());
        print("  permission activity finished", permission.isFinishing());
    }

    private void webPage() {
        System.out.println("== Web payment page (WebViewActivity)");
        // The show call only records a start of WebViewActivity. The intent is taken from the
        // shadow and the activity is built from it.
        print("WebViewShowWithUrlString", WebViewActivity.WebViewShowWithUrlString("https://pay.example.com/order?id=42"));
        Intent shown = shadowOf(app).getNextStartedActivity();
        ActivityController<WebViewActivity> page = Robolectric.buildActivity(WebViewActivity.class, shown).setup();
        // The WebView is found as the first child of the content view, so this relies on the
        // activity setting it as its content.
        WebView web = (WebView) ((ViewGroup) page.get().findViewById(android.R.id.content)).getChildAt(0);
        print("  page loads", shadowOf(web).getLastLoadedUrl());
        print("WebViewShown", WebViewActivity.WebViewShown());
        // Called while a page is already showing, so the printed result shows how a second request
        // is treated.
        print("WebViewShowWithUrlString again", WebViewActivity.WebViewShowWithUrlString("https://pay.example.com/other"));
        // Asks the page's WebViewClient directly about an sms: link. The boolean says whether the
        // web view kept the link for itself; any intent that was started is read next.
        print("  sms link kept from the web view", shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "sms:10086?body=PAY42"));
        Intent sms = shadowOf(app).getNextStartedActivity();
        print("  handed to the messaging app", sms.getAction() + " " + sms.getData());
        // After WebViewRemove the page's isFinishing is printed. Robolectric does not advance a
        // finishing activity's lifecycle, so destroy is driven by hand, and WebViewShown is read
        // again once the page is destroyed.
        print("WebViewRemove", WebViewActivity.WebViewRemove());
        print("  page finishing", page.get().isFinishing());
        page.destroy();
        print("WebViewShown", WebViewActivity.WebViewShown());
        print("WebViewCurrentCountryCode", WebViewActivity.WebViewCurrentCountryCode());
    }

    private void googlePlay() throws Exception {
        System.out.println("== Google Play billing (GooglePlayIabService)");
        // Checked once before install and once after, so the two prints show what installing the
        // Play Store changes.
        print("checkAvailableOnThisDevice, no Play Store", GooglePlayIabService.checkAvailableOnThisDevice());
        PlayBillingService play = new PlayBillingService(app);
        // Each price is given as display text and as micros (millionths of the unit), the form
        // Play billing uses: 990000 is 0.99.
        play.addProduct("gems_100", "$0.99", 990000, "100 gems");
        play.addProduct("gems_550", "$4.99", 4990000, "550 gems");
        play.install();
        print("checkAvailableOnThisDevice, Play Store installed", GooglePlayIabService.checkAvailableOnThisDevice());
        print("initialize", GooglePlayIabService.initialize());
        print("  native", NativeCalls.await(1));
        // gems_9999 was never added, so the details request also covers an unknown SKU.
        print("fetchSkuDetails(gems_100, gems_550, gems_9999)",
                GooglePlayIabService.fetchSkuDetails(java.util.Arrays.asList("gems_100", "gems_550", "gems_9999")));
        print("  native", NativeCalls.await(1));
        print("purchase(gems_100, inapp)", GooglePlayIabService.purchase("gems_100", "inapp"));
        // purchase is expected to send no native call by itself. The results arrive only once the
        // started IabActivity is built and answered.
        NativeCalls.await(0);
        Intent purchaseIntent = shadowOf(app).getNextStartedActivity();
        ActivityController<GooglePlayIabService.IabActivity> purchase =
                Robolectric.buildActivity(GooglePlayIabService.IabActivity.class, purchaseIntent).setup();
        print("  started", purchaseIntent.getComponent().getShortClassName());
        // The screen is answered without payment; two native calls are then awaited.
        play.answerPurchaseScreen(purchase.get());
        print("  purchase screen answered unpaid; native", NativeCalls.await(2));
        print("  purchase activity finishing", purchase.get().isFinishing());
        // Robolectric does not finish a finishing activity's lifecycle by itself. The activity is
        // taken through pause, stop and destroy before the service is destroyed.
        purchase.pause().stop().destroy();
        GooglePlayIabService.destroy();
        print("destroy; native", NativeCalls.await(0));
    }

    private void wechatPay() throws Exception {
        System.out.println("== WeChat pay (WechatIabService)");
        WechatIabService.initialize();
        print("checkAvailableOnThisDevice (no WeChat app)", WechatIabService.checkAvailableOnThisDevice());
        // Carries the five keys purchase needs. The second call's replace renames sign to
        // unsigned, leaving the object without a sign key.
        String prepay = "{\"mch_id\":\"1900000109\",\"prepay_id\":\"wx2014102720093955\",\"nonce_str\":\"5K8264ILTKCH16CQ\","
                + "\"timestamp\":\"1414561699\",\"sign\":\"C380BEC2BFD727A4B6845133519F3AD6\"}";
        print("purchase(req-1, prepay)", WechatIabService.purchase("req-1", prepay));
        print("purchase(req-2, prepay without sign)", WechatIabService.purchase("req-2", prepay.replace("sign", "unsigned")));
        String extData = "{\"request_id\":\"req-1\",\"mch_id\":\"1900000109\"}";
        // Cancel comes first and OK second. Each answer is the starting intent of a fresh
        // WXPayEntryActivity, and one native call is awaited per answer.
        for (int errCode : new int[] {BaseResp.ErrCode.ERR_USER_CANCEL, BaseResp.ErrCode.ERR_OK}) {
            PayResp resp = new PayResp();
            resp.errCode = errCode;
            resp.extData = extData;
            WXPayEntryActivity entry = Robolectric.buildActivity(WXPayEntryActivity.class, WechatApp.answer(app, resp)).setup().get();
            print("WeChat answers errCode " + errCode + "; native", NativeCalls.await(1));
            print("  WXPayEntryActivity finishing", entry.isFinishing());
        }
        WechatIabService.destroy();
    }

    private void alipay() throws Exception {
        System.out.println("== Alipay (AlipayIabService)");
        // First a JSON prepay with subject and signed_data, then plain form text. For the second,
        // await(0) expects no native call.
        print("purchase(req-3, prepay)", AlipayIabService.purchase("req-3",
                "{\"subject\":\"550 gems\",\"signed_data\":\"app_id=2021000000000000&biz_content=%7B%7D&sign=abc\"}"));
        print("  native", NativeCalls.await(1));
        print("purchase(req-4, not JSON)", AlipayIabService.purchase("req-4", "subject=550 gems"));
        print("  native", NativeCalls.await(0));
    }

    private void hotfix() throws Exception {
        System.out.println("== Hotfix (PatchManager)");
        // The SDK's cloud config saved a so patch that is not on disk yet; this machine serves it.
        File served = new File(app.getCacheDir(), "served-libYSDK.so");
        // The patch entry's downloadUrl is this file's file: URI, so the download reads it
        // locally.
        FileWriter so = new FileWriter(served);
        so.write("a patched libYSDK.so");
        so.close();
        // fileSignature is the Base64 of the MD5 hex text. versionSignature is the MD5 of that hex
        // followed by PatchManager.getVersion().
        String md5 = Md5Util.getFileMd5(served);
        JSONObject patch = new JSONObject().put("fileName", "libYSDK.so").put("updateType", 1)
                .put("fileSignature", Base64.encodeToString(md5.getBytes(), Base64.NO_WRAP))
                .put("versionSignature", Md5Util.getMd5(md5 + PatchManager.getVersion()))
                .put("downloadUrl", served.toURI().toString());
        // Stored as a one-entry JSON array under the preferences name and key that
        // PatchManagerTest also writes before init. commit writes synchronously, before init runs.
        app.getSharedPreferences("YSDK_PATCH", 0).edit()
                .putString("YSDK_PATCH_ITEM", new JSONArray().put(patch).toString()).commit();
        PatchManager manager = PatchManager.getInstance();
        manager.init(app);
        print("init: getLoadResults", manager.getLoadResults());
        print("getPatchState", manager.getPatchState());
        File downloaded = new File(manager.getSoPath());
        // Polls every 10 ms, at most 500 times (about 5 seconds), for the file at getSoPath.
        // Comparing MD5s then shows whether the downloaded bytes equal the served file.
        for (int i = 0; i < 500 && !downloaded.exists(); i++) {
            Thread.sleep(10);
        }
        print("downloaded to getSoPath", downloaded.exists() ? downloaded + ", md5 "
                + Md5Util.getFileMd5(downloaded) + (md5.equals(Md5Util.getFileMd5(downloaded)) ? " (right)" : " (wrong)") : "nothing");
    }

    private void wxLogin() throws Exception {
        System.out.println("== WeChat login requests (WxVerifyCodeRequest, WxVerifyLoginRequest)");
        YsdkServer server = new YsdkServer();
        // Points the requests at the local YsdkServer. The property is cleared at the end of the
        // step.
        System.setProperty("YSDK_URL", server.baseUrl());
        // Capacity 1: each answer is polled before the next request is sent. add throws
        // IllegalStateException if a second answer arrives while one is still queued.
        final BlockingQueue<Object> answers = new ArrayBlockingQueue<Object>(1);
        RequestListener<WxLoginResponse> listener = new RequestListener<WxLoginResponse>() {
            @Override
            public void onResponse(WxLoginResponse response) {
                answers.add(response);
            }
        };
        new WxVerifyCodeRequest("", "061Ab2ll2", 1, listener).send();
        // poll waits up to 10 seconds and gives null if no answer came.
        print("code request", answers.poll(10, TimeUnit.SECONDS));
        // queries holds what the server received, in order: the code request at index 0, the login
        // request at index 1.
        print("  server got", server.queries.get(0));
        new WxVerifyLoginRequest(1, "o1d2e3", "atk/1 2", "rtk+3", "store", 1, listener).send();
        print("login request", answers.poll(10, TimeUnit.SECONDS));
        print("  server got", server.queries.get(1));
        server.stop();
        // Binds a free port and closes it at once, so the URL names a port where nothing listens.
        // The third request shows what the listener gets when the connection fails, or prints null
        // if it gets nothing within 10 seconds.
        ServerSocket closed = new ServerSocket(0);
        System.setProperty("YSDK_URL", "http://127.0.0.1:" + closed.getLocalPort());
        closed.close();
        new WxVerifyLoginRequest(1, "o1d2e3", "atk", "rtk", "store", 1, listener).send();
        print("login request, nothing listening", answers.poll(10, TimeUnit.SECONDS));
        System.clearProperty("YSDK_URL");
    }

    private void loginPackets() {
        System.out.println("== Login packets (LoginPacketV16, LoginPacketV17)");
        byte[] key = "a16-byte-key-000".getBytes();
        byte[] guid = new byte[16];
        // Seeded Random, so the guid is the same on every run.
        new java.util.Random(7).nextBytes(guid);
        byte[] v16 = new LoginPacketV16().buildPacket(123456789L, 537044845, (byte) 1, new byte[] {0x3e, 1},
                key, (byte) 2, guid, 0x060200, new byte[] {8, 8}, "ksid".getBytes(), new byte[0], new byte[] {1, 4, 5});
        // Prints the length and at most the first 24 bytes in hex.
        print("V16 (tlv144 empty, so skipped)", v16.length + " bytes, " + head(v16));
        byte[] v17 = new LoginPacketV17().buildPacket(123456789L, 537044845, (byte) 1, new byte[] {0x3e, 1},
                key, (byte) 2, new byte[] {6, 4}, guid, 0x060200, new byte[] {8, 8}, "ksid".getBytes(),
                new byte[] {1, 4, 4}, new byte[] {1, 4, 5}, new byte[] {1, 5}, "token-t187".getBytes());
        print("V17 with token", v17.length + " bytes, " + head(v17));
        // Uses empty arrays, zero values and a null last argument for the case without a token.
        // The array itself goes to print, so the output shows Java's default array text rather
        // than its bytes.
        print("V17 without token", new LoginPacketV17().buildPacket(123456789L, 537044845, (byte) 1, new byte[0],
                key, (byte) 2, new byte[0], guid, 0, new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], null));
    }

    private void apkPatch() throws Exception {
        System.out.println("== APK patch tasks (ApkPatchManager)");
        ApkPatchManager manager = ApkPatchManager.getInstance();
        manager.init(app);
        final List<String> progress = new java.util.concurrent.CopyOnWriteArrayList<String>();
        // Capacity 2 holds the end state of both tasks. progress is a copy-on-write list so the
        // listener's thread can add to it while run prints it.
        final BlockingQueue<String> ends = new ArrayBlockingQueue<String>(2);
        manager.setListener(new PatchStateListener() {
            @Override
            public void onApkPatchProgress(PatchTask task, int state, int taskProgress) {
                progress.add(state + ":" + taskProgress);
            }

            @Override
            public void onApkPatchState(PatchTask task, int state, int flag, String msg) {
                ends.add("state " + state + ", flag " + flag + (msg == null ? "" : ", " + msg));
            }
        });
        // A random 200000-byte old APK. The new one is copied 30000 bytes longer (copyOf pads with
        // zeros), with 9 bytes replaced at offset 1000, so the patch Diff.diff makes carries both
        // a change and an extension.
        byte[] oldApk = new byte[200000];
        new java.util.Random(1).nextBytes(oldApk);
        byte[] newApk = java.util.Arrays.copyOf(oldApk, 230000);
        System.arraycopy("version 2".getBytes(), 0, newApk, 1000, 9);
        java.io.ByteArrayOutputStream diff = new java.io.ByteArrayOutputStream();
        Diff.diff(oldApk, newApk, diff);
        File dir = app.getCacheDir();
        Files.write(new File(dir, "game-1.apk").toPath(), oldApk);
        Files.write(new File(dir, "1-to-2.patch").toPath(), diff.toByteArray());
        // Arguments are the task id, the old APK, the patch and the file to write.
        PatchTask task = new PatchTask("game-2", new File(dir, "game-1.apk"), new File(dir, "1-to-2.patch"),
                new File(dir, "game-2.apk"));
        manager.startPatch(task);
        // Waits up to 10 seconds for the end state. The progress list is then printed, and the
        // written file is compared with newApk byte for byte.
        print("startPatch " + task.getTaskId(), ends.poll(10, TimeUnit.SECONDS));
        print("  progress seen (state:percent)", progress);
        print("  written file equals the new bytes",
                java.util.Arrays.equals(newApk, Files.readAllBytes(task.newFile.toPath())));
        // Text that is not a patch, so the second task ends on the failure path.
        Files.write(new File(dir, "corrupt.patch").toPath(), "not a patch".getBytes());
        manager.startPatch(new PatchTask("game-2b", new File(dir, "game-1.apk"), new File(dir, "corrupt.patch"),
                new File(dir, "game-2b.apk")));
        print("startPatch with a corrupt patch", ends.poll(10, TimeUnit.SECONDS));
    }

    /**
     * Formats at most the first 24 bytes as two-digit lowercase hex followed by a space, then adds
     * "..." even when the array is shorter. For example, {1, -1} gives "01 ff ...".
     */
    private static String head(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < 24 && i < bytes.length; i++) {
            hex.append(String.format("%02x ", bytes[i]));
        }
        return hex.append("...").toString();
    }

    private static void print(String what, Object value) {
        System.out.println(what + " -> " + value);
    }

}
