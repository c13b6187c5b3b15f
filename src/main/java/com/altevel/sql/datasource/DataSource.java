/*
 * Hands out Oracle connections from per-user caches of pooled physical connections, and switches
 * each one to a fixed database role and an optional schema before returning it.
 * getConnection(username, password, schema) finds or creates the user's ConnectionCache. That
 * cache reuses its longest-idle connection when the password matches the one it last opened with;
 * otherwise it opens a new one through the inherited Oracle pool data source. When a caller closes
 * a connection, its physical connection goes back to the cache, and a task on the shared timer
 * closes it once it has been idle longer than connectionTimeout.
 */
package com.altevel.sql.datasource;

import java.security.MessageDigest;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicLong;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;

import oracle.jdbc.pool.OracleConnectionPoolDataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataSource extends OracleConnectionPoolDataSource implements javax.sql.DataSource {
    /**
     * The role name and password given to the constructor; auth enables this role on every
     * connection handed out, whatever user name it was opened for.
     */
    private String rolename;
    private String rolePassword;
    private String defaultSchema;
    /**
     * Idle time in milliseconds after which a cached connection is closed; the system property
     * gives the start value, and 30000 applies when the property is absent.
     */
    private int connectionTimeout = Integer.getInteger("com.altevel.sql.datasource.timeout", 30000);
    /**
     * 0 means no limit on open physical connections per user name; any other value makes
     * getConnection wait until one is freed.
     */
    private int maxConnections = Integer.getInteger("com.altevel.sql.datasource.maxConnections", 0);
    /**
     * Keyed by user name and guarded by its own monitor; entries are created on first request and
     * never removed.
     */
    private final Map<String, ConnectionCache> cache = new HashMap<String, ConnectionCache>();
    // One timer for the caches of every user name.
    private final Timer timer = new Timer(true);

    /**
     * Pool state for one user name. Every change to the idle list, the timer map and the count
     * happens while holding the connectionCache list's monitor, and waiting callers sleep on that
     * same monitor.
     */
    private class ConnectionCache {
        private String username;
        /**
         * Taken from the password of the last connection this cache opened; until the first
         * successful open the digest is null, so getPooled rejects any reuse.
         */
        private int passwordHash;
        private byte[] passwordDigest;
        /**
         * Idle physical connections, appended on return and taken from the front, so the
         * connection idle longest is reused first.
         */
        private final List<PooledConnection> connectionCache = Collections.synchronizedList(new ArrayList<PooledConnection>());
        private Map<PooledConnection, TimerTask> timerPool = Collections.synchronizedMap(new HashMap<PooledConnection, TimerTask>());
        /**
         * Open physical connections for this user, idle or handed out; the count drops when one
         * errors, fails the role check or expires.
         */
        private final AtomicLong connectionCount = new AtomicLong(0);

        private ConnectionCache(String username) throws SQLException {
            this.username = username;
        }

        /**
         * The caller holds the connectionCache monitor and has checked that the list is not empty.
         * The hash comparison comes first and the SHA-256 digest decides; on a mismatch it throws
         * before removing anything, so the idle connection stays cached.
         */
        private PooledConnection getPooled(String password) throws SQLException {
            if (password.hashCode() != passwordHash || passwordDigest == null
                    || !MessageDigest.isEqual(passwordDigest, digest(password)))
                throw new SQLException("Invalid username/password");

            PooledConnection pooled = connectionCache.remove(0);
            logger.trace("Reusing existing pooled connection");
            // Cancels the expiry task so the timer cannot close the connection while it is in use.
            remove(pooled);
            return pooled;
        }

        Connection getConnection(String password, String schema) throws SQLException {
            Connection con = null;
            Date date = new Date();
            synchronized (connectionCache) {
                // Провекра на максимальное количество соединений
                if (maxConnections != 0 && connectionCount.get()>=maxConnections && connectionCache.size()==0) {
                    logger.trace("Maximum connection usage reached, waiting");
                    // Wakes on a return, an error or an expiry; an interrupt is swallowed and the
                    // condition is checked again, so the call keeps waiting.
                    while (connectionCount.get()>=maxConnections && connectionCache.size()==0) try {
                        connectionCache.wait();
                    } catch (InterruptedException ignored) {}
                }

                // Пробуем использовать кэшируемое соединение
                if (connectionCache.size()>0) {
                    PooledConnection pooled = null;
                    try {
                        pooled = getPooled(password);
                        con = pooled.getConnection();
                        // The role and the schema named by this request, not by the one before.
                        auth(con, rolename, rolePassword, schema);
                    } catch (SQLException se) {
                        logger.trace("Error reusing physical connection, trying to reestablish a new one");
                        // A password mismatch arrives here with pooled still null, so the idle
                        // connection stays cached and the code below opens a new physical
                        // connection with the given password, which the database then checks.
                        con = null;
                        // A cached connection that failed is closed and no longer counted.
                        if (pooled!=null) {
                            connectionCount.decrementAndGet();
                            try {
                                pooled.close();
                            } catch (SQLException ignored) {}
                        }
                    }
                }

                // Создание соединения при невозможности восстановления
                if (con==null) {
                    // DataSource.super reaches the parent's getPooledConnection and bypasses this
                    // class's override, which throws UnsupportedOperationException.
                    final PooledConnection pooled = DataSource.super.getPooledConnection(username, password);
                    connectionCount.incrementAndGet();
                    logger.trace("Creating new pooled connection");

                    pooled.addConnectionEventListener(new ConnectionEventListener() {
                        // Fires when the caller closes the handed-out connection: the physical
                        // connection returns to the idle list with a fresh expiry task, and
                        // waiters in getConnection wake.
                        public void connectionClosed(ConnectionEvent event) {
                            synchronized (connectionCache) {
                                logger.trace("Returning pooled connection to the cache");
                                connectionCache.add(pooled);
                                enqueue(pooled);
                                connectionCache.notifyAll();
                            }
                        }
                        // Drops the physical connection from the timer map, the count and the idle
                        // list, and wakes waiters so one of them can open a replacement.
                        public void connectionErrorOccurred(ConnectionEvent event) {
                            synchronized (connectionCache) {
                                remove(pooled);
                                connectionCount.decrementAndGet();
                                if (event.getSQLException()!=null) logger.debug("Connection error occured, closing pooled connection", event.getSQLException());
                                if (connectionCache.contains(pooled)) connectionCache.remove(pooled);
                                connectionCache.notifyAll();
                            }
                        }
                    });
                    con = pooled.getConnection();
                    try {
                        // If the role cannot be set, the new physical connection is closed and
                        // uncounted before the error propagates, and the stored password stays as
                        // it was.
                        auth(con, rolename, rolePassword, schema);
                    } catch (SQLException se) {
                        connectionCount.decrementAndGet();
                        pooled.close();
                        throw se;
                    }
                    // Only a connection that was both opened and authenticated updates the stored
                    // password, so later reuse needs this same password.
                    passwordHash = password.hashCode();
                    passwordDigest = digest(password);
                    remove(pooled);
                }
            }
            logger.trace("Connection retrieved in  "+((new Date().getTime()-date.getTime()))+" ms");
            return con;
        }

        void enqueue(final PooledConnection connection) {
            final Date start = new Date();
            TimerTask task = new TimerTask() {
                public void run() {
                    // The task first runs after one second and then every second; with the default
                    // 30000 ms, a connection returned at time 0 is closed at about the 31st tick.
                    if ((new Date().getTime()-start.getTime()) > connectionTimeout) {
                        logger.trace("Removing stale connection "+connection+" from timerPool");
                        cancel();
                        synchronized (connectionCache) {
                            // Taken again meanwhile: it is in use and stays open.
                            if (!connectionCache.remove(connection)) return;
                            timerPool.remove(connection);
                            connectionCount.decrementAndGet();
                            connectionCache.notifyAll();
                        }
                        try {
                            connection.close();
                        } catch (Throwable ignored) {
                            ignored.printStackTrace();
                        }
                    }
                }
            };
            timerPool.put(connection, task);
            timer.schedule(task, 1000,1000);
        }

        void remove(PooledConnection connection) {
            TimerTask task = timerPool.remove(connection);
            if (task!=null) task.cancel();
        }
    }
    private static Logger logger = LoggerFactory.getLogger(DataSource.class);

    /**
     * SHA-256 of the password's UTF-8 bytes; any failure is rethrown as SQLException.
     */
    private static byte[] digest(String password) throws SQLException {
        try {
            return MessageDigest.getInstance("SHA-256").digest(password.getBytes("UTF-8"));
        } catch (Exception e) {
            throw new SQLException("Unable to compute password digest", e);
        }
    }

    /**
     * The role name and password also serve as the user and password of the inherited Oracle data
     * source, which uses the thin driver.
     */
    public DataSource(String rolename, String password) throws SQLException {
        super.setDriverType("thin");

        super.setUser(rolename);
        super.setPassword(password);

        this.rolename = rolename;
        this.rolePassword = password;
    }

    public void setDefaultSchema(String defaultSchema) {
        this.defaultSchema = defaultSchema;
    }

    public void setMaxConnections(int maxConnections) {
        this.maxConnections = maxConnections;
    }

    public String getDefaultSchema() {
        return defaultSchema;
    }

    public int getMaxConnections() {
        return maxConnections;
    }

    /**
     * Only getConnection with a user name and password works; this and the inherited
     * getPooledConnection entry points throw UnsupportedOperationException.
     */
    @Override
    public Connection getConnection() throws SQLException {
        throw new UnsupportedOperationException("Use getConnection(username, rolePassword)");
    }

    @Override
    public PooledConnection getPooledConnection() throws SQLException {
        throw new UnsupportedOperationException("Use getConnection(username, rolePassword)");
    }

    @Override
    public PooledConnection getPooledConnection(String user, String password) throws SQLException {
        throw new UnsupportedOperationException("Use getConnection(username, rolePassword)");
    }

    public int getConnectionTimeout() {
        return connectionTimeout;
    }

    public void setConnectionTimeout(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    /**
     * The map lock is held only to find or create the user's cache, so callers with different user
     * names do not block each other while connections open.
     */
    public Connection getConnection(String username, String password, String schema) throws SQLException {
        ConnectionCache connections;
        synchronized (cache) {
            if (!cache.containsKey(username)) cache.put(username, new ConnectionCache(username));
            connections = cache.get(username);
        }
        return connections.getConnection(password, schema);
    }

    /**
     * The role name and password go as one string argument to dbms_session.set_role; role R with
     * password P gives " R identified by P". A failed schema change is only logged and the
     * connection is still returned. Any SQLException from setting the role becomes "Invalid
     * username/password".
     */
    private void auth(Connection con, String username, String password, String schema) throws SQLException {
        try {
            String roleQuery = " "+username+" identified by "+password;
            CallableStatement st = con.prepareCall("call dbms_session.set_role(?)");

            try {
                st.setString(1, roleQuery);
                st.executeUpdate();
                if (schema!=null) {
                    String schemaQuery = "alter session set current_schema = "+schema;
                    PreparedStatement schemaStatement = con.prepareStatement(schemaQuery);
                    try {
                        schemaStatement.executeUpdate();
                    } catch (SQLException sex) {
                        logger.error("Error settings schema", sex);
                    } finally {
                        schemaStatement.close();
                    }
                }
            } finally {
                st.close();
            }
        } catch (SQLException se) {
            logger.error("Error setting user role", se);
            throw new SQLException("Invalid username/password");
        }
    }

    public Connection getConnection(String username, String password) throws SQLException {
        // With no default schema set, schema is null and auth leaves the session's current schema
        // as it is.
        return getConnection(username, password, defaultSchema);
    }

    /**
     * super.getClass() is this object's runtime class, so any of its superclasses or interfaces
     * qualifies, and unwrap then returns this.
     */
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return iface.isAssignableFrom(super.getClass());
    }

    public <T> T unwrap(Class<T> iface) throws SQLException {
        if (isWrapperFor(iface)) return (T) this;
        else throw new SQLException(super.getClass()+" is not a wrapper for "+iface.getName());
    }

    @Override
    protected void finalize() throws Throwable {
        // Closes only the idle physical connections; connections currently handed out are left to
        // their holders.
        for (ConnectionCache c : cache.values()) {
            for (PooledConnection pc : c.connectionCache) {
                try {
                    pc.close();
                } catch (SQLException ignored) {
                }
            }
        }
        super.finalize();
    }
}
