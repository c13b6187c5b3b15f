/*
 * Common root of the record and array wrappers, each renderable as JSON text.
 */
package com.altevel.utils.web.json;

public interface JSONObject {
    String toJSONString();
}
