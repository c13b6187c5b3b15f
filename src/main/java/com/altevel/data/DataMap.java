/*
 * Contract for a string-keyed map with chainable set and setAsMap methods, generic get and remove
 * whose result type the caller picks, typed get and rem accessors for String and each primitive
 * kind, and getProxy and addProxy methods that return an object of a given interface type.
 */
package com.altevel.data;

import java.util.Map;

public interface DataMap extends Map<String, Object> {

    public DataMap set(final String key, final Object value);

    public DataMap setAsMap(final Object value);

    public DataMap setAsMap(final String key, final Object value);

    public <T> T get(final String name);

    public <T> T remove(final String key);

    public String getString(final String name);

    /**
     * Primitive return types mean these methods cannot return null for a missing key; what they
     * return or throw then is left to the implementation.
     */
    public int getInt(final String name);

    public long getLong(final String name);

    public byte getByte(final String name);

    public short getShort(final String name);

    public float getFloat(final String name);

    public double getDouble(final String name);

    public char getChar(final String name);

    public boolean getBoolean(final String name);

    public String remString(final String name);

    public int remInt(final String name);

    public long remLong(final String name);

    public byte remByte(final String name);

    public short remShort(final String name);

    public float remFloat(final String name);

    public double remDouble(final String name);

    public char remChar(final String name);

    public boolean remBoolean(final String name);

    public <T> T getProxy(final Class<T> proxy);

    public <T> T getProxy(final String module, final Class<T> proxy);

    public <T> T addProxy(final String key, final Class<T> proxy);
}
