package com.tencent.ysdk.framework.request;

/**
 * 请求结果监听，成功与失败都由 onResponse 送达。
 */
public interface RequestListener<T> {
    /**
     * No separate failure callback exists, so the response object itself must convey success or
     * failure.
     */
    void onResponse(T response);
}
