/*
 * Small byte and logging helpers. int8_to_buf stores only the low 8 bits, so 300 becomes 44, and
 * LOGI writes uin and message together under one tag.
 */
package oicq.wlogin_sdk.tools;

import android.util.Log;

public class util {

    public static void int8_to_buf(byte[] buf, int off, int value) {
        buf[off] = (byte) value;
    }

    public static void LOGI(String msg, String uin) {
        Log.i("wlogin_sdk", uin + " " + msg);
    }
}
