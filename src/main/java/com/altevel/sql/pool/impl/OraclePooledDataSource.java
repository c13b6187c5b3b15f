/*
 * Specializes PooledDataSource for Oracle by passing the fixed query "select sysdate from dual" as
 * the fifth argument of every superclass constructor; all other arguments pass through unchanged.
 * The five constructors mirror superclass overloads that add optional per-type timeouts, a
 * per-user map and a cache size.
 */
package com.altevel.sql.pool.impl;

import java.util.Map;

import javax.sql.ConnectionPoolDataSource;

public abstract class OraclePooledDataSource<T extends Enum<T>> extends PooledDataSource<T> {

	protected OraclePooledDataSource(ConnectionPoolDataSource ds, Map<T,Integer> max, int timeout, int checkTimeout) {
		// Selecting from DUAL returns exactly one row on any Oracle database, so the query needs
		// no schema objects.
		super(ds, max, timeout, checkTimeout, "select sysdate from dual");
	}

	protected OraclePooledDataSource(ConnectionPoolDataSource ds, Map<T,Integer> max, int timeout, int checkTimeout, int cacheSize) {
		super(ds, max, timeout, checkTimeout, "select sysdate from dual", cacheSize);
	}

	protected OraclePooledDataSource(ConnectionPoolDataSource ds, Map<T,Integer> max, int timeout, int checkTimeout, Map<T,Integer> timeouts) {
		super(ds, max, timeout, checkTimeout, "select sysdate from dual",timeouts);
	}

	protected OraclePooledDataSource(ConnectionPoolDataSource ds, Map<T,Integer> max, int timeout, int checkTimeout, Map<T,Integer> timeouts, int cacheSize) {
		super(ds, max, timeout, checkTimeout, "select sysdate from dual",timeouts,cacheSize);
	}

	protected OraclePooledDataSource(ConnectionPoolDataSource ds, Map<T,Integer> max, int timeout, int checkTimeout, Map<T,Integer> timeouts, Map<T,Integer> users, int cacheSize) {
		super(ds, max, timeout, checkTimeout, "select sysdate from dual",timeouts,users,cacheSize);
	}

}
