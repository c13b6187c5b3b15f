/*
 * Callback interface for connection lifecycle events: a system connection, a user connection with
 * its type and credentials, and a disconnect.
 */
package com.altevel.sql.pool;

import java.sql.Connection;
import java.sql.SQLException;

public interface DataSourceListener<T extends Enum<T>> {		
	void onSystemConnect(Connection con) throws SQLException;
	void onConnect(Connection con,T type,String user,String password) throws SQLException;
	void onDisconnect(Connection con,T type);
}
