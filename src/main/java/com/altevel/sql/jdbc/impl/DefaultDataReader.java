/*
 * Converts a raw out-parameter object into the registered class. OraArray and OraStruct targets go
 * through Oracle.convert using the query's connection; any other class goes through
 * ReflectAPI.valueOf2.
 */
package com.altevel.sql.jdbc.impl;

import com.altevel.sql.DataReader;
import com.altevel.sql.oracle.OraArray;
import com.altevel.sql.oracle.OraStruct;
import com.altevel.sql.oracle.Oracle;
import com.altevel.utils.ReflectAPI;

import java.sql.SQLException;

import oracle.sql.ARRAY;
import oracle.sql.STRUCT;

public class DefaultDataReader<T> implements DataReader<Object, T> {

    private final JDBCQuery query;

    public DefaultDataReader(JDBCQuery query) {
        this.query = query;
    }

    public T read(Object source, Class<T> clazz) throws SQLException {
        try {
            if (OraArray.class.isAssignableFrom(clazz)) {
                return (T) Oracle.convert((ARRAY) source, (Class) clazz, query.getConnection());
            } else if (OraStruct.class.isAssignableFrom(clazz)) {
                return (T) Oracle.convert((STRUCT) source, (Class) clazz, query.getConnection());

            } else {
                return ReflectAPI.valueOf2(source, clazz);
            }
        } catch (Exception e) {
            // Every conversion failure, including a source of the wrong Oracle type, surfaces as a
            // RuntimeException naming the source and target classes.
            throw new RuntimeException("Can't convert " + source.getClass().getName() + " " + source + " to " + clazz.getName());
        }
    }
}
