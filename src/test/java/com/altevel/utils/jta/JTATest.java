/*
 * Tests the JTA classes on H2 XA data sources. It covers per-thread user transactions, two-phase
 * commit and rollback across two databases, and rollback-only marking. It also checks how
 * exceptions pass through the proxies and what a failing branch does. It then has Hibernate write
 * through a data source bound in LocalContext. EnlistingDataSource ties each connection to the
 * thread's current transaction, so Hibernate's statements take part in commit and rollback.
 */
package com.altevel.utils.jta;

import com.altevel.TestDataSource;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.altevel.utils.jndi.LocalContext;
import com.altevel.utils.jpa.Item;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicReference;

import javax.naming.InitialContext;
import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;
import javax.sql.DataSource;
import javax.sql.XAConnection;
import javax.transaction.Status;
import javax.transaction.UserTransaction;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.Test;

public class JTATest {

    /**
     * Opens the named in-memory database and makes sure table T exists; DB_CLOSE_DELAY=-1 keeps
     * the database after the connection closes.
     */
    private static JdbcDataSource h2(String name) throws SQLException {
        JdbcDataSource ds = new JdbcDataSource();
        ds.setURL("jdbc:h2:mem:" + name + ";MODE=LEGACY;DB_CLOSE_DELAY=-1");
        try (Connection con = ds.getConnection()) {
            con.createStatement().execute("create table if not exists T(V int)");
        }
        return ds;
    }

    /**
     * The table argument is pasted into the SQL, so callers may pass a where clause after the
     * table name.
     */
    private static int count(DataSource ds, String table) throws SQLException {
        try (Connection con = ds.getConnection(); ResultSet rs = con.createStatement().executeQuery("select count(*) from " + table)) {
            rs.next();
            return rs.getInt(1);
        }
    }

    /** Connections from an XA data source: one per JTA transaction of the thread, enlisted in it. */
    public static class EnlistingDataSource extends TestDataSource {
        final JdbcDataSource xa;
        /**
         * Holds one XAConnection per transaction, so repeated getConnection calls within a
         * transaction share one branch.
         */
        final java.util.Map<JTATransaction, XAConnection> enlisted = new java.util.HashMap<JTATransaction, XAConnection>();
        EnlistingDataSource(JdbcDataSource xa) { this.xa = xa; }
        public Connection getConnection() throws SQLException {
            JTATransaction transaction = ((JTAUserTransaction) JTAUserTransaction.getUserTransaction()).getTransaction();
            // Without a current transaction, a plain connection is returned and enlisted nowhere.
            if (transaction == null) return xa.getConnection();
            XAConnection con = enlisted.get(transaction);
            if (con == null) {
                enlisted.put(transaction, con = xa.getXAConnection());
                // The connection is appended only when it is first created for this transaction,
                // so it is enlisted once.
                transaction.append(con);
            }
            return con.getConnection();
        }
    }

    @Test
    public void twoPhaseCommitWritesBothResourcesOrNeither() throws Exception {
        JdbcDataSource a = h2("xa_a");
        JdbcDataSource b = h2("xa_b");
        UserTransaction utx = JTAUserTransaction.getUserTransaction();
        // The user transaction is per thread: the same object on repeated calls here, a different
        // one on another thread.
        assertSame(utx, JTAUserTransaction.getUserTransaction());
        final AtomicReference<UserTransaction> other = new AtomicReference<UserTransaction>();
        Thread thread = new Thread(() -> other.set(JTAUserTransaction.getUserTransaction()));
        thread.start();
        thread.join();
        assertEquals(false, utx == other.get());

        // The first pass commits one row into each database and the second rolls back, so each
        // ends with exactly one row.
        for (boolean commit : new boolean[] {true, false}) {
            utx.begin();
            try {
                // A second begin on the same thread must fail while one is active.
                utx.begin();
                fail("one transaction at a time");
            } catch (RuntimeException expected) {
            }
            for (JdbcDataSource ds : new JdbcDataSource[] {a, b}) {
                // Each XA connection is appended to the current transaction before writing, so
                // both inserts belong to it.
                XAConnection xa = ds.getXAConnection();
                ((JTAUserTransaction) utx).getTransaction().append(xa);
                xa.getConnection().createStatement().execute("insert into T values (1)");
            }
            if (commit) utx.commit();
            else utx.rollback();
            // After commit or rollback the thread has no transaction, which the next begin needs.
            assertEquals(Status.STATUS_NO_TRANSACTION, utx.getStatus());
        }
        assertEquals(1, count(a, "T"));
        assertEquals(1, count(b, "T"));

        utx.begin();
        // A transaction marked rollback-only must refuse commit with SystemException; the rollback
        // after it clears it from the thread.
        utx.setRollbackOnly();
        try {
            utx.commit();
            fail("marked for rollback");
        } catch (javax.transaction.SystemException expected) {
        }
        utx.rollback();

        // declared exceptions pass the proxies as they are
        JTATransaction marked = new JTATransaction();
        marked.getProxy().setRollbackOnly();
        try {
            marked.getProxy().commit();
            fail("marked for rollback");
        } catch (javax.transaction.SystemException expected) {
        }
        try {
            // There is no current transaction here, so setRollbackOnly through the manager's proxy
            // throws IllegalStateException.
            JTATransactionManager.getInstance().getProxy().setRollbackOnly();
            fail("no transaction");
        } catch (IllegalStateException expected) {
        }

        // a branch whose commit fails leaves the other branches committed
        XAConnection real = a.getXAConnection();
        XAResource resource = real.getXAResource();
        // Passes every call to the real resource except commit, which throws XAException with
        // XAER_RMERR.
        XAResource failing = (XAResource) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {XAResource.class}, (p, m, args) -> {
            if (m.getName().equals("commit")) throw new XAException(XAException.XAER_RMERR);
            return m.invoke(resource, args);
        });
        // The proxy connection returns the failing resource from getXAResource and the real
        // connection for everything else, so its insert still reaches a. It is appended before b's
        // connection.
        utx.begin();
        ((JTAUserTransaction) utx).getTransaction().append((XAConnection) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {XAConnection.class}, (p, m, args) -> m.getName().equals("getXAResource") ? failing : m.invoke(real, args)));
        XAConnection second = b.getXAConnection();
        ((JTAUserTransaction) utx).getTransaction().append(second);
        real.getConnection().createStatement().execute("insert into T values (2)");
        second.getConnection().createStatement().execute("insert into T values (2)");
        try {
            utx.commit();
            fail("the first branch fails");
        } catch (javax.transaction.SystemException expected) {
        }
        // b held one row from the loop; its branch still commits the second insert, which gives 2,
        // even though commit threw.
        assertEquals(2, count(b, "T"));
    }

    @Test
    public void hibernateWritesInsideAJtaTransactionWithAJndiDataSource() throws Exception {
        JdbcDataSource xa = h2("jta");
        // InitialContext resolves this name through LocalContext, as the lookup below checks.
        LocalContext.getLocalContext().bind("java:comp/env/jdbc/xa", new EnlistingDataSource(xa));
        assertEquals(EnlistingDataSource.class, new InitialContext().lookup("java:comp/env/jdbc/xa").getClass());

        UserTransaction utx = JTAUserTransaction.getUserTransaction();
        EntityManagerFactory emf = Persistence.createEntityManagerFactory("jta");
        try {
            utx.begin();
            EntityManager em = emf.createEntityManager();
            // joinTransaction ties the entity manager to the JTA transaction begun above on this
            // thread.
            em.joinTransaction();
            Item item = new Item("in jta");
            em.persist(item);
            // the change is written only by the flush before completion
            item.setName("renamed");
            utx.commit();
            em.close();
            // Only the renamed value is found, which shows that the flush before completion wrote
            // the later change.
            assertEquals(1, count(xa, "Item where name = 'renamed'"));

            utx.begin();
            em = emf.createEntityManager();
            em.joinTransaction();
            em.persist(new Item("rolled back"));
            utx.rollback();
            em.close();
            // The rolled-back item is absent, so only the committed one remains.
            assertEquals(1, count(xa, "Item"));
        } finally {
            emf.close();
        }
    }
}
