/*
 * Contract for a JSON object keyed by strings: set stores a value, typed getters read values back,
 * and most getters have an overload taking a default. castTo converts the whole record to one
 * class, while getArray with a class converts every element of a nested array.
 */
package com.altevel.utils.web.json;

import java.util.Date;
import java.util.List;

public interface JSONRecord extends JSONObject {
    void set(String key, Object object); // через Collection можно добавлть массив
    <X> List<X> getArray(String key, Class<X> toClass);
    <X> X get(String key, Class<X> toClass);
    <X> X get(String key, Class<X> toClass, X def);
    <X> X castTo(Class<X> toClass);
    JSONRecord getRecord(String key);
    JSONArray getArray(String key);
    JSONObject getObject(String key);
    String getString(String key);
    String getString(String key, String def);
    Double getDouble(String key);
    Double getDouble(String key, Double def);
    Integer getInteger(String key);
    Integer getInteger(String key, Integer def);
    Long getLong(String key);
    Long getLong(String key, Long def);
    Boolean getBoolean(String key);
    Boolean getBoolean(String key, Boolean def);
    Date getDate(String key);
    Date getDate(String key, Date def);
}
