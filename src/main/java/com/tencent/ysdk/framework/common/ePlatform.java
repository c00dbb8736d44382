/*
 * Each login platform carries two fixed strings, which platformStr and pfStr return; the
 * constructor sets both, and nothing changes them afterwards.
 */
package com.tencent.ysdk.framework.common;

/**
 * 登录平台
 */
public enum ePlatform {
    None("none", "desktop_m"),
    QQ("qq", "qq_m"),
    WX("wx", "wechat_m"),
    Guest("guest", "guest_m");

    private final String platform;
    private final String pf;

    ePlatform(String platform, String pf) {
        this.platform = platform;
        this.pf = pf;
    }

    public String platformStr() {
        return platform;
    }

    public String pfStr() {
        return pf;
    }
}
