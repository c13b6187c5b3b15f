/*
 * Binds named values to one parsed statement and runs it on the manager's connection. The cached
 * descriptor supplies placeholder positions and declared types. This object keeps per-query
 * JDBCQueryValue entries whose mode bits come from set, put and nil (IN) and reg (OUT). execute()
 * prepares a call when any value is OUT and returns the OUT values as a DataMap; the ResultReader
 * variants run a forward-only, read-only query, optionally paged through the dialect. Each run
 * builds a text log that is written at debug level whether it succeeds or fails.
 */
package com.altevel.sql.jdbc.impl;

import com.altevel.data.DataMap;
import com.altevel.sql.DataReader;
import com.altevel.sql.ResultReader;
import com.altevel.sql.jdbc.Query;
import com.altevel.sql.oracle.OraArray;
import com.altevel.sql.oracle.OraStruct;
import com.altevel.sql.oracle.Oracle;
import com.altevel.utils.DataConvertor;
import com.altevel.utils.HashDataMap;
import com.altevel.utils.ReflectAPI;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class JDBCQuery implements Query {

    private static final Logger logger = LoggerFactory.getLogger(JDBCQuery.class);
    /**
     * Bit flags kept in JDBCQueryValue.mode; a value that is both set and registered has mode
     * IN|OUT = 6.
     */
    public static final int IN = 0x02;
    public static final int OUT = 0x04;
    private final Manager manager;
    private final JDBCQueryDescriptor desc;
    /**
     * Keyed by bare parameter name; a parsed parameter with no entry here is bound as SQL NULL.
     */
    private final Map<String, JDBCQueryValue> values;

    JDBCQuery(Manager manager, String query) {
        this.manager = manager;
        // SQL that differs only in whitespace maps to the same shared descriptor, so each distinct
        // query is parsed once.
        this.desc = JDBCQueryDescriptor.getQueryDescriptor(query);
        this.values = new HashMap();
    }

    public Query set(String key, String value) {
        return set(key, String.class, value);
    }

    public Query set(String key, Number value) {
        return set(key, Number.class, value);
    }

    public Query set(String key, Date value) {
        return set(key, Date.class, value);
    }

    public Query set(String key, OraStruct value) {
        return set(key, OraStruct.class, value);
    }

    public Query set(String key, OraArray value) {
        return set(key, OraArray.class, value);
    }

    /**
     * Returns null for a name the SQL does not contain, so setters ignore unknown keys. A typed
     * parameter must accept clazz: :x[n] takes Integer because Number.isAssignableFrom(Integer),
     * while passing Number for :x[s] throws. Untyped (Void) parameters accept any class. The first
     * call fixes the entry's class, and later calls reuse it whatever clazz they pass.
     */
    private <X> JDBCQueryValue<X> getValue(String key, Class<X> clazz) {
        JDBCQueryParameter parameter = desc.getParameters().get(key);
        if (parameter == null) {
            return null;
        }
        if (parameter.getType() != Void.class) {
            if (!parameter.getType().isAssignableFrom(clazz)) {
                throw new RuntimeException("Class " + clazz.getName() + " not assignable from "
                        + parameter.getType().getName());
            }
        }
        JDBCQueryValue<X> jdbc = values.get(key);
        if (jdbc == null) {
            jdbc = new JDBCQueryValue(clazz);
            values.put(key, jdbc);
        }
        return jdbc;
    }

    public <X> Query set(String key, Class<X> clazz, X value) {
        JDBCQueryValue<X> val = getValue(key, clazz);
        if (val != null) {
            val.setValue(value);
        }
        return this;
    }

    /**
     * Converts value toward the declared parameter type before storing it. It first tries a
     * converter whose source and destination accept the value's class and the declared type. Next
     * it tries any converter whose source accepts the value's class, and last it falls back to
     * ReflectAPI.valueOf2 to the entry's type. Unknown names are ignored and null is stored as is;
     * a conversion error becomes a RuntimeException naming the value and the target type.
     */
    public <X> Query put(String key, X value) {
        JDBCQueryParameter parameter = desc.getParameters().get(key);
        if (parameter == null) {
            return this;
        }
        JDBCQueryValue val = getValue(key, parameter.getType());
        try {
            if (value == null) {
                val.setValue(null);
            } else {
                DataConvertor<X, ?> convertor = manager.getConfig().getDataConverter(value.getClass(),
                        parameter.getType());
                if (convertor != null) {
                    val.setValue(convertor.convert(value));
                } else {
                    convertor = manager.getConfig().getDataConverter((Class<X>) value.getClass());
                    if (convertor != null) {
                        val.setValue(convertor.convert(value));
                    } else {
                        val.setValue(ReflectAPI.valueOf2(value, val.getType()));
                    }
                }
            }
            return this;
        } catch (Exception e) {
            throw new RuntimeException("Error of set value "
                    + (value == null ? "" : value.getClass().getName() + ":" + value)
                    + " as parameter "
                    + val.getType().getName());
        }
    }

    /**
     * Marks the entry IN with a null value, typed by clazz for the assignability check.
     */
    public <X> Query nil(String key, Class<X> clazz) {
        return set(key, clazz, null);
    }

    public <X> Query reg(String key, Class<X> clazz) {
        // The default reader handles Oracle arrays and structs and otherwise defers to ReflectAPI.
        return reg(key, clazz, new DefaultDataReader(this));
    }

    public <X> Query reg(String key, Class<X> clazz, DataReader<? super X, ?> reader) {
        JDBCQueryValue<X> val = getValue(key, clazz);
        if (val != null) {
            val.setReader(reader);
        }
        return this;
    }

    /**
     * Path for DML and calls: gets the connection and calls the manager's startTransaction before
     * building the statement. Returns null when nothing is registered OUT, otherwise a map of OUT
     * values by name.
     */
    public DataMap execute() throws Exception {
        Connection con = manager.getDataBaseConnection();
        manager.startTransaction();
        StringBuilder log = new StringBuilder();
        try {
            log.append("SQL:").append(desc.getSource()).append("\n");
            log.append("\tNATIVE:").append(desc.getSql()).append("\n");
            boolean hasout = false;
            // A callable statement is prepared only when some value is OUT, because
            // registerOutParameter exists only on CallableStatement; register() depends on this
            // choice.
            for (JDBCQueryValue value : values.values()) {
                if ((value.getMode() & OUT) == OUT) {
                    hasout = true;
                    break;
                }
            }
            PreparedStatement ps;
            if (hasout) {
                ps = con.prepareCall(desc.getSql());
            } else {
                ps = con.prepareStatement(desc.getSql());
            }
            try {
                setParameters(ps, log);
                ps.execute();
                DataMap map;
                if (ps instanceof CallableStatement) {
                    map = getParameters((CallableStatement) ps);
                } else {
                    map = null;
                }
                log.append("\tSUCCESS");
                return map;
            } finally {
                ps.close();
            }
        } catch (Exception e) {
            log.append("\tFAILD:").append(e);
            throw e;
        } finally {
            logger.debug(log.toString());
        }
    }

    public <X> List<X> execute(ResultReader<X> reader) throws Exception {
        return doexecute(reader, desc.getSource(), desc.getSql());
    }

    /**
     * Pages through Dialect.trim on the parsed SQL, for example offset 1 and limit 5 in Test; a
     * dialect without trim support makes this throw.
     */
    public <X> List<X> execute(ResultReader<X> reader, int offset, int limit) throws Exception {
        if (manager.dialect.isTrimSupported()) {
            return doexecute(reader, desc.getSource(), manager.dialect.trim(desc.getSql(), offset, limit));
        } else {
            throw new RuntimeException("Trim not supported");
        }
    }

    /**
     * Unlike execute(), this does not call startTransaction and always uses prepareStatement, so
     * it suits queries whose values are all IN.
     */
    private <X> List<X> doexecute(ResultReader<X> reader, String source, String sql) throws Exception {
        Connection con = manager.getDataBaseConnection();
        StringBuilder log = new StringBuilder();
        try {
            log.append("SQL:").append(source).append("\n");
            log.append("\tNATIVE:").append(sql).append("\n");
            PreparedStatement ps = con.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            try {
                setParameters(ps, log);
                ResultSet rs = ps.executeQuery();
                try {
                    // The result set is closed as soon as the reader returns, so the reader must
                    // consume every row it needs before returning.
                    List<X> list = reader.read(rs);
                    log.append("\tSUCCESS");
                    return list;
                } finally {
                    rs.close();
                }
            } finally {
                ps.close();
            }
        } catch (Exception e) {
            log.append("\tFAILD:").append(e);
            throw e;
        } finally {
            logger.debug(log.toString());
        }
    }

    /**
     * Goes through the paged path with offset 0 and limit 1, so it needs trim support; an empty
     * list gives null, otherwise the first element.
     */
    public <X> X single(ResultReader<X> reader) throws Exception {
        List<X> list = execute(reader, 0, 1);
        return list.isEmpty() ? null : list.remove(0);
    }

    /**
     * Reads each OUT value from the first index its parameter's index set yields, then converts it
     * through the value's reader to the value's class.
     */
    private DataMap getParameters(CallableStatement cs) throws SQLException {
        DataMap map = new HashDataMap();
        for (String key : values.keySet()) {
            JDBCQueryValue value = values.get(key);
            if ((value.getMode() & OUT) == OUT) {
                JDBCQueryParameter parameter = desc.getParameters().get(key);
                Object val = cs.getObject(parameter.getIndexes().iterator().next());
                map.put(key, value.getReader().read(val, value.getType()));
            }
        }
        return map;
    }

    private void setParameters(PreparedStatement ps, StringBuilder log) throws SQLException {
        // Walks every placeholder name in the SQL, not just the supplied values. Missing names
        // bind null, an OUT-only value is registered but not bound, and an IN/OUT value gets both.
        for (String key : desc.getParameters().keySet()) {
            JDBCQueryValue value = values.get(key);
            if (value == null) {
                setParameterValue(ps, desc.getParameters().get(key), null, log);
            } else {
                if ((value.getMode() & IN) == IN) {
                    setParameterValue(ps, desc.getParameters().get(key), value, log);
                }
                if ((value.getMode() & OUT) == OUT) {
                    register((CallableStatement) ps, desc.getParameters().get(key), value, log);
                }
            }
        }
    }

    private void setParameterValue(PreparedStatement ps, JDBCQueryParameter desc, JDBCQueryValue value, StringBuilder log) throws SQLException {
        log.append("\tset ").append(desc.getName()).append(": ").append(value == null ? null : value.getValue()).
                append('\n');
        // A name used twice in the SQL has two indexes, so the same value is bound at each
        // position.
        for (int i : desc.getIndexes()) {
            ps.setObject(i, value == null ? null : value.getValue());
        }
    }

    /**
     * Maps the value's class to a JDBC out type. Exactly String maps to VARCHAR, any Number to
     * NUMERIC and any Date to TIMESTAMP. OraArray and OraStruct subclasses map to Oracle ARRAY or
     * STRUCT with the SQL type name from Oracle.getOraName; any other class throws.
     */
    private void register(CallableStatement cs, JDBCQueryParameter desc, JDBCQueryValue value, StringBuilder log) throws SQLException {
        int type;
        String name = null;
        if (value.getType() == String.class) {
            type = java.sql.Types.VARCHAR;
        } else if (Number.class.isAssignableFrom(value.getType())) {
            type = java.sql.Types.NUMERIC;
        } else if (java.util.Date.class.isAssignableFrom(value.getType())) {
            type = java.sql.Types.TIMESTAMP;
        } else if (OraArray.class.isAssignableFrom(value.getType())) {
            type = oracle.jdbc.OracleTypes.ARRAY;
            name = Oracle.getOraName(value.getType());
        } else if (OraStruct.class.isAssignableFrom(value.getType())) {
            type = oracle.jdbc.OracleTypes.STRUCT;
            name = Oracle.getOraName(value.getType());
        } else {
            throw new RuntimeException("Unsupported class:" + value.getType());
        }
        log.append("\treg ").append(desc.getName()).append(": ").append(type).append(" ").append(name).append('\n');
        for (int i : desc.getIndexes()) {
            if (name == null) {
                cs.registerOutParameter(i, type);
            } else {
                cs.registerOutParameter(i, type, name);
            }
        }
    }

    /**
     * DefaultDataReader calls this to get the connection it needs for converting Oracle arrays and
     * structs.
     */
    public Connection getConnection() throws SQLException {
        return manager.getDataBaseConnection();
    }
}
