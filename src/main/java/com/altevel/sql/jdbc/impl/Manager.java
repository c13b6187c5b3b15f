/*
 * Manages one JDBC connection for a unit of work, either given directly or taken lazily from a
 * DataSource when first needed. It keeps transaction and rollback-only flags next to that
 * connection. Closing commits or rolls back, then runs the dialect's cleanup hook before closing
 * the connection itself.
 */
package com.altevel.sql.jdbc.impl;

import com.altevel.sql.jdbc.Dialect;
import com.altevel.sql.jdbc.JDBCManager;
import com.altevel.sql.jdbc.JDBCManagerConfig;
import com.altevel.sql.jdbc.Query;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

public class Manager implements JDBCManager {

	private final JDBCManagerConfig config;
	/**
	 * Built from the creation time in hex, a literal X and a random long in hex, all upper-cased.
	 */
	private final String id = Long.toHexString(System.currentTimeMillis()).toUpperCase() + "X" + Long.toHexString((long) (Math.random() * Long.MAX_VALUE)).toUpperCase();

	final Dialect dialect;
	private DataSource ds;
	private Connection con;
	private boolean transaction;
	private boolean rollbackOnly;

	private Manager(JDBCManagerConfig config, Dialect dialect) {
		this.config = config;
		this.dialect = dialect;
	}

	public Manager(JDBCManagerConfig config, Dialect dialect, DataSource ds) {
		this(config, dialect);
		this.ds = ds;
	}

	public Manager(JDBCManagerConfig config, Dialect dialect, Connection con) {
		this(config, dialect);
		this.con = con;
	}

	public String getId() {
		return id;
	}

	/**
	 * Asks the DataSource only while no connection is held, and con stays null if neither was
	 * given. A held but closed connection is an error, and any SQLException is rethrown unchecked
	 * with only its message kept.
	 */
	private void connect() {
		try {
			if (con == null) {
				if (ds != null)
					con = ds.getConnection();
			} else if (con.isClosed())
				throw new SQLException("Connection already closed");
		} catch (SQLException e) {
			throw new RuntimeException("Error of recieve connection:" + e.getMessage());
		}
	}

	public JDBCManagerConfig getConfig() {
		return config;
	}

	@Override
	public Connection getConnection() throws SQLException {
		startTransaction();
		return con;
	}

	Connection getDataBaseConnection() throws SQLException {
		connect();
		return con;
	}

	@Override
	public void startTransaction() {
		connect();
		transaction = true;
	}

	@Override
	public boolean isTransactionStarted() {
		return transaction;
	}

	public void setRollbackOnly() {
		rollbackOnly = true;
	}

	public boolean isRollbackOnly() {
		return rollbackOnly;
	}

	@Override
	public void commit() throws SQLException {
		// Once rollback-only is set, every later commit fails, because nothing in this class
		// clears the flag.
		if (rollbackOnly)
			throw new SQLException("Connection has rollbackOnly status");

		if (con != null)
			con.commit();

		transaction = false;
	}

	@Override
	public void rollback() throws SQLException {

		if (con != null)
			con.rollback();

		transaction = false;
	}

	@Override
	public void close() throws SQLException {
		close(false);
	}

	@Override
	public void close(boolean commit) throws SQLException {
		if (con == null)
			return;
		try {
			if (commit && !rollbackOnly)
				con.commit();
			else
				con.rollback();
		} finally {
			try {
				dialect.onClose(con);
			} finally {
				con.close();
			}
		}
	}

	@Override
	public void cancel() throws SQLException {
		if (con == null)
			return;
		dialect.cancel(con);
	}

	@Override
	public Query getQuery(String sql) {
		return new JDBCQuery(this, sql);
	}
}
