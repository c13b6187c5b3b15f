/*
 * Runs a query through a caller-supplied callback on a new connection, first turning the key into
 * SQL text through the optional SQLQueries. executeNoKey opens a connection with the subclass's
 * open(), prepares the text as a callable statement through SQL.call and passes it to Exec. It
 * then closes the statement, then the connection through the overridable close(con).
 */
package com.altevel.sql;

import java.sql.Connection;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class SQLExec implements SQLQueries {
	protected final Logger logger = LoggerFactory.getLogger(getClass());
	private final SQLQueries queries;

	protected SQLExec() {
		this(null);
	}
	protected SQLExec(SQLQueries queries) {
		this.queries = queries;
	}
	protected abstract Connection open() throws SQLException;
	public interface Exec<X> {
		public X execute(SQLStatement ps) throws SQLException;
	}
	public final <X> X execute(String query, Exec<X> exec) throws SQLException {
		// With no SQLQueries the key is itself used as the SQL text.
		return executeNoKey(queries==null ? query : queries.getQueryString(query), exec);
	}
	public final <X> X executeNoKey(String query, Exec<X> exec) throws SQLException {
		SQLException error = null;
		Connection con = open();
		try {
			logger.debug("Execute:"+query);
			SQLStatement sql = SQL.call(con, query);
			try {
				return exec.execute(sql);
			} catch(SQLException e) {
				error = e;
				throw e;
			} finally {
				try {
					sql.close();
				} catch(SQLException e) {
					// A close failure is thrown only when the callback did not fail; otherwise the
					// callback's SQLException is rethrown so it is not lost.
					if (error==null) {
						throw e;
					}
					throw error;
				}
			}
		} finally {
			try {
				close(con);
			} catch(SQLException e) {
				if (error==null) {
					throw e;
				}
				throw error;
			}
		}
	}
	protected void close(Connection con) throws SQLException {
		con.close();
	}
	public final SQLQueries getQueries() {
		return queries;
	}
	/**
	 * Get sql string by key
	 * @param key - sql key
	 * @return sql string
	 */
	@Override
	public String getQueryString(String key) {
		return queries.getQueryString(key);
	}
}
