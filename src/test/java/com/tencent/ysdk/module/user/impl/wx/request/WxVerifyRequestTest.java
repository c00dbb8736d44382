/*
 * Checks the WeChat sign-in requests against a local YsdkServer. Each test sends a request whose
 * listener puts the parsed reply into a one-slot queue, and send() waits for that reply. setUp
 * resets the PatchManager singleton, initialises it on the Robolectric application and points the
 * YSDK_URL system property at the server. tearDown stops the server and clears YSDK_URL and
 * WX_APP_ID, so no test passes its settings on to the next one.
 */
package com.tencent.ysdk.module.user.impl.wx.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.minelor.host.YsdkServer;
import com.tencent.ysdk.framework.hotfix.impl.PatchManager;
import com.tencent.ysdk.framework.request.HttpRequest;
import com.tencent.ysdk.framework.request.RequestListener;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class WxVerifyRequestTest {
    private YsdkServer server;
    /**
     * The capacity is 1 because send() takes each reply before the next request. A second reply
     * arriving before that would make add() throw inside the listener.
     */
    private final BlockingQueue<WxLoginResponse> responses = new ArrayBlockingQueue<WxLoginResponse>(1);
    private final RequestListener<WxLoginResponse> listener = new RequestListener<WxLoginResponse>() {
        @Override
        public void onResponse(WxLoginResponse response) {
            responses.add(response);
        }
    };

    @Before
    public void setUp() throws Exception {
        // Sets the private static field named instance to null, so getInstance() builds a fresh
        // manager for each test instead of reusing one from an earlier test.
        Field instance = PatchManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        PatchManager.getInstance().init(RuntimeEnvironment.getApplication());
        server = new YsdkServer();
        // The tests depend on the requests taking their host from this property.
        // failuresReachTheListenerToo shows this: pointing the property at a closed port turns the
        // reply into a network error.
        System.setProperty("YSDK_URL", server.baseUrl());
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("YSDK_URL");
        System.clearProperty("WX_APP_ID");
    }

    private WxLoginResponse send(HttpRequest request) throws Exception {
        request.send();
        // poll gives null after ten seconds without a callback, so a lost reply fails the test on
        // the next field access instead of hanging it.
        return responses.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void codeIsTradedForAnOpenIdAndTokens() throws Exception {
        WxLoginResponse response = send(new WxVerifyCodeRequest("", "061Ab2", 1, listener));
        // The server keeps the raw query as it arrived, so this checks both the parameter order
        // and that an empty first argument is sent as an empty openid.
        assertEquals("channel=00000000&code=061Ab2&offerid=1000000000&loginType=1"
                + "&platform=desktop_m_wx&appid=wx0123456789abcdef&openid=", server.queries.get(0));
        assertEquals(0, response.ret);
        assertEquals("atk-061Ab2", response.accessToken);
        assertEquals("rtk-061Ab2", response.refreshToken);
        // Same formula as the server uses: for code 061Ab2 the open id is "o" followed by the hex
        // form of the String hashCode of "061Ab2".
        assertEquals("o" + Integer.toHexString("061Ab2".hashCode()), response.openId);
    }

    @Test
    public void loginSendsEncodedTokensAndGetsThemBack() throws Exception {
        WxLoginResponse response = send(new WxVerifyLoginRequest(2, "oX/1", "a/t k", "r+t", "reg&1", 1, listener));
        // Form encoding: "/" becomes %2F, a space becomes "+", "+" becomes %2B and "&" becomes
        // %26. The server decodes them, so the asserts below check that the values come back
        // unchanged.
        assertEquals("channel=00000000&atk=a%2Ft+k&offerid=1000000000&rtk=r%2Bt&regChannel=reg%261"
                + "&isCheckATK=1&loginType=2&platform=desktop_m_wx&appid=wx0123456789abcdef&openid=oX%2F1",
                server.queries.get(0));
        assertEquals(0, response.ret);
        assertEquals("oX/1", response.openId);
        assertEquals("a/t k", response.accessToken);
        assertEquals("r+t", response.refreshToken);
        // ShadowLog collects android.util.Log output under Robolectric. No log message may contain
        // the encoded access or refresh token.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg.contains("a%2Ft+k") || item.msg.contains("r%2Bt"));
        }
    }

    @Test
    public void failuresReachTheListenerToo() throws Exception {
        WxLoginResponse refused = send(new WxVerifyCodeRequest("", "", 1, listener));
        assertEquals(1001, refused.ret);
        assertEquals("missing code or token for /auth/wx_verify_code", refused.msg);

        // Port 0 lets the system choose a free port. Closing the socket afterwards leaves that
        // port with no listener.
        ServerSocket free = new ServerSocket(0);
        System.setProperty("YSDK_URL", "http://127.0.0.1:" + free.getLocalPort());
        free.close();
        WxLoginResponse unreachable = send(new WxVerifyLoginRequest(2, "o", "a", "r", "", 0, listener));
        assertEquals(HttpRequest.FLAG_NETWORK_ERROR, unreachable.flag);

        // With WX_APP_ID set to empty, getUrl() is empty. The request still reports
        // FLAG_NETWORK_ERROR to the listener instead of staying silent.
        System.setProperty("WX_APP_ID", "");
        assertEquals("", new WxVerifyCodeRequest("", "c", 1, listener).getUrl());
        assertEquals(HttpRequest.FLAG_NETWORK_ERROR, send(new WxVerifyCodeRequest("", "c", 1, listener)).flag);
    }
}
