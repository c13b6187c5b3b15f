/*
 * Abstract source of JDBC connections selected by an enum connection type; the two-argument
 * getConnection delegates to the three-argument one with the subclass's default type.
 */
package com.altevel.sql.pool;

import java.sql.Connection;
import java.sql.SQLException;

public abstract class DataSource<T extends Enum<T>> {
	
	protected abstract T getDefaultType();		

	public abstract Connection getConnection() throws SQLException;

	public final Connection getConnection(String user,String password) throws SQLException {
		return getConnection(user,password, getDefaultType());
	}
	
	public abstract Connection getConnection(String user,String password, T type) throws SQLException;
}
