package com.minelor.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;

/**
 * Stand-in for the WeChat app (a payment host, absent here): its answer to the game, sent with the
 * SDK's own MMessageActV2 to the game's WXPayEntryActivity, as WeChat sends it.
 */
public class WechatApp {

    /** Sends the answer and returns the intent that Android would deliver to WXPayEntryActivity. */
    public static Intent answer(Application game, BaseResp resp) {
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        bundle.putString(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG);
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = game.getPackageName();
        args.targetClassName = game.getPackageName() + ".wxapi.WXPayEntryActivity";
        args.bundle = bundle;
        MMessageActV2.send(game, args);
        return shadowOf(game).getNextStartedActivity();
    }
}
