/*
 * A string-keyed HashMap used as a DataMap. Typed get and rem methods cast the stored value and
 * turn a missing or null value into 0, false or null, while set and setAsMap return the map for
 * chaining. Objects are flattened into it through MapConvertor, and interface views over the map
 * or a nested map come from BeanProxyHandler.
 */
package com.altevel.utils;

import com.altevel.data.DataMap;
import com.altevel.utils.proxy.BeanProxyHandler;

import java.util.HashMap;
import java.util.Map;

public class HashDataMap extends HashMap<String, Object> implements DataMap {
    private static final long serialVersionUID = -6849794470754667710L;
    public HashDataMap() {
    }
    public HashDataMap(Map<String, Object> m) {
        super(m);
    }

    @SuppressWarnings({"unchecked"})
    public DataMap setAsMap(Object value) {
        if(value != null) {
            Map<String, Object> map = MapConvertor.getObject2MapConvertor().convert(value);
            this.putAll(map);
        }
        return this;
    }
    @SuppressWarnings({"unchecked"})
    public DataMap setAsMap(String key, Object value) {
        if(value != null) {
            Map<String, Object> map = MapConvertor.getObject2MapConvertor().convert(value);
            this.put(key, map);
        }
        return this;
    }
    @SuppressWarnings({"unchecked"})
    public <T> T get(String key) {
        return (T)super.get(key);
    }
    public DataMap set(String key, Object value) {
        super.put(key, value);
        return this;
    }
    @SuppressWarnings({"unchecked"})
    public <T> T remove(String key) {
        return (T)super.remove(key);
    }
    public String getString(String key) {
        Object obj = get(key);
        return obj == null ? null : obj.toString();
    }
    /**
     * Casting to Number makes any non-numeric value throw ClassCastException; narrowing follows
     * Number, so a stored Long 300 gives 44 from getByte.
     */
    private Number getNumber(String key) {
        return (Number)get(key);
    }
    public int getInt(String key) {
        Number v = getNumber(key);
        return v == null ? 0 : v.intValue();
    }
    public long getLong(String key) {
        Number v = getNumber(key);
        return v == null ? 0l : v.longValue();
    }
    public byte getByte(String key) {
        Number v = getNumber(key);
        return v == null ? 0 : v.byteValue();
    }
    public short getShort(String key) {
        Number v = getNumber(key);
        return v == null ? 0 : v.shortValue();
    }
    public float getFloat(String key) {
        Number v = getNumber(key);
        return v == null ? 0 : v.floatValue();
    }
    public double getDouble(String key) {
        Number v = getNumber(key);
        return v == null ? 0 : v.doubleValue();
    }
    public char getChar(String key) {
        // Only a stored Character works; any other type, a String included, throws
        // ClassCastException.
        Character ch = (Character)get(key);
        return ch == null ? 0 : ch;
    }
    public boolean getBoolean(String key) {
        Boolean ch = (Boolean)get(key);
        return ch == null ? false : ch;
    }
    /**
     * Each rem method removes the key and converts the removed value with the same defaults as its
     * get counterpart.
     */
    public String remString(String key) {
        Object obj = remove(key);
        return obj == null ? null : obj.toString();
    }
    private Number remNumber(String key) {
        return (Number)remove(key);
    }
    public int remInt(String key) {
        Number v = remNumber(key);
        return v == null ? 0 : v.intValue();
    }
    public long remLong(String key) {
        Number v = remNumber(key);
        return v == null ? 0l : v.longValue();
    }
    public byte remByte(String key) {
        Number v = remNumber(key);
        return v == null ? 0 : v.byteValue();
    }
    public short remShort(String key) {
        Number v = remNumber(key);
        return v == null ? 0 : v.shortValue();
    }
    public float remFloat(String key) {
        Number v = remNumber(key);
        return v == null ? 0 : v.floatValue();
    }
    public double remDouble(String key) {
        Number v = remNumber(key);
        return v == null ? 0 : v.doubleValue();
    }
    public char remChar(String key) {
        Character ch = (Character)remove(key);
        return ch == null ? 0 : ch;
    }
    public boolean remBoolean(String key) {
        Boolean ch = (Boolean)remove(key);
        return ch == null ? false : ch;
    }

    /**
     * Builds a proxy of klaz over this map; any creation failure is rethrown as a RuntimeException
     * naming the class.
     */
    public <T> T getProxy(Class<T> klaz) {
        try {
            return BeanProxyHandler.getBeanProxy(klaz, this);
        } catch (Exception e) {
            throw new RuntimeException("Error of create proxy for \""+klaz.getName()+"\":"+e, e);
        }
    }
    @SuppressWarnings({"unchecked"})
    public <T> T getProxy(String key, Class<T> klaz) {
        // The value under key must be a Map or a ClassCastException follows; an absent key returns
        // null instead of a proxy.
        Map<String, Object> map = (Map<String, Object>)get(key);
        if(map == null) return null;
        try {
            return BeanProxyHandler.getBeanProxy(klaz, map);
        } catch (Exception e) {
            throw new RuntimeException("Error of create proxy for \"" + klaz.getName() + "\":" + e, e);
        }
    }
    @SuppressWarnings({"unchecked"})
    public <T> T addProxy(String key, Class<T> klaz) {
        Map<String, Object> map = (Map<String, Object>)get(key);
        if(map == null) {
            map = new HashDataMap();
            put(key, map);
        }
        try {
            return BeanProxyHandler.getBeanProxy(klaz, map);
        } catch (Exception e) {
            throw new RuntimeException("Error of create proxy for \"" + klaz.getName() + "\":" + e, e);
        }
    }
    /**
     * Returns the argument itself when it already is a DataMap; otherwise its entries are copied
     * into a new HashDataMap, so later changes to the copy do not reach the original.
     */
    public static DataMap getDataMapInstance(Map map) {
        if(map instanceof DataMap)
            return (DataMap)map;
        return new HashDataMap(map);
    }
}
