/*
 * Tests how PooledDataSource reuses connections, applies per-user and per-type caps, times out
 * idle connections and recovers from failures, using a StandinOracle pool data source at one URL.
 * Pool allows two READ connections and one WRITE connection and records timeout and disconnect
 * callbacks in events. Each test supplies the check query, the timeouts per type and the per-user
 * limits. session reads the database session id, so equal ids show that a physical connection was
 * reused and different ids show that it was replaced.
 */
package com.altevel.sql.pool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.altevel.sql.pool.impl.NoSuitableConnectException;
import com.altevel.sql.pool.impl.NoSuitableUserConnectException;
import com.altevel.sql.pool.impl.PooledDataSource;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

import standin.oracle.StandinOracle;

public class PoolTest {

    public enum Kind { READ, WRITE }

    static class Pool extends PooledDataSource<Kind> {
        final List<String> events = new ArrayList<String>();
        Pool(String check, Map<Kind, Integer> timeouts, Map<Kind, Integer> users) {
            // The type caps are fixed here, while check, timeouts and users come from each test.
            super(new StandinOracle.PoolDataSource("jdbc:oracle:thin:@localhost:1521:POOLS"), Map.of(Kind.READ, 2, Kind.WRITE, 1), 1, 0, check, timeouts, users, 0);
        }
        protected Kind getDefaultType() { return Kind.READ; }
        protected void onTimeout(Connection con, Kind type) { events.add("timeout " + type); }
        protected void onDisconnect(Connection con, Kind type) { events.add("disconnect " + type); }
    }

    private static String session(Connection con) throws SQLException {
        try (ResultSet rs = con.createStatement().executeQuery("select session_id() from dual")) {
            rs.next();
            return rs.getString(1);
        }
    }

    @Test
    public void connectionsAreReusedCheckedAndCapped() throws Exception {
        // WRITE gets a timeout of 2, and each user may hold one READ connection.
        Pool pool = new Pool("select 1 from dual", Map.of(Kind.WRITE, 2), Map.of(Kind.READ, 1));
        Connection ann = pool.getConnection("ann", "a", Kind.READ);
        String first = session(ann);
        try {
            // A second READ for the same user breaks the per-user limit, while a different user
            // can still get one next.
            pool.getConnection("ann", "a", Kind.READ);
            fail("one READ connection per user");
        } catch (NoSuitableUserConnectException expected) {
        }
        Connection bob = pool.getConnection("bob", "b", Kind.READ);
        ann.close();
        bob.close();
        // After both handles close, the same user gets the same session back, so the physical
        // connection was reused.
        assertEquals(first, session(pool.getConnection("ann", "a", Kind.READ)));

        Connection write = pool.getConnection("cid", "c", Kind.WRITE);
        try {
            // WRITE is capped at one overall, so a different user is refused with the type-level
            // exception.
            pool.getConnection("dan", "d", Kind.WRITE);
            fail("one WRITE connection at all");
        } catch (NoSuitableConnectException expected) {
        }
        // Polls up to 50 times at 100 ms, about 5 s in all, for the timeout to close the held
        // WRITE connection; that frees the slot for the next WRITE request.
        for (int i = 0; i < 50 && !write.isClosed(); i++) Thread.sleep(100);
        assertTrue(write.isClosed());
        assertTrue(pool.events.contains("timeout WRITE"));
        pool.getConnection("dan", "d", Kind.WRITE).close();

        // a system connection takes no user slot, and its close frees its type slot
        for (int i = 0; i < 3; i++) pool.getConnection().close();
        // After destroy, any getConnection fails with SQLException.
        pool.destroy();
        try {
            pool.getConnection();
            fail("destroyed");
        } catch (SQLException expected) {
        }
    }

    @Test
    public void aFailedLoginLeavesItsConnectionFree() throws Exception {
        final Set<String> sessions = new HashSet<String>();
        // The override records every session it sees and rejects any password other than a.
        Pool pool = new Pool("select 1 from dual", null, null) {
            protected void onConnect(Connection con, Kind type, String user, String password) throws SQLException {
                sessions.add(session(con));
                if (!"a".equals(password)) throw new SQLException("wrong password");
            }
        };
        for (int i = 0; i < 3; i++) {
            try {
                pool.getConnection("ann", "bad", Kind.READ);
                fail("wrong password");
            } catch (SQLException expected) {
            }
        }
        pool.getConnection("ann", "a", Kind.READ).close();
        // Three failed logins and one success share one session, so each failed login handed its
        // connection back to the pool for reuse.
        assertEquals(1, sessions.size());
        pool.destroy();
    }

    @Test
    public void aFailedOpenLeavesItsEntryFree() throws Exception {
        // down makes only the first getPooledConnection call throw.
        final boolean[] down = {true};
        PooledDataSource<Kind> pool = new PooledDataSource<Kind>(new StandinOracle.PoolDataSource("jdbc:oracle:thin:@localhost:1521:POOLS") {
            public javax.sql.PooledConnection getPooledConnection() throws SQLException {
                if (down[0]) {
                    down[0] = false;
                    throw new SQLException("down");
                }
                return super.getPooledConnection();
            }
        }, Map.of(Kind.READ, 1), 1, 0, "select 1 from dual", null, null, 1) {
            protected Kind getDefaultType() { return Kind.READ; }
        };
        try {
            pool.getConnection();
            fail("down");
        } catch (SQLException expected) {
        }
        Connection con = pool.getConnection();
        String first = session(con);
        con.close();
        // The same session again shows that the connection was reused.
        assertEquals(first, session(pool.getConnection()));
        pool.destroy();
    }

    @Test
    public void aFailingCheckReplacesTheIdleConnection() throws Exception {
        // A check query that always fails makes the pool replace the idle connection, so the
        // session id differs.
        Pool pool = new Pool("select * from no_such_table", null, null);
        Connection con = pool.getConnection();
        String first = session(con);
        con.close();
        assertNotEquals(first, session(pool.getConnection()));
        pool.destroy();
    }
}
