package com.altevel.sql;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/**
 * Reads the rows of an open result set into a list, which the caller may change.
 */
public interface ResultReader<T> {

    List<T> read(ResultSet rs) throws SQLException;
}
