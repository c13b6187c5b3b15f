/*
 * Base of both wrappers, holding the conversion of Java values into storable JSON values, the date
 * parsing both use, and parsing of raw text into a record or array. toJSON recurses through
 * JArray.add and JRecord.set. Implementing org.json's JSONString lets wrappers nested inside
 * others render through their own toJSONString.
 */
package com.altevel.utils.web.json.impl;

import com.google.gson.Gson;
import com.altevel.utils.DateString;
import com.altevel.utils.ReflectAPI;
import com.altevel.utils.Utils;
import com.altevel.utils.web.json.JSONObject;

import java.util.Collection;
import java.util.Date;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONString;
import org.json.JSONTokener;

public abstract class JObject implements JSONString, JSONObject {
    protected Object toJSON(Object object) {
        Class type = object.getClass();
        if (type.isPrimitive()) type = ReflectAPI.getPrimitiveSuperClass(type);

        // простые типы
        if (type == String.class) return object;
        if (type == Double.class) return object;
        if (type == Integer.class) return object;
        if (type == Long.class) return object;
        if (type == Boolean.class) return object;
        // Dates become text in a day.month.year time pattern, the same one toDate tries first when
        // reading back.
        if (type == Date.class) return DateString.convert((Date)object, "dd.MM.yyyy HH:mm:ss");

        // если это массив
        if (object instanceof Collection) {
            JArray array = new JArray();
            for (Object element : (Collection)object) array.add(element);
            return array;
        }

        // если это хеш
        if (object instanceof Map) {
            Map map = (Map)object;
            JRecord record = new JRecord();
            // Keys become strings via toString. A null value is dropped, because set removes the
            // key instead.
            for (Object key : map.keySet()) record.set(key.toString(), map.get(key));
            return record;
        }

        // приходится сложно - через gson
        try {
            // Other objects are serialized by Gson and reparsed. A value whose Gson form is not a
            // JSON object fails here and reaches the throw below.
            return new JRecord(new org.json.JSONObject(new JSONTokener(new Gson().toJson(object))));
        }
        catch (Exception e) {}

        throw new RuntimeException("Error of convert "+object.getClass().getName()+" to json");
    }

    protected Date toDate(String string) {
        Date date = null;
        try {
            // If the full pattern throws, the date-only pattern is tried. If both throw, null is
            // returned.
            date = DateString.convert(string, "dd.MM.yyyy HH:mm:ss");
        }
        catch (Exception ignore) {
            try {
                date = DateString.convert(string, "dd.MM.yyyy");
            }
            catch (Exception ignore2) {}
        }
        return date;
    }

    @Override
    public String toString() {
        return toJSONString();
    }

    public static JObject parse(String object) {
        if (Utils.empty(object)) return null;
        // Example: "[1,2]" fails as an object, then parses as an array. Empty input returns null
        // before either attempt.
        try {return new JRecord(new org.json.JSONObject(new JSONTokener(object)));} catch (Exception e) {}
        try {return new JArray(new JSONArray(new JSONTokener(object)));} catch (Exception e) {}
        throw new RuntimeException("Error of parsing json-string");
    }
}
