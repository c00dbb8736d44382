/*
 * Holds the single user-module instance, created eagerly when the class loads, and the platform
 * that launched the game, which getStartPlatform reads.
 */
package com.tencent.ysdk.module.user;

import com.tencent.ysdk.framework.common.ePlatform;

/**
 * 用户模块
 */
public class UserApi {
    private static final UserApi instance = new UserApi();
    private ePlatform startPlatform = ePlatform.None;

    public static UserApi getInstance() {
        return instance;
    }

    /**
     * 拉起游戏的平台，未被拉起时为 None
     */
    public ePlatform getStartPlatform() {
        return startPlatform;
    }
}
