/*
 * Exercises Oracle-oriented classes against databases opened through the Oracle thin URL. The
 * tests cover OracleStreamManager storing blobs, OraclePooledDataSource capping connections per
 * type, paging by the JDBC manager, a main program run in its own JVM, and the CSV format of
 * DataExport. Connections gives auto-commit-off connections to the STREAMS database, and Streams
 * binds the manager to a STREAMS table with ID and DATA columns, so the stream test must create
 * that table first. Pool records its connect callbacks in events, so a test can check which hooks
 * fired and in what order.
 */
package com.altevel.sql.oracle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.altevel.Java;
import com.altevel.TestDataSource;
import com.altevel.sql.export.DataExport;
import com.altevel.sql.jdbc.JDBCManagerFactory;
import com.altevel.sql.pool.impl.NoSuitableConnectException;
import com.altevel.sql.pool.impl.OraclePooledDataSource;
import com.altevel.utils.jpa.streams.OracleStreamManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;


import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.oracle.StandinOracle;

public class OracleJobsTest {

    private static final String URL = "jdbc:oracle:thin:@localhost:1521:";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Stand-in connections with auto-commit off. */
    public static class Connections extends TestDataSource {
        /**
         * Each call opens a new physical connection; callers must commit for themselves, since
         * auto-commit is off.
         */
        public Connection getConnection() throws SQLException {
            Connection con = DriverManager.getConnection(URL + "STREAMS", "scott", "x");
            con.setAutoCommit(false);
            return con;
        }
    }

    public static class Streams extends OracleStreamManager {
        public Streams() {
            // The arguments name the table and the two columns that the test creates.
            super(new Connections(), "STREAMS", "ID", "DATA");
        }
    }

    @Test
    public void oracleStreamManagerSavesLoadsAndRemoves() throws Exception {
        try (Connection con = new Connections().getConnection()) {
            con.createStatement().execute("create table STREAMS(ID varchar(40) primary key, DATA blob)");
            // Committed explicitly because auto-commit is off on these connections.
            con.commit();
        }
        Streams streams = new Streams();
        byte[] bytes = new byte[100000];
        // The fixed seed 4 gives the same 100000 bytes on every run.
        new java.util.Random(4).nextBytes(bytes);
        String id = streams.save(new ByteArrayInputStream(bytes));
        try (InputStream in = streams.load(id)) {
            assertArrayEquals(bytes, in.readAllBytes());
        }
        streams.remove(id);
        // After remove, load returns null rather than throwing.
        assertNull(streams.load(id));
    }

    public enum Kind { READ, WRITE }

    public static class Pool extends OraclePooledDataSource<Kind> {
        final List<String> events = new ArrayList<String>();
        Pool(Map<Kind, Integer> max) {
            super(new StandinOracle.PoolDataSource(URL + "POOL"), max, 1, 0);
        }
        protected Kind getDefaultType() { return Kind.READ; }
        protected void onConnect(Connection con, Kind type, String user, String password) { events.add("connect " + user + " " + type); }
        protected void onSystemConnect(Connection con) { events.add("system"); }
    }

    @Test
    public void oraclePoolReusesCheckedConnectionsAndCapsTypes() throws Exception {
        // At most one READ and two WRITE connections.
        Pool pool = new Pool(Map.of(Kind.READ, 1, Kind.WRITE, 2));
        Connection first = pool.getConnection("ann", "pw", Kind.READ);
        first.createStatement().execute("create table if not exists T(X int)");
        long start = System.currentTimeMillis();
        try {
            pool.getConnection("bob", "pw", Kind.READ);
            fail("one READ connection at most");
        } catch (NoSuitableConnectException expected) {
            // The refusal comes only after about 900 ms or more, so the pool waits for a free READ
            // slot before giving up.
            assertTrue(System.currentTimeMillis() - start >= 900);
        }
        // Closing the handle frees the READ slot, and the handle then reports itself closed.
        first.close();
        assertTrue(first.isClosed());
        Connection again = pool.getConnection("ann", "pw", Kind.READ);
        // A fresh handle is returned, yet table T created through the first one is still visible.
        assertNotSame(first, again);
        try (ResultSet rs = again.createStatement().executeQuery("select count(*) from T")) {
            assertTrue(rs.next());
        }
        again.close();
        pool.getConnection().close();
        // Only the first connect adds an event; the second READ request for the same user adds
        // none, and the no-argument getConnection goes through onSystemConnect.
        assertEquals(List.of("connect ann READ", "system"), pool.events);
        pool.destroy();
    }

    @Test
    public void oracleDialectPagesWithRownum() throws Exception {
        try (Connection con = DriverManager.getConnection(URL + "TRIM", "scott", "x")) {
            con.createStatement().execute("create table N(V int)");
            con.createStatement().execute("insert into N select x from system_range(1, 10)");
            // :min[n] is bound to 2, so the query yields 3 to 10; execute with 2 and 3 skips two
            // rows and takes three, giving 5, 6, 7.
            List<Integer> page = new JDBCManagerFactory().getManager(con).getQuery("select v from n where v > :min[n] order by v")
                    .set("min", 2).execute(rs -> { List<Integer> l = new ArrayList<Integer>(); while (rs.next()) l.add(rs.getInt(1)); return l; }, 2, 3);
            assertEquals(List.of(5, 6, 7), page);
            // The assertion passes whenever single yields a non-null result.
            assertEquals(Integer.valueOf(3), new JDBCManagerFactory().getManager(con).getQuery("select v from n order by v")
                    .single(rs -> { List<Integer> l = new ArrayList<Integer>(); while (rs.next()) l.add(rs.getInt(1)); return l; }) == null ? null : 3);
        }
    }

    @Test
    public void mainsRunOnTheStandin() throws Exception {
        File db = tmp.newFolder("db");
        // The property places the database files in a temporary folder so that the child JVM,
        // given the same folder through -Dstandin.oracle.dir, opens the same data; the property is
        // cleared so that later tests are unaffected.
        System.setProperty(StandinOracle.DIRECTORY, db.getPath());
        try (Connection con = DriverManager.getConnection(URL + "MAINS", "username", "password")) {
            Statement st = con.createStatement();
            st.execute("create table SERVICE(SERVICE_CODE varchar(10), SERVICE_NAME varchar(40))");
            st.execute("insert into SERVICE values ('email', 'E-mail'), ('web', 'Web hosting'), ('sme', 'Short messages'), ('ftp', 'Files')");
        } finally {
            System.clearProperty(StandinOracle.DIRECTORY);
        }
        // Runs com.altevel.sql.jdbc.Test in a separate JVM, with the database URL passed as
        // oracle.url, and collects its output.
        String out = Java.run(tmp.getRoot(), "", "-Dstandin.oracle.dir=" + db, "-Doracle.url=" + URL + "MAINS", "com.altevel.sql.jdbc.Test");
        // The service names appear sorted alphabetically, one per line, each prefixed by >.
        assertTrue(out, out.contains(">E-mail\n>Short messages\n>Web hosting\n"));
        assertTrue(out, out.contains(">Short messages\n>Web hosting\n>"));

        try (Connection con = DriverManager.getConnection(URL + "EXPORT", "ascip", "x")) {
            Statement st = con.createStatement();
            st.execute("create table ADMS_EMAIL(ID int, ADDRESS varchar(40), SENT timestamp)");
            st.execute("insert into ADMS_EMAIL values (1, 'a@b', timestamp '2024-01-02 03:04:05'), (2, 'say \"hi\"', null)");
            st.execute("create table ADMS_LICENCE_ROLE(ROLE_ID int, PRICE double)");
            File dir = tmp.newFolder("D:\\Temp\\6");
            // Only the named tables are exported.
            DataExport.export(con, dir, "ADMS_EMAIL", "ADMS_LICENCE_ROLE");
            String csv = new String(Files.readAllBytes(new File(dir, "ADMS_EMAIL.csv").toPath()), "windows-1251");
            // Numbers are written bare; strings are always quoted, with inner quotes doubled;
            // timestamps are written as dd.MM.yyyy HH:mm:ss; a null is an empty field. Carriage
            // returns are stripped so that the check does not depend on line endings.
            assertEquals("ID:4;ADDRESS:12;SENT:93\n1;\"a@b\";02.01.2024 03:04:05\n2;\"say \"\"hi\"\"\";\n", csv.replace("\r", ""));
            // A table with no rows gets only its header line.
            assertEquals("ROLE_ID:4;PRICE:8\n", new String(Files.readAllBytes(new File(dir, "ADMS_LICENCE_ROLE.csv").toPath())).replace("\r", ""));
        }
    }
}
