/*
 * Contract for a JSON array: values are appended, typed getters read them by index, and castTo
 * converts every element to one class into a list.
 */
package com.altevel.utils.web.json;

import java.util.Date;
import java.util.List;

public interface JSONArray extends JSONObject {
    void add(Object object);
    int size();
    JSONRecord getRecord(int index);
    JSONArray getArray(int index);
    JSONObject getObject(int index);
    <X> X get(int index, Class<X> toClass);
    String getString(int index);
    Double getDouble(int index);
    Integer getInteger(int index);
    Long getLong(int index);
    Boolean getBoolean(int index);
    Date getDate(int index);

    <X> List<X> castTo(Class<X> toClass);
}
