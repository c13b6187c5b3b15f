package com.altevel.utils;

import java.util.Set;

/**
 * Named values looked up by key, with views of the keys under a prefix.
 */
public abstract class AbstractValues<T> {

    public abstract T getProperty(String key);

    public abstract Set<String> keySet();

    public abstract AbstractValues<T> getSubValues(String key);
}
