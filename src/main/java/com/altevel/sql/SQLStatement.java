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
    void set(int i, long l) throws SQLException;
    void set(int i, long l1, long l2) throws SQLException;
    void set(int i, double d) throws SQLException;
    void set(int i, double d1, double d2) throws SQLException;
    void set(int i, String s) throws SQLException;
    void set(int i, Timestamp t) throws SQLException;
    void set(int i, Number n) throws SQLException;
    void set(int i, Object o) throws SQLException;
    void setNull(int i, int j) throws SQLException;
    void put(long l) throws SQLException;
    void put(long l1, long l2) throws SQLException;
    void put(double d) throws SQLException;
    void put(double d1, double d2) throws SQLException;
    void put(String s) throws SQLException;
    void put(Timestamp s) throws SQLException;
    void put(Object o) throws SQLException;
    void putNull(int i) throws SQLException;
    void set(String s, long l) throws SQLException;
    void set(String s, long l1, long l2) throws SQLException;
    void set(String s, double d) throws SQLException;
    void set(String s, double d1, double d2) throws SQLException;
    void set(String s, String s1) throws SQLException;
    void setString(String s, String s1) throws SQLException;
    void set(String s, Timestamp t) throws SQLException;
    void setTimestamp(String s, Timestamp t) throws SQLException;
    void set(String s, Number n) throws SQLException;
    void setNumber(String s, Number n) throws SQLException;
    void set(String s, Object o) throws SQLException;
    void setNull(String s, int i) throws SQLException;

    // Регистрация возвращаемых процедурой курсоров
    void reg(int i, int j) throws SQLException;
    void reg(int i, int j, String s) throws SQLException;
    void reg(int i) throws SQLException;
    void reg(int i, String s) throws SQLException;
    void reg(String s, int i) throws SQLException;
    void reg(String s, int i, String s1) throws SQLException;

    // Выполнение запроса
    boolean execute() throws SQLException;
    ResultSet executeQuery() throws SQLException;
    int getUpdateCount() throws SQLException;
    ResultSet getResultSet() throws SQLException;
    void close() throws SQLException;

    // Возвращаемые значения
    int getInt(int i) throws SQLException;
    long getLong(int i) throws SQLException;
    double getDouble(int i) throws SQLException;
    String getString(int i) throws SQLException;
    Timestamp getTimestamp(int i) throws SQLException;
    Object getObject(int i) throws SQLException;
    <X> X get(int i, Class<X> xClass) throws Exception;

    int getInt(String s) throws SQLException;
    long getLong(String s) throws SQLException;
    double getDouble(String s) throws SQLException;
    String getString(String s) throws SQLException;
    Timestamp getTimestamp(String s) throws SQLException;
    Object getObject(String s) throws SQLException;
    <X> X get(String s, Class<X> xClass) throws Exception;
}
