/*
 * Declares a wrapper around a JDBC PreparedStatement. set binds a value by position or by a String
 * key. put binds a value without taking a position. reg takes a SQL type code and an optional type
 * name for a position or key. The get methods read results back by position or key. The CSV
 * import, for example, binds 1-based positions as JDBC does, then calls execute and close. Every
 * method declares SQLException except the two generic get methods, which declare Exception.
 */
package com.altevel.sql;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

/*
 * Simple sql prepared statement wrapper
 */

public interface SQLStatement {
    // Низкоуровневые установки
    PreparedStatement getStatement();

    // Методы ручной установки фиксированных запросов
    void set(int index, long value) throws SQLException;
    void set(int index, long value, long nil) throws SQLException;
    void set(int index, double value) throws SQLException;
    void set(int index, double value, double nil) throws SQLException;
    void set(int index, String value) throws SQLException;
    /**
     * A bare null literal passed to set(int, ...) does not compile, because the String, Timestamp
     * and Number overloads are equally specific, so callers cast it, e.g. (Timestamp) null.
     */
    void set(int index, Timestamp value) throws SQLException;
    /**
     * A BigInteger or BigDecimal argument resolves here rather than to the Object overload,
     * because Number is the more specific parameter type; the CSV import relies on this for its
     * numeric columns.
     */
    void set(int index, Number value) throws SQLException;
    void set(int index, Object value) throws SQLException;
    /**
     * type is a java.sql.Types code; the CSV import passes the code it read from its header line.
     */
    void setNull(int index, int type) throws SQLException;
    void put(long value) throws SQLException;
    void put(long value, long nil) throws SQLException;
    void put(double value) throws SQLException;
    void put(double value, double nil) throws SQLException;
    void put(String value) throws SQLException;
    void put(Timestamp value) throws SQLException;
    void put(Object value) throws SQLException;
    void putNull(int type) throws SQLException;
    void set(String key, long value) throws SQLException;
    void set(String key, long value, long nil) throws SQLException;
    void set(String key, double value) throws SQLException;
    void set(String key, double value, double nil) throws SQLException;
    void set(String key, String value) throws SQLException;
    void setString(String key, String value) throws SQLException;
    void set(String key, Timestamp value) throws SQLException;
    void setTimestamp(String key, Timestamp value) throws SQLException;
    void set(String key, Number value) throws SQLException;
    void setNumber(String key, Number value) throws SQLException;
    void set(String key, Object value) throws SQLException;
    void setNull(String key, int type) throws SQLException;

    // Регистрация возвращаемых процедурой курсоров
    void reg(int index, int type) throws SQLException;
    void reg(int index, int type, String typeName) throws SQLException;
    void reg(int type) throws SQLException;
    void reg(int type, String typeName) throws SQLException;
    void reg(String key, int type) throws SQLException;
    void reg(String key, int type, String typeName) throws SQLException;

    // Выполнение запроса
    boolean execute() throws SQLException;
    ResultSet executeQuery() throws SQLException;
    int getUpdateCount() throws SQLException;
    ResultSet getResultSet() throws SQLException;
    void close() throws SQLException;

    // Возвращаемые значения
    int getInt(int index) throws SQLException;
    long getLong(int index) throws SQLException;
    double getDouble(int index) throws SQLException;
    String getString(int index) throws SQLException;
    Timestamp getTimestamp(int index) throws SQLException;
    Object getObject(int index) throws SQLException;
    <X> X get(int index, Class<X> clazz) throws Exception;

    int getInt(String key) throws SQLException;
    long getLong(String key) throws SQLException;
    double getDouble(String key) throws SQLException;
    String getString(String key) throws SQLException;
    Timestamp getTimestamp(String key) throws SQLException;
    Object getObject(String key) throws SQLException;
    <X> X get(String key, Class<X> clazz) throws Exception;
}
