/*
 * One shared instance answers every lookup. getSetting is synchronized, so only one thread at a
 * time reads or replaces the cached properties and their source context. Values are trimmed before
 * they are returned.
 */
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

    /* 已读入的 ysdkconf.ini 及其来源上下文：assets 运行时不变，每个上下文只读一次 */
    private final Properties settings = new Properties();
    private Context loadedFrom;

    /**
     * @return 配置值，缺失时为 ""
     */
    public synchronized String getSetting(String key) {
        String value = System.getProperty(key);
        if (value != null) {
            return value.trim();
        }
        Context context = PatchManager.getInstance().getContext();
        // Until PatchManager has a context, nothing is cached, and any key not set as a system
        // property gives an empty result.
        if (context == null) {
            return "";
        }
        // The objects are compared by identity, so the file is read again only when a different
        // Context object appears.
        if (context != loadedFrom) {
            settings.clear();
            loadedFrom = context;
            try {
                InputStream in = context.getAssets().open("ysdkconf.ini");
                try {
                    settings.load(in);
                } finally {
                    in.close();
                }
            } catch (Exception e) {
                // A missing or unreadable file leaves no settings, and loadedFrom stays set, so
                // the read is not retried for the same context.
                settings.clear();
            }
        }
        return settings.getProperty(key, "").trim();
    }

    public String getChannel() {
        return getSetting("YSDK_CHANNEL");
    }

    public String getOfferId() {
        return getSetting("OFFER_ID");
    }
}
