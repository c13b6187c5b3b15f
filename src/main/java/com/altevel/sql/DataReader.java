package com.altevel.sql;

import java.sql.SQLException;

/**
 * Converts a value read from the database to the requested class.
 */
public interface DataReader<S, D> {

    D read(S source, Class<D> clazz) throws SQLException;
}
