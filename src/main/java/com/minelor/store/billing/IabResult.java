/*
 * Any nonzero code counts as failure, including the helper's own negative codes; toString joins
 * the message and the code for logs.
 */
package com.minelor.store.billing;

/**
 * 应用内支付操作的结果：响应码（0 为成功）与说明。
 */
public class IabResult {
    private final int mResponse;
    private final String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    public int getResponse() { return mResponse; }
    public String getMessage() { return mMessage; }
    public boolean isSuccess() { return mResponse == 0; }
    public boolean isFailure() { return !isSuccess(); }

    @Override
    public String toString() {
        return "IabResult: " + mMessage + " (response " + mResponse + ")";
    }
}
