/*
 * SQLException subtype carrying only a reason message, so callers can catch this case separately.
 */
package com.altevel.sql.pool.impl;

import java.sql.SQLException;

public class NoSuitableConnectException extends SQLException {

	public NoSuitableConnectException(String reason) {
		super(reason);
	}
	
}
