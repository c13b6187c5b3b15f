/*
 * Holds one PooledConnection together with the credentials it was opened for, an in-use flag with
 * the enum type it is checked out as, a last-use timestamp and an optional timer task. The cached
 * flag is fixed at construction.
 */
package com.altevel.sql.pool.impl;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.TimerTask;

import javax.sql.PooledConnection;

class CachedConnection<T extends Enum<T>> {

	private String user;
	private String password;
	/**
	 * Starts as the creation time and is reset by every getConnection call, so it records last use
	 * rather than a deadline.
	 */
	private long timeout = System.currentTimeMillis();	
	private PooledConnection connection;
	private boolean progress;
	private T type;
	private TimerTask cancel;
	private final boolean cached;
	
	CachedConnection(boolean cached) {this.cached = cached;}
	
	public boolean isCached() {
		return cached;
	}

	public void setUser(String user,String password) {
		this.user = user;
		this.password = password;
	}

	public void setConnection(PooledConnection connection) {
		this.connection = connection;
	}

	/**
	 * A null user matches only an entry with no user; otherwise both user and password must be
	 * non-null and equal exactly.
	 */
	public boolean validate(String user,String password) {
		if (user==null) 
			return this.user==null;
		return this.user!=null && this.password!=null && this.user.equals(user) && this.password.equals(password);
	}

	public boolean isConnected() {
		return connection!=null;
	}

	public long getTimeout() {
		return timeout;
	}

	public PooledConnection getPooledConnection() {
		return connection;
	}

	public Connection getConnection() throws SQLException {
		timeout = System.currentTimeMillis();
		return connection.getConnection();
	}

	/**
	 * Any SQLException from closing is swallowed.
	 */
	public void close() {
		try {
			connection.close();
		} catch (SQLException e) {
		}		
	}

	public T getType() {
		return type;
	}	

	public boolean isProgress() {
		return progress;
	}

	/**
	 * Clears the type even when progress is set to true; only the typed overload records a type.
	 */
	public void setProgress(boolean progress) {
		this.progress = progress;
		this.type = null;
	}

	public void setProgress(T progress) {
		this.progress = true;
		this.type = progress;
	}

	public String getUser() {
		return user;
	}

	public void setCancelTask(TimerTask task) {
		this.cancel = task;
	}
	
	/**
	 * Cancels the stored task but keeps the reference, so calling it again repeats the cancel.
	 */
	public void cancel() {
		if (cancel!=null) {
			cancel.cancel();
		}
	}

}
