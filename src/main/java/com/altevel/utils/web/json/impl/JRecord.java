/*
 * Wraps an org.json object so keys can be set from Java values and read back as typed values,
 * nested wrappers or Gson-mapped objects. set converts values through the inherited toJSON, and a
 * null removes the key. Typed getters with a default return it when the key is missing or the
 * library cannot read the value as asked. get(key, class) dispatches to those getters; for other
 * classes it maps a nested record, or a one-element array, through Gson.
 */
package com.altevel.utils.web.json.impl;

import com.google.gson.Gson;
import com.altevel.utils.web.json.JSONRecord;

import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class JRecord extends JObject implements JSONRecord {
    /**
     * The backing org.json object; every getter reads it and toJSONString renders it.
     */
    private JSONObject object;

    public JRecord() {
        this(new JSONObject());
    }

    protected JRecord(JSONObject object) {
        this.object = object;
    }

    @Override
    public void set(String key, Object object) {
        if (object == null) {
            // A key cannot hold null here: it is removed, so later getters treat it as missing and
            // return their default.
            this.object.remove(key);
        }
        else {
            Object json = toJSON(object);
            // A value org.json rejects on put, such as a non-finite Double, is reported on
            // standard error and leaves any earlier value for the key in place.
            try {
                // A second set of the same key replaces its value; an array is set as a Collection.
                this.object.put(key, json);
            }
            catch (Exception e) {System.err.println(">>"+e);}
        }
    }

    @Override
    public <X> List<X> getArray(String key, Class<X> toClass) {
        JArray array = getArray(key);
        // A missing key gives null, not an empty list.
        if (array == null) return null;
        return array.castTo(toClass);
    }

    @Override
    public <X> X get(String key, Class<X> toClass) {
        return get(key, toClass, null);
    }

    /**
     * The six simple classes go to the typed getters, which return def on failure. Other classes
     * need a nested record or array under the key, and getObject throws for a scalar.
     */
    @Override
    public <X> X get(String key, Class<X> toClass, X def) {
        if (toClass == String.class) return (X)getString(key, (String)def);
        if (toClass == Double.class) return (X)getDouble(key, (Double)def);
        if (toClass == Integer.class) return (X)getInteger(key, (Integer)def);
        if (toClass == Long.class) return (X)getLong(key, (Long)def);
        if (toClass == Boolean.class) return (X)getBoolean(key, (Boolean)def);
        if (toClass == Date.class) return (X)getDate(key, (Date)def);

        JObject object = getObject(key);
        if (object == null) return def;

        if (object instanceof JRecord) return ((JRecord)object).castTo(toClass);

        if (object instanceof JArray) {
            JArray array = (JArray) object;

            // Example: an empty array returns def, [{"a":1}] maps its only element through Gson,
            // and two or more elements throw.
            if (array.size() == 0) return def;
            else if (array.size() == 1) return array.getRecord(0).castTo(toClass);
            else throw new RuntimeException("Error of convert JArray with size more then 1 to "+toClass.getName());
        }

        throw new RuntimeException("Unknown json object error");
    }

    @Override
    public <X> X castTo(Class<X> toClass) {
        // The record is rendered to JSON text and parsed by Gson into the class, which fills the
        // fields whose names match keys.
        return new Gson().fromJson(toJSONString(), toClass);
    }

    @Override
    public JRecord getRecord(String key) {
        return (JRecord)getObject(key);
    }

    @Override
    public JArray getArray(String key) {
        return (JArray)getObject(key);
    }

    @Override
    public JObject getObject(String key) {
        // A missing key gives null without asking the library.
        if (!this.object.has(key)) return null;
        Object object;
        try {
            object = this.object.get(key);
        }
        catch (Exception ignore) {return null;}

        if (object == null) return null;

        // Parsed nested values are wrapped anew over the same org.json instance. A stored JObject
        // comes back as that same object, so changes through it reach this record.
        if (object instanceof JSONArray) {
            return new JArray((JSONArray)object);
        }
        else if (object instanceof JSONObject) {
            return new JRecord((JSONObject)object);
        }
        else if (object instanceof JObject) { // built in memory and set, not parsed
            return (JObject)object;
        }
        // Scalar values reach this throw, so getRecord, getArray and getObject work only for
        // nested values.
        throw new RuntimeException("Can't convert "+object.getClass().getName()+" to JObject");
    }

    @Override
    public String getString(String key) {
        return getString(key, null);
    }

    @Override
    public String getString(String key, String def) {
        try {
            if (!this.object.has(key)) return def;
            return this.object.getString(key);
        }
        catch (Exception ignore) {}
        return def;
    }

    @Override
    public Double getDouble(String key) {
        return getDouble(key, null);
    }

    @Override
    public Double getDouble(String key, Double def) {
        try {
            if (!this.object.has(key)) return def;
            return this.object.getDouble(key);
        }
        catch (Exception ignore) {}
        return def;
    }

    @Override
    public Integer getInteger(String key) {
        return getInteger(key, null);
    }

    @Override
    public Integer getInteger(String key, Integer def) {
        try {
            // Example: with {"n":"x"}, getInteger("n", 5) gets a library exception for non-numeric
            // text and returns 5. With no "n" key it also returns 5.
            if (!this.object.has(key)) return def;
            return this.object.getInt(key);
        }
        catch (Exception ignore) {}
        return def;
    }

    @Override
    public Long getLong(String key) {
        return getLong(key, null);
    }

    @Override
    public Long getLong(String key, Long def) {
        try {
            if (!this.object.has(key)) return def;
            return this.object.getLong(key);
        }
        catch (Exception ignore) {}
        return def;
    }

    @Override
    public Boolean getBoolean(String key) {
        return getBoolean(key, null);
    }

    @Override
    public Boolean getBoolean(String key, Boolean def) {
        try {
            if (!this.object.has(key)) return def;
            return this.object.getBoolean(key);
        }
        catch (Exception ignore) {}
        return def;
    }

    @Override
    public Date getDate(String key) {
        return getDate(key, null);
    }

    @Override
    public Date getDate(String key, Date def) {
        // def is returned whenever toDate gives null, as when the text matches neither date
        // pattern.
        String string = getString(key);
        Date date = toDate(string);
        return date == null ? def : date;
    }

    @Override
    public String toJSONString() {
        return object.toString();
    }
}
