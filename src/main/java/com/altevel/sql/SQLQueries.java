package com.altevel.sql;

/**
 * Maps a query key to SQL text for SQLExec.execute.
 */
public interface SQLQueries {
	/**
	 * Get sql string by key
	 * @param key - sql key
	 * @return sql string
	 */
	public String getQueryString(String key);
}
