/*
 * Hands out JDBC connections of several types, capping each type with its own AccessQueue and
 * drawing physical connections from a ConnectionPoolDataSource into a shared cache of
 * CachedConnection entries. A request takes an optional per-user slot, then a pool slot, then
 * under the cache lock picks an idle entry (preferring matching credentials) or creates one,
 * authorizes it through onConnect or onSystemConnect and returns its handle with auto-commit off.
 * Closing that handle fires CachedConnectionEventListener, which rolls back, frees both slots and
 * marks the entry idle. Optional per-type lifetimes schedule a CancelTask that closes a handle
 * held too long.
 */
package com.altevel.sql.pool.impl;

import com.altevel.sql.pool.DataSource;
import com.altevel.sql.pool.DataSourceListener;
import com.altevel.utils.AccessQueue;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.ConnectionPoolDataSource;
import javax.sql.PooledConnection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class PooledDataSource<T extends Enum<T>> extends DataSource<T> {

  protected final Logger logger = LoggerFactory.getLogger(getClass());
  private final ConnectionPoolDataSource ds;
  /**
   * Per type, the queue bounding how many connections of that type are out at once; every type
   * requested must be a key of the max map given to the constructor.
   */
  private final Map<T,AccessQueue> limits;
  /**
   * Per-type lifetime in milliseconds of a handed-out connection; null, or a missing key, means no
   * limit.
   */
  private final Map<T,Long> timeouts;
  /**
   * Per-user limits; null when none were given or all were zero, and system connections never
   * touch it.
   */
  private final LimitMap<T> active;
  /**
   * Check interval in milliseconds, converted from the seconds passed in, so 30 becomes 30000.
   */
  private final long checkTimeout;
  /**
   * Set only by the listener constructor; the others leave it null, so the hooks do nothing unless
   * overridden.
   */
  @Deprecated
  private final DataSourceListener<T> listener;
  private final String query;
  /**
   * Cap on cached entries; 0 means every new entry is cached.
   */
  private final int cacheSize;
  private final Cache<T> cache;
  private Timer timer;
  private boolean destroyed;
  /**
   * When true, a reused entry is authorized again even if it already holds the caller's
   * credentials.
   */
  private boolean alwaysAuthorizate;

  /**
   * Listener-driven form: no lifetimes, no user limits, and cacheSize 0, so every entry is cached.
   */
  protected PooledDataSource(ConnectionPoolDataSource ds,
	  Map<T,Integer> max, int timeout, int checkTimeout, String checkQuery,
	  DataSourceListener<T> listener)
  {
    this.ds = ds;
    this.limits = new HashMap<T,AccessQueue>();
    for (T key : max.keySet())
      this.limits.put(key, new AccessQueue(max.get(key), timeout));
    this.checkTimeout = checkTimeout * 1000;
    this.listener = listener;
    this.query = checkQuery;
    this.cache = new Cache<T>();
    this.timeouts = null;
    cacheSize = 0;
    active = null;
  }

  protected PooledDataSource(ConnectionPoolDataSource ds,
	  Map<T,Integer> max, int timeout, int checkTimeout, String checkQuery)
  { this(ds, max, timeout, checkTimeout, checkQuery, 0); }

  protected PooledDataSource(ConnectionPoolDataSource ds,
	  Map<T,Integer> max, int timeout, int checkTimeout,
	  String checkQuery, int cacheSize)
  { this(ds, max, timeout, checkTimeout, checkQuery, null, cacheSize); }

  protected PooledDataSource(ConnectionPoolDataSource ds,
	  Map<T,Integer> max, int timeout, int checkTimeout, String checkQuery,
	  Map<T,Integer> timeouts)
  { this(ds, max, timeout, checkTimeout, checkQuery, timeouts, 0); }

  protected PooledDataSource(ConnectionPoolDataSource ds,
	  Map<T,Integer> max, int timeout, int checkTimeout, String checkQuery,
	  Map<T,Integer> timeouts, int cacheSize)
  { this(ds, max, timeout, checkTimeout, checkQuery, timeouts, null, 
        cacheSize); }

  /**
   * timeout is the wait in seconds for a pool slot; a count of 0 in max gives that type no cap, as
   * AccessQueue then admits every begin.
   */
  protected PooledDataSource(ConnectionPoolDataSource ds,
	  Map<T,Integer> max, int timeout, int checkTimeout, String checkQuery,
	  Map<T,Integer> timeouts, Map<T,Integer> users, int cacheSize)
  {
    this.ds = ds;
    this.limits = new HashMap<T,AccessQueue>();
    for (T key : max.keySet())
      this.limits.put(key, new AccessQueue(max.get(key), timeout));
    this.checkTimeout = checkTimeout * 1000;
    this.query = checkQuery;
    this.cache = new Cache<T>();
    this.cacheSize = cacheSize;
    listener = null;

    if (timeouts != null) {
      this.timeouts = new HashMap<T,Long>();
      for (T key : timeouts.keySet()) {
	int value = timeouts.get(key);
	// Zero lifetimes are dropped; the Timer exists once a nonzero one is stored. With {READ: 0,
	// WRITE: 60}, only WRITE is kept, as 60000.
	if (value != 0) {
	  this.timeouts.put(key, value * 1000L);
	  if (timer == null) timer = getTimer();
	}
      }
    } else this.timeouts = null;

    if (users != null) {
      // active is created once any user limit is nonzero; with all zero or an empty map it stays
      // null and users are unlimited.
      boolean nozeros = false;
      for (Integer value : users.values())
	if (value != 0) { nozeros = true; break; }
      active = nozeros ? new LimitMap<T>(users) : null;
    } else active = null;
  }

  /**
   * System connection: null user, default type, no per-user slot, authorized through
   * onSystemConnect.
   */
  public final Connection getConnection() throws SQLException {
    return getConnection(null, null, getDefaultType(), true);
  }

  public final Connection getConnection(String user, String password, T type)
      throws SQLException
  {
    // A null user marks system connections, which skip the per-user limit.
    if (user == null) throw new NullPointerException("User can't be null");
    return getConnection(user, password, type, false);
  }

  private Connection getConnection(String user, String password, T type,
      boolean system) throws SQLException, NoSuitableConnectException,
      NoSuitableUserConnectException
  {
    if (destroyed) throw new SQLException("DataSource was be destroed");
    AccessQueue access = limits.get(type);
    // Null means handles of this type get no CancelTask.
    Long cancelTimeout = timeouts == null ? null : timeouts.get(type);

    // The per-user slot is taken first; every failure path below gives it back through
    // active.free.
    if (active != null && !system && !active.append(user, type))
      throw new NoSuitableUserConnectException("No suitable connection " +
          type + " for user " + user);

    // Waits up to the configured seconds for a pool slot; false leads to
    // NoSuitableConnectException.
    if (access.begin()) {
      CachedConnection<T> connect = null;
      try {
	// Cutoff: an idle entry whose getTimeout() is at or before now minus checkTimeout is
	// re-checked; with checkTimeout 30000 and now 100000, stamps up to 70000 are checked.
	final long timeout = System.currentTimeMillis() - checkTimeout;

	cache.lock();
	try {
	  Iterator<CachedConnection<T>> it = cache.iterator();
	  while (it.hasNext()) {
	    final CachedConnection<T> con = it.next();
	    // Busy entries belong to another caller.
	    if (con.isProgress()) continue;
	    // A stale entry that fails the check query is dropped from the cache and closed, and the
	    // scan goes on.
	    if (con.getTimeout() <= timeout && !validate(con)) {
	      it.remove(); con.close(); continue;
	    }
	    // Any idle entry is a candidate; the scan stops at the first with matching credentials,
	    // otherwise the last idle entry seen is kept and authorized again below.
	    connect = con;
            if (connect.validate(user, password)) break;
	  }
	  // No idle entry: a new one is cached only while cacheSize is 0 or the cache holds fewer than
	  // cacheSize entries; an uncached one is closed when its handle closes.
	  if (connect == null) {
	    connect = new CachedConnection<T>(
                cacheSize == 0 || cache.size() < cacheSize);
            connect.setUser(user, password);
	    if (connect.isCached()) cache.add(connect);
	  }
	  // Marking the entry busy while still under the lock keeps two threads from taking it.
	  connect.setProgress(type);
	} finally { cache.unlock(); }

	// An entry switched to another user always runs the authorization hook.
	if (connect.isConnected()) {
          if (connect.validate(user, password)) {
            if (alwaysAuthorizate) authorizate(connect, user, password, system);
          } else {
            connect.setUser(user, password);
            authorizate(connect, user, password, system);
          }
        } else {
	  // First use: open a physical connection and attach the listener that returns the slots when
	  // the handle is closed.
	  final PooledConnection con = ds.getPooledConnection();
	  connect.setConnection(con);
	  con.addConnectionEventListener(
              new CachedConnectionEventListener(connect));
          authorizate(connect, user, password, system);
	}
	final Connection con = connect.getConnection();
	// timer is set here, since the constructor creates it whenever a nonzero lifetime is stored.
	if (cancelTimeout != null) {
	  CancelTask task = new CancelTask(connect, con);
	  connect.setCancelTask(task);
	  timer.schedule(task, cancelTimeout);
	}
	// The caller must commit; uncommitted work is rolled back when the handle is closed.
	con.setAutoCommit(false);
	return con;
      } catch (SQLException e) {
        release(connect);
	access.finish();
        if (!system && active != null) active.free(user, type);
	throw e;
      } catch (Throwable e) {
        release(connect);
	access.finish();
        if (!system && active != null) active.free(user, type);
	throw new SQLException("Connection recieve error:" + e);
      }
    } else {
      if (!system && active != null) active.free(user, type);
      throw new NoSuitableConnectException("No suitable connection " +
        type + " in pool");
    }
  }

  /**
   * Frees an entry whose handing out failed: no time limit, not busy; one never opened leaves the
   * cache, and one that is not cached is closed, since nobody takes it again.
   */
  private void release(CachedConnection<T> connect) {
    if (connect == null) return;
    connect.cancel();
    connect.setProgress(false);
    if (!connect.isConnected()) cache.remove(connect);
    else if (!connect.isCached()) connect.close();
  }

  /**
   * New requests then fail at once; cancelling the timer stops pending lifetime tasks, and every
   * cached entry is closed and removed. Handles of uncached entries still out are not touched.
   */
  public final void destroy() {
    destroyed = true;
    if (timer != null) timer.cancel();
    Iterator<CachedConnection<T>> it = cache.iterator();
    while (it.hasNext()) {
      CachedConnection<T> con = it.next();      
      con.close(); it.remove();
    }
  }

  /**
   * Runs onSystemConnect or onConnect on the entry's handle; if the hook throws, the entry's user
   * becomes "*" with no password before rethrowing, so it no longer records the credentials that
   * failed.
   */
  private void authorizate(CachedConnection<T> connect, String user,
      String password, boolean system)
      throws SQLException {    
    try {
      if (system) {
        onSystemConnect(connect.getConnection());
      } else {
        onConnect(connect.getConnection(), connect.getType(), user, password);
      }
    } catch(SQLException e) {
      connect.setUser("*", null);
      throw e;
    }
  }

  /**
   * Runs the check query on the entry's handle; any exception counts as failed, and the statement
   * is closed either way.
   */
  private boolean validate(CachedConnection<T> con) {
    try {
      Statement st = con.getConnection().createStatement();
      try {
	st.execute(query);
      } finally { st.close(); }
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Fires when a handle outlives its type's lifetime: drops the entry from the cache, lets
   * onTimeout see the handle, closes the handle, then closes the entry.
   */
  private class CancelTask extends TimerTask {

    private final CachedConnection<T> connect;
    private final Connection con;

    private CancelTask(CachedConnection<T> connect, Connection con) {
      this.connect = connect;
      this.con = con;
    }

    @Override
    public void run() {
      logger.warn("Connection closed by timeout");
      synchronized(cache) { cache.remove(connect); }
      onTimeout(con, connect.getType());
      try {
	// Closing the handle normally makes the pooled connection report connectionClosed, so the
	// listener returns the slots.
	con.close();
      } catch(Exception e) {
	logger.warn("Error of close connection");
      }
      connect.close();
    }
  }

  /**
   * Attached once per physical connection; connectionClosed is how each handed-out handle gives
   * back its slots.
   */
  private class CachedConnectionEventListener implements
      ConnectionEventListener {

    private final CachedConnection<T> connection;

    private CachedConnectionEventListener(CachedConnection<T> connection) {
      this.connection = connection;
    }

    @Override
    public void connectionClosed(ConnectionEvent event) {
      // The lifetime limit goes first, before the entry can reach another caller.
      connection.cancel();

      System.out.println(">closed");
      try {
	onDisconnect(connection.getConnection(), connection.getType());
      } catch (Throwable e) {
	logger.warn("Error in onDisconnect method:" + e, e);
      }
      try {
	final Connection con = connection.getConnection();
	// Discards work the holder did not commit, since auto-commit was turned off at handout.
	con.rollback();
      } catch (Throwable e) {
	logger.warn("Error of rollback:" + e, e);
      }

      logger.debug("Close with type:" + connection.getType());
      final AccessQueue access = limits.get(connection.getType());
      // System connections (no user) never took a user slot.
      if (active != null && connection.getUser() != null) active.free(connection.getUser(), connection.getType());
      // The entry is marked idle before the slot is freed, so a thread woken by finish can already
      // pick it.
      connection.setProgress(false);
      access.finish();
      // Uncached entries are never reused, so their physical connection closes now.
      if (!connection.isCached()) connection.close();
    }

    @Override
    public void connectionErrorOccurred(ConnectionEvent event) {
      logger.warn("Execution of ignored method:" + event.getSQLException());
    } 
  }

  /**
   * Factory for the lifetime Timer, called from the constructor; subclasses may supply their own.
   */
  protected Timer getTimer() { return new Timer(); }

  protected void onSystemConnect(Connection con) throws SQLException {
    if (listener != null) listener.onSystemConnect(con);
  }

  /**
   * Per-user authorization hook; an SQLException thrown here aborts the handout and frees its
   * slots.
   */
  protected void onConnect(Connection con, T type, String user,
      String password) throws SQLException {
    if (listener != null) listener.onConnect(con, type, user, password);
  }

  /**
   * Called on every close before the rollback; exceptions are logged and ignored.
   */
  protected void onDisconnect(Connection con, T type) {
    if (listener != null) listener.onDisconnect(con, type);
  }

  /**
   * Called by CancelTask before it closes the handle; does nothing by default.
   */
  protected void onTimeout(Connection con, T type) {}

  public boolean isAlwaysAuthorizate() {
    return alwaysAuthorizate;
  }

  public void setAlwaysAuthorizate(boolean alwaysAuthorizate) {
    this.alwaysAuthorizate = alwaysAuthorizate;
  }

}
