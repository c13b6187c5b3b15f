/*
 * Fluent statement builder over named parameters: set and put store input values, reg registers
 * output values, and nil binds a typed null. execute() runs statements and calls and returns
 * output values by name. The ResultReader variants run queries, optionally paged by offset and
 * limit, and single returns the first result or null.
 */
package com.altevel.sql.jdbc;

import com.altevel.data.DataMap;
import com.altevel.sql.DataReader;
import com.altevel.sql.ResultReader;
import com.altevel.sql.oracle.OraArray;
import com.altevel.sql.oracle.OraStruct;

import java.util.Date;
import java.util.List;

public interface Query {

    public static final String RESULT = "%result%";

    public Query set(String key, String value);

    public Query set(String key, Number value);

    public Query set(String key, Date value);

    public Query set(String key, OraStruct value);

    public Query set(String key, OraArray value);

    public <X> Query set(String key, Class<X> clazz, X value);

    public <X> Query put(String key, X value);

    public <X> Query nil(String key, Class<X> clazz);

    public <X> Query reg(String key, Class<X> clazz);

    public <X> Query reg(String key, Class<X> clazz, DataReader<? super X, ?> reader);

    public DataMap execute() throws Exception;

    public <X> List<X> execute(ResultReader<X> reader) throws Exception;

    public <X> List<X> execute(ResultReader<X> reader, int offset, int limit) throws Exception;

    public <X> X single(ResultReader<X> reader) throws Exception;

}
