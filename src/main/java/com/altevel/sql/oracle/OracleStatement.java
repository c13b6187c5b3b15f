/*
 * Declares the Oracle-specific operations layered on SQLStatement. These cover access to the
 * driver's callable statement, REF CURSOR results read raw or mapped to lists, and STRUCT and
 * ARRAY values bound or read by index or by key. They also cover output parameters registered from
 * mapped classes.
 */
package com.altevel.sql.oracle;

import com.altevel.sql.SQLStatement;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import oracle.jdbc.OracleCallableStatement;
import oracle.sql.ARRAY;
import oracle.sql.STRUCT;

public interface OracleStatement extends SQLStatement {
    
    public OracleCallableStatement getStatement();

    public ResultSet getCursor(int index) throws SQLException;
    public ResultSet getCursor(String key) throws SQLException;

    public <X> List<X> getCursor(int index, Class<X> clazz) throws Exception;
    public <X> List<X> getCursor(String key, Class<X> clazz) throws Exception;

    /**
     * In Oracle, null binds SQL null, and other objects are converted to STRUCT or ARRAY first.
     */
    public void set(int index, OraObject object) throws SQLException;

    public void set(int index, STRUCT struct) throws SQLException;
    public void set(int index, ARRAY array) throws SQLException;

    public void set(String key, STRUCT struct) throws SQLException;
    public void set(String key, ARRAY array) throws SQLException;

    public STRUCT getSTRUCT(int index) throws SQLException;
    public ARRAY getARRAY(int index) throws SQLException;

    public STRUCT getSTRUCT(String key) throws SQLException;
    public ARRAY getARRAY(String key) throws SQLException;

    /**
     * In Oracle, binds at the position held in the inherited index field.
     */
    public void put(OraObject object) throws SQLException;
    
    public void set(String key, OraObject object) throws SQLException;
    /**
     * In Oracle, the class supplies the type code, struct or array, and its annotation supplies
     * the type name.
     */
    public <V extends OraObject> void reg(int index, Class<V> clazz) throws SQLException;
    public <V extends OraObject> void reg(String key, Class<V> clazz) throws SQLException;

    /**
     * In Oracle, the class decides between reading a STRUCT and reading an ARRAY before
     * converting.
     */
    public <V extends OraObject> V getOraObject(int index, Class<V> clazz) throws SQLException;
    public <V extends OraObject> V getOraObject(String key, Class<V> clazz) throws SQLException;
}
