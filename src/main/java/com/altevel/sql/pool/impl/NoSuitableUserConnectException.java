/*
 * A separate SQLException subtype with only a reason message, distinct from the general one.
 */
package com.altevel.sql.pool.impl;

import java.sql.SQLException;

public class NoSuitableUserConnectException extends SQLException {

	public NoSuitableUserConnectException(String reason) {
		super(reason);
	}

}
