/*
 * Stand-in for an Oracle database server, which can't run on these machines and is served by no
 * registry. A java.sql.Driver for jdbc:oracle:thin:@localhost:<port>:<SID> URLs (the real driver,
 * registered first, is refused by the closed port and DriverManager falls through to this one) whose
 * connections are embedded H2 in Oracle mode: in memory, or under the folder named by the system
 * property standin.oracle.dir so that several processes share the database. They are seen through
 * Oracle's OracleConnection and OracleCallableStatement faces: getUserName(), getCurrentSchema(),
 * the product name "Oracle", getCursor(i) giving the call's result set, empty dictionary tables
 * (ALL_TYPES, ALL_TYPE_ATTRS, ALL_COLL_TYPES, ALL_OBJECTS, ALL_ARGUMENTS) a run fills to describe a
 * schema, EMPTY_BLOB() and writable BLOB locators of "select <blob> from <table> ... for update".
 * Oracle-only methods it can't do throw SQLFeatureNotSupportedException. Each user gets a schema
 * of its name; PL/SQL packages are H2 function aliases in a schema named after the package.
 */
package standin.oracle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.ConnectionPoolDataSource;
import javax.sql.PooledConnection;
import javax.sql.StatementEventListener;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleConnection;
import oracle.jdbc.OracleTypes;
import oracle.sql.BLOB;

public class StandinOracle implements Driver {

    public static final String DIRECTORY = "standin.oracle.dir";

    private static final Pattern URL = Pattern.compile("jdbc:oracle:thin:@(localhost|127\\.0\\.0\\.1):\\d+:(\\w+)");
    private static final Pattern LOCATOR = Pattern.compile("(?is)select\\s+(\\w+)\\s+from\\s+(\\w+)(.*\\s+for\\s+update)");
    private static final String[] DICTIONARY = {
        "ALL_TYPES(OWNER VARCHAR, TYPE_NAME VARCHAR, TYPECODE VARCHAR)",
        "ALL_TYPE_ATTRS(OWNER VARCHAR, TYPE_NAME VARCHAR, ATTR_NAME VARCHAR, ATTR_TYPE_NAME VARCHAR, LENGTH INT)",
        "ALL_COLL_TYPES(OWNER VARCHAR, TYPE_NAME VARCHAR, ELEM_TYPE_NAME VARCHAR)",
        "ALL_OBJECTS(OWNER VARCHAR, OBJECT_NAME VARCHAR, OBJECT_TYPE VARCHAR)",
        "ALL_ARGUMENTS(OWNER VARCHAR, PACKAGE_NAME VARCHAR, OBJECT_NAME VARCHAR, SUBPROGRAM_ID INT, ARGUMENT_NAME VARCHAR,"
                + " POSITION INT, SEQUENCE INT, DATA_LEVEL INT, IN_OUT VARCHAR, PLS_TYPE VARCHAR, DATA_TYPE VARCHAR,"
                + " DATA_LENGTH INT, TYPE_NAME VARCHAR, TYPE_SUBNAME VARCHAR)"};

    static {
        try {
            DriverManager.registerDriver(new StandinOracle());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public static byte[] emptyBlob() {
        return new byte[0];
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        Matcher matcher = URL.matcher(url);
        if (!matcher.matches()) return null;
        String dir = System.getProperty(DIRECTORY);
        // The password is never checked, and a missing user becomes STANDIN, where Oracle refuses
        // such a login.
        String user = info.getProperty("user", "STANDIN").toUpperCase();
        // The port is ignored: the database is picked by the SID alone, in memory or as files
        // under the directory.
        Connection h2 = new org.h2.Driver().connect("jdbc:h2:" + (dir == null ? "mem:" : dir + "/") + matcher.group(2)
                + ";MODE=Oracle;DB_CLOSE_DELAY=-1" + (dir == null ? "" : ";AUTO_SERVER=TRUE"), new Properties());
        try (Statement st = h2.createStatement()) {
            for (String table : DICTIONARY) st.execute("create table if not exists PUBLIC." + table);
            st.execute("create alias if not exists PUBLIC.EMPTY_BLOB for \"" + StandinOracle.class.getName() + ".emptyBlob\"");
            st.execute("create schema if not exists \"" + user + "\"");
            st.execute("set schema \"" + user + "\"");
            st.execute("set schema_search_path \"" + user + "\", PUBLIC");
        }
        return (Connection) face(oracle.jdbc.internal.OracleConnection.class, h2, (proxy, method, args) -> {
            switch (method.getName()) {
                case "getUserName":
                case "getCurrentSchema":
                    // Always the login user, unlike Oracle, where ALTER SESSION SET CURRENT_SCHEMA
                    // changes the current schema.
                    return user;
                case "unwrap": // STRUCT descriptors start here, ARRAY descriptors at getVersionNumber
                    // Only H2's own types pass, so unwrapping to an Oracle interface throws,
                    // whereas Oracle's connection unwraps to the interfaces it implements.
                    if (!h2.isWrapperFor((Class<?>) args[0])) throw new SQLFeatureNotSupportedException("Oracle stand-in: unwrap");
                    return null;
                case "physicalConnectionWithin":
                    return proxy;
                case "acquireCloseableLock": // no lock, and no descriptor is cached
                case "doGetDescriptor":
                    return Void.TYPE;
                case "getMetaData":
                    DatabaseMetaData data = h2.getMetaData();
                    return face(DatabaseMetaData.class, data, (meta, m, a) -> {
                        switch (m.getName()) {
                            case "getDatabaseProductName":
                                return "Oracle";
                            case "getUserName":
                                return user;
                            case "getConnection":
                                return proxy;
                            case "getTables": // Oracle's type of a table is TABLE
                                ResultSet rs = (ResultSet) m.invoke(data, a);
                                return face(ResultSet.class, rs, (r, g, b) -> "getString".equals(g.getName()) && "BASE TABLE".equals(g.invoke(rs, b)) ? "TABLE" : null);
                            default:
                                return null;
                        }
                    });
                case "prepareCall":
                    return call(h2, (Connection) proxy, (String) args[0]);
                default:
                    return null;
            }
        });
    }

    /** A callable statement: "table(f(..)) t" reads the function's rows, a cursor out parameter its result set. */
    private static Object call(Connection h2, Connection connection, String sql) throws SQLException {
        sql = table(sql);
        Matcher locator = LOCATOR.matcher(sql);
        boolean blob = locator.matches();
        CallableStatement cs = h2.prepareCall(blob ? "select " + locator.group(1) + ", _ROWID_ from " + locator.group(2) + locator.group(3) : sql);
        List<Integer> cursors = new ArrayList<Integer>();
        return face(OracleCallableStatement.class, cs, (proxy, method, args) -> {
            String name = method.getName();
            if ("getConnection".equals(name)) return connection;
            // A cursor out parameter is only remembered, never registered with H2.
            if ("registerOutParameter".equals(name) && (Integer) args[1] == OracleTypes.CURSOR) {
                cursors.add((Integer) args[0]);
                return Void.TYPE;
            }
            // getCursor ignores its index and gives the statement's one result set, where Oracle
            // returns the cursor bound to that parameter.
            if ("getCursor".equals(name) || "getObject".equals(name) && args.length == 1 && cursors.contains(args[0])) return cs.getResultSet();
            if ("executeQuery".equals(name) || "getResultSet".equals(name)) {
                ResultSet rs = (ResultSet) method.invoke(cs, args);
                return rs == null ? Void.TYPE : face(ResultSet.class, rs, (r, m, a) -> "getBlob".equals(m.getName()) && a[0] instanceof Integer
                        ? new Locator(h2, blob ? locator : null, rs, (Integer) a[0]) : null);
            }
            return null;
        });
    }

    /** Oracle's "table(PKG.F(..))" is H2's "PKG.F(..)". */
    private static String table(String sql) {
        Matcher matcher = Pattern.compile("(?i)\\btable\\s*\\(").matcher(sql);
        if (!matcher.find()) return sql;
        int depth = 1;
        int end = matcher.end();
        while (depth > 0) {
            char c = sql.charAt(end++);
            depth += c == '(' ? 1 : c == ')' ? -1 : 0;
        }
        return sql.substring(0, matcher.start()) + sql.substring(matcher.end(), end - 1) + sql.substring(end);
    }

    /** A BLOB locator; one selected for update is writable: what is written goes to its row on close. */
    static final class Locator extends BLOB {

        private final Connection h2;
        private final Matcher query;
        private final ResultSet rs;
        private final int column;

        Locator(Connection h2, Matcher query, ResultSet rs, int column) throws SQLException {
            this.h2 = h2;
            this.query = query;
            this.rs = rs;
            this.column = column;
        }

        @Override
        public InputStream getBinaryStream() throws SQLException {
            return rs.getBinaryStream(column);
        }

        @Override
        public OutputStream setBinaryStream(long pos) throws SQLException {
            if (query == null) throw new SQLException("ORA-22920: row containing the LOB value is not locked");
            final long row = rs.getLong(2);
            // The pos argument is ignored: on close the row's whole value becomes the written
            // bytes, whereas Oracle writes from pos on and keeps the bytes around it.
            return new ByteArrayOutputStream() {
                @Override
                public void close() throws IOException {
                    try (PreparedStatement ps = h2.prepareStatement("update " + query.group(2) + " set " + query.group(1) + " = ? where _ROWID_ = ?")) {
                        ps.setBytes(1, toByteArray());
                        ps.setLong(2, row);
                        ps.executeUpdate();
                    } catch (SQLException e) {
                        throw new IOException(e);
                    }
                }
            };
        }
    }

    /** An Oracle face over an H2 object: the override answers first, then H2, then "not supported". */
    private static Object face(Class<?> face, Object target, InvocationHandler override) {
        return Proxy.newProxyInstance(StandinOracle.class.getClassLoader(), new Class<?>[] {face}, (proxy, method, args) -> {
            Object[] a = args == null ? new Object[0] : args;
            Object value = override.invoke(proxy, method, a);
            if (value == Void.TYPE) return null;
            if (value != null) return value;
            try {
                return target.getClass().getMethod(method.getName(), method.getParameterTypes()).invoke(target, args);
            } catch (NoSuchMethodException e) {
                if (method.getDeclaringClass() == Object.class) return method.invoke(target, args);
                SQLException unsupported = new SQLFeatureNotSupportedException("Oracle stand-in: " + method.getName());
                for (Class<?> type : method.getExceptionTypes()) if (type.isInstance(unsupported)) throw unsupported;
                throw new UnsupportedOperationException(unsupported.getMessage(), unsupported);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        });
    }

    /** Pooled stand-in connections, telling their listeners of the first close of each handle. */
    public static class PoolDataSource implements ConnectionPoolDataSource {

        private final String url;

        public PoolDataSource(String url) {
            this.url = url;
        }

        @Override
        public PooledConnection getPooledConnection() throws SQLException {
            return getPooledConnection("STANDIN", "");
        }

        @Override
        public PooledConnection getPooledConnection(String user, String password) throws SQLException {
            final Connection physical = DriverManager.getConnection(url, user, password);
            final List<ConnectionEventListener> listeners = new ArrayList<ConnectionEventListener>();
            return new PooledConnection() {
                public Connection getConnection() {
                    final boolean[] closed = {false};
                    return (Connection) face(OracleConnection.class, physical, (proxy, method, args) -> {
                        if ("isClosed".equals(method.getName())) return closed[0] ? Boolean.TRUE : null;
                        if (!"close".equals(method.getName())) return closed[0] ? fail() : null;
                        if (!closed[0]) {
                            closed[0] = true;
                            for (ConnectionEventListener listener : new ArrayList<ConnectionEventListener>(listeners))
                                listener.connectionClosed(new ConnectionEvent(this));
                        }
                        return Void.TYPE;
                    });
                }

                public void close() throws SQLException {
                    physical.close();
                }

                public void addConnectionEventListener(ConnectionEventListener listener) {
                    listeners.add(listener);
                }

                public void removeConnectionEventListener(ConnectionEventListener listener) {
                    listeners.remove(listener);
                }

                public void addStatementEventListener(StatementEventListener listener) {
                }

                public void removeStatementEventListener(StatementEventListener listener) {
                }
            };
        }

        private static Object fail() throws SQLException {
            throw new SQLException("Connection closed");
        }

        /**
         * The log writer and login timeout are not kept: the setters do nothing, and the getters
         * give null and 0 whatever was set.
         */
        public PrintWriter getLogWriter() {
            return null;
        }

        public void setLogWriter(PrintWriter out) {
        }

        public void setLoginTimeout(int seconds) {
        }

        public int getLoginTimeout() {
            return 0;
        }

        public Logger getParentLogger() throws SQLFeatureNotSupportedException {
            throw new SQLFeatureNotSupportedException();
        }
    }

    @Override
    public boolean acceptsURL(String url) {
        return URL.matcher(url).matches();
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        // A fixed version 1.0, not the release number Oracle's driver reports.
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
