/*
 * Wraps a data object, a message and a code into one JSON object under the keys code, msg and
 * data.
 */
package com.evdevo.elfspeak.util;

import com.alibaba.fastjson.JSONObject;

public class ResponseBuilder {
    public static JSONObject buildResponse(JSONObject data, String msg, Integer code) {
        JSONObject response = new JSONObject();
        response.put("code", code);
        response.put("msg", msg);
        response.put("data", data);
        return response;
    }

}
