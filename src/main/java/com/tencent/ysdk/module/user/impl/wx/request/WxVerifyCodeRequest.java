/*
 * Sends a WeChat authorization code to the "/auth/wx_verify_code" endpoint as an auth request and
 * turns whatever comes back into a WxLoginResponse. The HttpRequest base calls getUrl, which
 * builds a query string from the SdkContext channel and offer id, the code, the login type and a
 * combined platform value, then appends the base class's common parameters. Both onResponse and
 * onError give a WxLoginResponse to the same listener, so the caller handles a single callback
 * type whether the request succeeds or fails.
 */
package com.tencent.ysdk.module.user.impl.wx.request;

import com.tencent.ysdk.framework.SdkContext;
import com.tencent.ysdk.framework.common.ePlatform;
import com.tencent.ysdk.framework.hotfix.impl.Fix;
import com.tencent.ysdk.framework.request.HttpRequest;
import com.tencent.ysdk.framework.request.RequestListener;
import com.tencent.ysdk.libware.file.Logger;
import com.tencent.ysdk.libware.util.ResponseJson;
import com.tencent.ysdk.libware.util.UrlUtil;
import com.tencent.ysdk.module.user.UserApi;

public class WxVerifyCodeRequest extends HttpRequest {
    private String accessToken = "";
    private String code = "";
    private RequestListener listener;
    /**
     * Stays -1 unless the constructor sets it, and is appended to the query as a plain integer.
     */
    private int loginType = -1;

    public WxVerifyCodeRequest(String accessToken, String code, int loginType, RequestListener listener) {
        super("/auth/wx_verify_code");
        this.accessToken = accessToken;
        this.code = code;
        this.listener = listener;
        // The listener may be null; both callbacks check it before handing over a result.
        this.isAuthRequest = true;
        this.loginType = loginType;
        Class<Fix> fixClass = Fix.class;
    }

    @Override
    protected String getUrl() {
        SdkContext pf = SdkContext.getInstance();
        StringBuilder url = new StringBuilder();
        url.append("?");
        url.append("channel");
        url.append("=");
        url.append(pf.getChannel());
        url.append("&");
        url.append("code");
        url.append("=");
        url.append(this.code);
        url.append("&");
        url.append("offerid");
        url.append("=");
        url.append(SdkContext.getInstance().getOfferId());
        url.append("&");
        url.append("loginType");
        url.append("=");
        url.append(this.loginType);
        StringBuilder sb = new StringBuilder();
        // The platform value is the start platform's pfStr(), an underscore, then the WeChat
        // platformStr(), and it is URL-encoded before it is appended.
        sb.append(UserApi.getInstance().getStartPlatform().pfStr());
        sb.append("_");
        sb.append(ePlatform.WX.platformStr());
        String finalPlatform = sb.toString();
        Logger.debug("final platform:" + finalPlatform);
        url.append("&");
        url.append("platform");
        url.append("=");
        url.append(UrlUtil.encode(finalPlatform));
        Logger.debug(url.toString());
        String param;
        // If building the common parameters throws, the error is logged under "YSDK_DOCTOR" and an
        // empty URL is returned rather than a partial one.
        try {
            param = getCommonParams(ePlatform.WX, "");
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error("YSDK_DOCTOR", "获取URL通用参数异常");
            return "";
        }
        return getBaseUrl() + url.append(param).toString();
    }

    @Override
    protected void onResponse(int ret, ResponseJson pResp) {
        // parseJson fills the response from the server's ret code and JSON body.
        WxLoginResponse wResp = new WxLoginResponse();
        wResp.parseJson(ret, pResp);
        if (this.listener != null) {
            this.listener.onResponse(wResp);
        }
    }

    @Override
    protected void onError(int flag, String msg) {
        // parseFailure fills the same response type from the error flag and message, so the
        // listener treats failures like any other result.
        WxLoginResponse wResp = new WxLoginResponse();
        wResp.parseFailure(flag, msg);
        if (this.listener != null) {
            this.listener.onResponse(wResp);
        }
    }
}
