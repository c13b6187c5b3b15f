/*
 * Holds one query's value and out-reader for a parameter, plus a mode bit set. setValue adds IN
 * and setReader adds OUT; neither clears a bit, so mode starts at 0 and only grows.
 */
package com.altevel.sql.jdbc.impl;

import com.altevel.sql.DataReader;

class JDBCQueryValue<T> {

    private final Class<T> type;
    private int mode;
    private T value;
    private DataReader<? super T, ?> reader;

    JDBCQueryValue(Class<T> type) {
        this.type = type;
    }

    public int getMode() {
        return mode;
    }

    public Class<T> getType() {
        return type;
    }

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.mode |= JDBCQuery.IN;
        this.value = value;
    }

    public DataReader<? super T, ?> getReader() {
        return reader;
    }

    public void setReader(DataReader<? super T, ?> reader) {
        this.mode |= JDBCQuery.OUT;
        this.reader = reader;
    }
}
