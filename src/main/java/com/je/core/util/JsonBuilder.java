/*
 * Turns objects into JSON text with json-lib and wraps results in a success envelope.
 */
package com.je.core.util;

import net.sf.json.JSONSerializer;

/**
 * JSON 构建工具
 */
public class JsonBuilder {
    public String toJson(Object obj) {
        return JSONSerializer.toJSON(obj).toString();
    }

    /**
     * 成功返回：{"success":true,"obj":json}
     */
    public String returnSuccessJson(String json) {
        // json is inserted verbatim, so it must already be valid JSON; a null argument yields
        // "obj":null.
        return "{\"success\":true,\"obj\":" + json + "}";
    }
}
