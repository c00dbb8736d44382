package com.tencent.ysdk.framework;

import android.content.Context;

import com.tencent.ysdk.framework.hotfix.impl.PatchManager;

import java.io.InputStream;
import java.util.Properties;

/**
 * SDK 配置：读取 assets/ysdkconf.ini（PatchManager.init 所给的上下文）。同名的 Java 系统属性
 * 优先，宿主可借此改指服务器地址。
 */
public class SdkContext {
    private static final SdkContext instance = new SdkContext();

    public static SdkContext getInstance() {
        return instance;
    }

    /**
     * @return 配置值，缺失时为 ""
     */
    public String getSetting(String key) {
        String value = System.getProperty(key);
        if (value != null) {
            return value.trim();
        }
        Context context = PatchManager.getInstance().getContext();
        if (context == null) {
            return "";
        }
        try {
            InputStream in = context.getAssets().open("ysdkconf.ini");
            try {
                Properties properties = new Properties();
                properties.load(in);
                return properties.getProperty(key, "").trim();
            } finally {
                in.close();
            }
        } catch (Exception e) {
            return "";
        }
    }

    public String getChannel() {
        return getSetting("YSDK_CHANNEL");
    }

    public String getOfferId() {
        return getSetting("OFFER_ID");
    }
}
