package com.tencent.ysdk.framework.hotfix.impl;

/**
 * 热更新占位类：补丁所引用的类都引用它。默认 dex（assets/ysdk_hackdex.jar）中带有同名类。
 */
public class Fix {
}
