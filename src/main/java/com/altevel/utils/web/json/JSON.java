/*
 * Entry point that parses JSON text into a record or array wrapper.
 */
package com.altevel.utils.web.json;

import com.altevel.utils.web.json.impl.JObject;

public class JSON {
    public static JSONObject getObject(String json){
        return JObject.parse(json);
    }
}
