package com.minelor.store.billing;

import java.util.List;

/**
 * 应用内支付回调类型定义。
 */
public class IabCallbacks {

    /* 交易 SDK 准备回调监听器接口。 */
    public interface IabInitListener {

        /* 成功 */
        void success(boolean ready);

        /* 失败 */
        void fail(String msg);
    }

    /* 购买回调监听器接口。 */
    public interface OnPurchaseListener {

        /* 购买成功 */
        void success(IabPurchase purchase);

        /* 重复购买 */
        void alreadyOwned(IabPurchase purchase);

        /* 中途取消 */
        void cancelled(IabPurchase purchase);

        /* 购买失败 */
        void fail(IabPurchase purchase);
    }

    /* 商品列表获取监听器接口。 */
    public interface OnFetchSkusDetailsListener {

        /* 成功 */
        void success(List<IabSkuDetails> skus);

        /* 失败 */
        void fail(String msg);
    }

    /* 消耗商品监听器接口。 */
    public interface OnConsumeListener {

        /* 成功 */
        void success(IabPurchase purchase);

        /* 失败 */
        void fail(String msg);
    }

    /* 已有商品还原监听器接口。 */
    public interface OnRestorePurchasesListener {

        /* 成功 */
        void success(List<IabPurchase> purchases);

        /* 失败 */
        void fail(String msg);
    }
}
