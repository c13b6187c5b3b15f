/*
 * Oracle behaviour for the dialect contract: driver-specific cancel and cleanup calls made by
 * reflection, and row-limited queries built with rownum.
 */
package com.altevel.sql.jdbc.impl.dialects;

import com.altevel.sql.jdbc.Dialect;

import java.sql.Connection;
import java.sql.SQLException;

public class OracleDialect implements Dialect {

	@Override
	public void cancel(Connection con) throws SQLException {
		// Calls a public no-argument method on the runtime connection class, and ignores any
		// failure, including a missing method.
		try {
			con.getClass().getMethod("cancel").invoke(con);
		} catch (Exception e) {}
	}

	@Override
	public void onClose(Connection con) throws SQLException {
		try {
			con.getClass().getMethod("close_statements").invoke(con);
		} catch (Exception e) {}		
	}

	@Override
	public boolean isTrimSupported() {
		return true;
	}

	/**
	 * With offset 0, keeps rows whose rownum is below offset+limit+1, so limit 10 gives rownum <
	 * 11. Otherwise it numbers the rows first, so offset 20 and limit 10 keeps rows 21 to 30.
	 */
	@Override
	public String trim(String sql, int offset, int limit) {
		if (offset == 0)
			return "select * from (" + sql + ") t where rownum < " + (offset + limit + 1);
		return "select * from "
				+ "(select t.*, rownum i_n_d_e_x from "
				+ "(" + sql + ") t)"
				+ " where i_n_d_e_x between " + (offset + 1) + " and " + (offset + limit);
	}
}
