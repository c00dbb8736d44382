/*
 * Shared byte constants for building login request fields.
 */
package oicq.wlogin_sdk.request;

public class LoginConstants {
    /* TLV 24 的固定内容 */
    public static final byte[] DEFAULT_DATA = {0x00, 0x01, 0x00, 0x00};
}
