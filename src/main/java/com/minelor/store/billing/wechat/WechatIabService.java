/*
 * Bridges WeChat Pay in-app purchases to native code. initialize stores the app id and a
 * registered IWXAPI in static fields that purchase and handleNewIntent then use, so it has to run
 * before them. purchase turns server prepay JSON into a PayReq, tags it with the request id and
 * sends it. handleNewIntent later receives the payment response, maps its result to 0, 10 or -1,
 * recovers the request id and reports to native code before finishing the callback activity.
 */
package com.minelor.store.billing.wechat;

import android.app.Activity;
import android.content.Intent;

import com.minelor.store.PFPay;
import com.minelor.store.util.LogUtil;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class WechatIabService {
    private static final String TAG = "WechatIabService";
    private static IWXAPI wxApi;
    private static String appId;

    private static int ERROR_NO_ERROR = 0;
    private static int ERROR_USER_CANCEL = 10;
    private static int ERROR_UNKNOWN = -1;

    public static void initialize() {
        appId = PFPay.getStringResourceOfApp("WXAppID");
        wxApi = WXAPIFactory.createWXAPI(PFPay.getAppContext(), appId, true);
        if (!wxApi.registerApp(appId)) {
            LogUtil.w(TAG, "wechat register app failed!");
        }
    }

    public static void destroy() {
        wxApi.unregisterApp();
        wxApi.detach();
    }

    /**
     * Builds its own temporary API object, so it works even before initialize has run; it is true
     * only when WeChat is installed and its supported API level reaches the pay minimum.
     */
    public static boolean checkAvailableOnThisDevice() {
        final String Id = PFPay.getStringResourceOfApp("WXAppID");
        IWXAPI api = WXAPIFactory.createWXAPI(PFPay.getAppContext(), Id, false);
        return api.isWXAppInstalled() && api.getWXAppSupportAPI() >= Build.PAY_SUPPORTED_SDK_INT;
    }

    /**
     * Returns the SDK's handleIntent result; if initialize never ran, the null wxApi throws, which
     * is caught and gives false.
     */
    public static boolean handleNewIntent(final Activity wxActivity, Intent intent) {
        try {
            return wxApi.handleIntent(intent, new IWXAPIEventHandler() {
                @Override
                public void onReq(BaseReq req) {
                }

                @Override
                public void onResp(BaseResp resp) {
                    // Responses other than payments are ignored, and the activity is left open for
                    // them.
                    if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX && resp instanceof PayResp) {
                        PayResp payResp = (PayResp) resp;
                        int error = ERROR_NO_ERROR;
                        if (payResp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
                            error = ERROR_USER_CANCEL;
                        } else if (payResp.errCode != BaseResp.ErrCode.ERR_OK) {
                            error = ERROR_UNKNOWN;
                        }
                        // If extData is not valid JSON, the request id becomes an empty string,
                        // but the raw extData is still passed on.
                        handlePurchaseResult(error, getRequestId(payResp.extData), payResp.extData);
                        wxActivity.finish();
                    }
                }
            });
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        }
        return false;
    }

    public static boolean purchase(String requestId, String prepayInfo) {
        PayReq req = new PayReq();
        if (!fillPayReq(req, prepayInfo)) {
            LogUtil.e(TAG, "prepay info of wechat pay is invalid!");
            return false;
        }

        req.appId = appId;
        req.packageValue = "Sign=WXPay";
        // The SDK returns extData unchanged in PayResp, and handleNewIntent reads the request id
        // back from it to match the response.
        req.extData = genExtData(req, requestId);

        wxApi.sendReq(req);
        return true;
    }

    /**
     * For request id r1 and partner m9 this yields {"request_id":"r1","mch_id":"m9"}; a put
     * failure is only logged, and whatever was built is still serialized.
     */
    private static String genExtData(PayReq req, String requestId) {
        JSONObject extJson = new JSONObject();

        try {
            extJson.put("request_id", requestId);
            extJson.put("mch_id", req.partnerId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return extJson.toString();
    }

    private static String getRequestId(String extData) {
        try {
            return new JSONObject(extData).getString("request_id");
        } catch (JSONException e) {
            return "";
        }
    }

    /**
     * All five keys are required; a missing key or non-JSON input returns false, and fields set
     * before the failure remain on req.
     */
    private static boolean fillPayReq(PayReq req, String prepayInfo) {
        try {
            JSONObject json = new JSONObject(prepayInfo);

            req.partnerId = json.getString("mch_id");
            req.prepayId = json.getString("prepay_id");
            req.nonceStr = json.getString("nonce_str");
            req.timeStamp = json.getString("timestamp");
            req.sign = json.getString("sign");

            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    /**
     * Implemented natively; error is 0 on success, 10 on user cancel and -1 otherwise.
     */
    private native static void handlePurchaseResult(int error, String requestId, String extData);
}
