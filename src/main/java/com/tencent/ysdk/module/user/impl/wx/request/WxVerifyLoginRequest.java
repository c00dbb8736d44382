/*
 * Asks the "/auth/wx_verify_login" endpoint to verify an existing WeChat login from stored tokens
 * and reports the outcome as a WxLoginResponse. The constructor takes the open id, the access and
 * refresh tokens, the registration channel, a check flag and the login type. The HttpRequest base
 * calls getUrl, which URL-encodes each string value into the query, adds the combined platform
 * value and ends with common parameters built for the open id. Success and error callbacks both
 * deliver a WxLoginResponse to one listener, and that listener may be null.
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

public class WxVerifyLoginRequest extends HttpRequest {
    private String accessToken = "";
    private String refreshToken = "";
    private String openId = "";
    private RequestListener listener;
    private String regChannel = "";
    /**
     * isCheckAtk and loginType stay -1 unless the constructor sets them, and both are appended as
     * plain integers without encoding.
     */
    private int isCheckAtk = -1;
    private int loginType = -1;

    public WxVerifyLoginRequest(int loginType, String openId, String accessToken, String refreshToken, String regChannel, int isCheckAtk, RequestListener listener) {
        super("/auth/wx_verify_login");
        this.openId = openId;
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        this.listener = listener;
        this.isCheckAtk = isCheckAtk;
        this.regChannel = regChannel;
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
        // String values pass through UrlUtil.encode so that an "&" or "=" inside a token or
        // channel cannot split the query into extra parameters.
        url.append(UrlUtil.encode(pf.getChannel()));
        url.append("&");
        url.append("atk");
        url.append("=");
        url.append(UrlUtil.encode(this.accessToken));
        url.append("&");
        url.append("offerid");
        url.append("=");
        url.append(UrlUtil.encode(SdkContext.getInstance().getOfferId()));
        url.append("&");
        url.append("rtk");
        url.append("=");
        url.append(UrlUtil.encode(this.refreshToken));
        url.append("&");
        url.append("regChannel");
        url.append("=");
        url.append(UrlUtil.encode(this.regChannel));
        url.append("&");
        url.append("isCheckATK");
        url.append("=");
        url.append(this.isCheckAtk);
        url.append("&");
        url.append("loginType");
        url.append("=");
        url.append(this.loginType);
        StringBuilder sb = new StringBuilder();
        // Built as the start platform's pfStr(), an underscore and the WeChat platformStr(), then
        // encoded like the other values.
        sb.append(UserApi.getInstance().getStartPlatform().pfStr());
        sb.append("_");
        sb.append(ePlatform.WX.platformStr());
        String finalPlatform = sb.toString();
        Logger.debug("final platform:" + finalPlatform);
        url.append("&");
        url.append("platform");
        url.append("=");
        url.append(UrlUtil.encode(finalPlatform));
        // The access and refresh tokens are kept out of the debug log.
        Logger.debug(url.toString().replaceAll("(atk|rtk)=[^&]*", "$1=***"));
        String commonParams;
        try {
            // The common parameters are built with the open id rather than an empty string; if
            // building them throws, the error is logged and an empty URL is returned.
            commonParams = getCommonParams(ePlatform.WX, this.openId);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error("YSDK_DOCTOR", "获取URL通用参数异常");
            return "";
        }
        return getBaseUrl() + url.append(commonParams).toString();
    }

    @Override
    protected void onResponse(int ret, ResponseJson pResp) {
        // parseJson fills the response from the ret code and JSON body, and the result is dropped
        // when no listener is set.
        WxLoginResponse wResp = new WxLoginResponse();
        wResp.parseJson(ret, pResp);
        if (this.listener != null) {
            this.listener.onResponse(wResp);
        }
    }

    @Override
    protected void onError(int flag, String msg) {
        // Errors produce the same response type through parseFailure, so the listener sees a
        // single result type on both paths.
        WxLoginResponse wResp = new WxLoginResponse();
        wResp.parseFailure(flag, msg);
        if (this.listener != null) {
            this.listener.onResponse(wResp);
        }
    }
}
