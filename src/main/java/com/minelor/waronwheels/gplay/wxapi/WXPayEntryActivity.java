/*
 * Hands every intent it gets, both the one that launched it and any later one, to
 * PFPay.handleNewIntent along with itself.
 */
package com.minelor.waronwheels.gplay.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.minelor.store.PFPay;

/**
 * 微信支付结果的回调入口：意图交给支付模块处理，支付结果处理后由其关闭。
 */
public class WXPayEntryActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PFPay.handleNewIntent(this, getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent in step with the newest intent.
        setIntent(intent);
        PFPay.handleNewIntent(this, intent);
    }
}
