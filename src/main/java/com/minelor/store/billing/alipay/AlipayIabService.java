/*
 * Starts an Alipay payment from a JSON prepay string and reports the outcome to native code.
 * purchase reads subject and signed_data, then runs an AsyncPayTask whose background step calls
 * the Alipay SDK against the main activity. Back on the UI thread, the result map goes to an
 * anonymous handler. The handler turns resultStatus into a small error code and passes it, with
 * the request id and subject, to handlePurchaseResult.
 */
package com.minelor.store.billing.alipay;

import android.os.AsyncTask;

import com.alipay.sdk.app.PayTask;
import com.minelor.store.PFPay;
import com.minelor.store.util.LogUtil;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AlipayIabService {
    
    private static final String TAG = "AlipayIabService";
    
    private static int ERROR_NO_ERROR = 0;
    private static int ERROR_UNKNOWN = -1;
    private static int ERROR_USER_CANCEL = 10;

    public static void initialize() {        
    }
    
    public static void destroy() {
    }

    /**
     * Returns true as soon as the task is queued, before any payment result. Returns false when
     * prepayInfo is not JSON or lacks subject or signed_data; both are read before execute, so no
     * task starts in that case.
     */
    public static boolean purchase(final String requestId, final String prepayInfo) {
        try {
            JSONObject json = new JSONObject(prepayInfo);
            IPayResultHandler handler = new IPayResultHandler() {
                @Override
                public void OnPayResult(String requestId, String subject, Map<String, String> result) {
                    String resultStatus = result.get("resultStatus");
                    int resultCode = ERROR_NO_ERROR;

                    // 6001 gives ERROR_USER_CANCEL (10). 9000, 8000 and 6004 give ERROR_NO_ERROR
                    // (0), so payments still in confirmation count as success here. Any other
                    // status, e.g. 4000, gives ERROR_UNKNOWN (-1).
                    if (resultStatus.equals("6001")) {
                        resultCode = ERROR_USER_CANCEL;
                    }
                    else if (
                        !resultStatus.equals("9000") && // payment success
                        !resultStatus.equals("8000") && // in confirmation
                        !resultStatus.equals("6004") // in confirmation
                    ) {
                        resultCode = ERROR_UNKNOWN;
                    }

                    handlePurchaseResult(resultCode, requestId, subject);
                }
            };
            AsyncPayTask task = new AsyncPayTask(handler, requestId, 
                json.getString("subject"));
            task.execute(json.getString("signed_data"));
            return true;
        } catch(JSONException e) {
            LogUtil.d(TAG, "prepayInfo of Alipay is invalid!");
            return false;
        }
    }

    private interface IPayResultHandler {
        void OnPayResult(
            String requestId, String subject,
            Map<String, String> result);
    }

    private static class AsyncPayTask
        extends AsyncTask<String, Integer, Map<String, String> > {
        private AsyncPayTask(
            IPayResultHandler handler, String requestId, String subject
        ) {
            mHandler = handler;
            mRequestId = requestId;
            mSubject = subject;
        }

        @Override
        protected Map<String, String> doInBackground(String... params) {
            PayTask alipay = new PayTask(PFPay.getMainActivity());
            // The SDK call waits for the payment flow to end, so it must stay off the UI thread;
            // onPostExecute then hands the map back on the UI thread.
            Map<String, String> result = alipay.payV2(params[0], true);
            return result;
        }
        
        @Override
        protected void onPostExecute(Map<String, String> result) {
            mHandler.OnPayResult(mRequestId, mSubject, result);
        }

        private IPayResultHandler mHandler;
        private String mRequestId;
        private String mSubject;
    }

    private static native void handlePurchaseResult(
        int resultCode, String requestId, String subject);
}
