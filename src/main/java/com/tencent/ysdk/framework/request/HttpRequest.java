/*
 * Each send ends in a single call to onResponse or onError, made on the worker thread rather than
 * the main thread. The body is read whole as UTF-8 and passed on only if ResponseJson can read ret
 * from it. getCommonParams throws when the app id or server address setting is missing.
 */
package com.tencent.ysdk.framework.request;

import com.tencent.ysdk.framework.SdkContext;
import com.tencent.ysdk.framework.common.ePlatform;
import com.tencent.ysdk.libware.file.Logger;
import com.tencent.ysdk.libware.util.ResponseJson;
import com.tencent.ysdk.libware.util.StringUtil;
import com.tencent.ysdk.libware.util.UrlUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * SDK 服务器请求：子类给出带参数的 URL 并处理应答；send() 在后台线程 GET 该 URL。
 */
public abstract class HttpRequest {
    /* 连接失败 */
    public static final int FLAG_NETWORK_ERROR = -1;
    /* 应答不是带 ret 的 JSON */
    public static final int FLAG_BAD_RESPONSE = -2;

    private final String path;
    protected boolean isAuthRequest = false;

    public HttpRequest(String path) {
        this.path = path;
    }

    protected abstract String getUrl();

    protected abstract void onResponse(int ret, ResponseJson pResp);

    protected abstract void onError(int flag, String msg);

    /**
     * 服务器地址（ysdkconf.ini 的 YSDK_URL）加请求路径
     */
    protected String getBaseUrl() {
        // When YSDK_URL is unset, only the path is left; getCommonParams throws in that case.
        return SdkContext.getInstance().getSetting("YSDK_URL") + path;
    }

    /**
     * 接在请求自身参数之后的通用参数，以 "&" 开头。
     */
    protected String getCommonParams(ePlatform platform, String openId) throws Exception {
        // Only ePlatform.WX reads WX_APP_ID; QQ, Guest and None all read QQ_APP_ID.
        String appIdKey = platform == ePlatform.WX ? "WX_APP_ID" : "QQ_APP_ID";
        String appId = SdkContext.getInstance().getSetting(appIdKey);
        if (StringUtil.isEmpty(appId) || StringUtil.isEmpty(SdkContext.getInstance().getSetting("YSDK_URL"))) {
            throw new IllegalStateException("ysdkconf.ini lacks " + appIdKey + " or YSDK_URL");
        }
        // Both values go through UrlUtil.encode before they are joined.
        return "&appid=" + UrlUtil.encode(appId) + "&openid=" + UrlUtil.encode(openId);
    }

    public void send() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String body;
                try {
                    // Exceptions thrown by getUrl are caught below as well and reported as
                    // FLAG_NETWORK_ERROR.
                    HttpURLConnection connection = (HttpURLConnection) new URL(getUrl()).openConnection();
                    try {
                        // For HTTP error statuses getInputStream throws, so those also end as a
                        // network error.
                        InputStream in = connection.getInputStream();
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        byte[] buffer = new byte[4096];
                        int n;
                        while ((n = in.read(buffer)) > 0) {
                            out.write(buffer, 0, n);
                        }
                        in.close();
                        body = out.toString("UTF-8");
                    } finally {
                        connection.disconnect();
                    }
                } catch (Exception e) {
                    Logger.error("YSDK Request", path + " failed: " + e);
                    onError(FLAG_NETWORK_ERROR, e.toString());
                    return;
                }
                ResponseJson json;
                try {
                    json = new ResponseJson(body);
                    // ret is read here only to check that it is present; its value is thrown away,
                    // and a body without it goes to FLAG_BAD_RESPONSE instead of onResponse.
                    json.getInt("ret");
                } catch (Exception e) {
                    Logger.error("YSDK Request", path + " bad response: " + body);
                    onError(FLAG_BAD_RESPONSE, "bad response: " + body);
                    return;
                }
                // ret is passed on as read, so every value, error codes included, reaches
                // onResponse for the subclass to judge.
                onResponse(json.optInt("ret"), json);
            }
        }).start();
    }
}
