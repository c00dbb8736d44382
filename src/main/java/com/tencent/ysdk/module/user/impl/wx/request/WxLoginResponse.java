/*
 * Carries the outcome of a WeChat login check. parseJson fills it from a server reply and its
 * return code, and parseFailure fills it from a local error flag and message.
 */
package com.tencent.ysdk.module.user.impl.wx.request;

import com.tencent.ysdk.libware.util.ResponseJson;

/**
 * 微信登录校验的结果：ret 为 0 时带 openid 与票据；失败时 flag 与 msg 说明原因。
 */
public class WxLoginResponse {
    /**
     * Starts at -1 so that an object parseJson never filled does not read as a success.
     * parseFailure leaves this field as it is.
     */
    public int ret = -1;
    public int flag = 0;
    public String msg = "";
    public String openId = "";
    public String accessToken = "";
    public String refreshToken = "";

    public void parseJson(int ret, ResponseJson json) {
        this.ret = ret;
        // optString gives "" for an absent key, so missing fields leave empty strings rather than
        // null.
        this.msg = json.optString("msg");
        this.openId = json.optString("openid");
        this.accessToken = json.optString("access_token");
        this.refreshToken = json.optString("refresh_token");
    }

    public void parseFailure(int flag, String msg) {
        this.flag = flag;
        this.msg = msg;
    }

    @Override
    public String toString() {
        return "WxLoginResponse{ret=" + ret + ", flag=" + flag + ", msg=" + msg + ", openId=" + openId
                + ", accessToken=" + accessToken + ", refreshToken=" + refreshToken + "}";
    }
}
