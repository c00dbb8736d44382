/*
 * Wraps a server reply as a JSONObject parsed at construction, so malformed text fails right here
 * with JSONException.
 */
package com.tencent.ysdk.libware.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 服务器应答的 JSON
 */
public class ResponseJson extends JSONObject {

    public ResponseJson(String json) throws JSONException {
        super(json);
    }
}
