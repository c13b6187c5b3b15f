/*
 * Tests the SQL helpers against an in-memory H2 database in Oracle mode, rebuilt for every test.
 * SQL.prepare and SQL.call bind named or positional parameters and map rows to beans. SQLExec
 * opens, uses and closes its own connection. The JDBCManager Query API binds typed parameters,
 * pages results and controls transactions. The rows are abc 1 small, ABC 5 big and xyz 3 with no
 * label, and twice is a database alias for a static Java method.
 */
package com.altevel.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.altevel.data.DataMap;
import com.altevel.sql.jdbc.JDBCManager;
import com.altevel.sql.jdbc.JDBCManagerFactory;
import com.altevel.sql.jdbc.Query;
import com.altevel.utils.DataConvertor;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SQLTest {

    /**
     * Connection opened before and closed after each test.
     */
    private Connection con;

    public static class Item {
        private String name;
        private Long itemCount;
        @SQLName("LABEL")
        private String title;
        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
        public Long getItemCount() { return itemCount; }
        public void setItemCount(Long itemCount) { this.itemCount = itemCount; }
        public String getTitle() { return title; }
        public void setTitle(String title) { this.title = title; }
    }

    /**
     * Java target of the H2 alias twice, used by the call tests.
     */
    public static int twice(int x) {
        return x * 2;
    }

    @Before
    public void open() throws SQLException {
        // A named in-memory database lives while a connection to it is open. Other connections to
        // jdbc:h2:mem:sql in a test see these tables, and closing con drops them before the next
        // test creates them again.
        con = DriverManager.getConnection("jdbc:h2:mem:sql;MODE=Oracle", "sa", "");
        con.createStatement().execute("create table items(name varchar(20), item_count bigint, label varchar(20))");
        con.createStatement().execute("insert into items values ('abc', 1, 'small'), ('ABC', 5, 'big'), ('xyz', 3, null)");
        con.createStatement().execute("create alias twice for \"" + SQLTest.class.getName() + ".twice\"");
    }

    @After
    public void close() throws SQLException {
        con.close();
    }

    /**
     * Runs a query, maps every row to Item and closes the statement even when mapping fails.
     */
    private List<Item> select(String query) throws Exception {
        SQLStatement st = SQL.prepare(con, query);
        try {
            return SQL.getList(st.executeQuery(), Item.class);
        } finally {
            st.close();
        }
    }

    @Test
    public void namedStatementsMapRowsToBeans() throws Exception {
        // Rows with item_count at least 2 are ABC 5 and xyz 3. Ordered by count this gives xyz
        // first, then ABC with title big.
        SQLStatement st = SQL.prepare(con, "select * from items where item_count >= :min and name <> :skip order by item_count");
        st.set("min", 2L);
        st.set("skip", "none");
        List<Item> items = SQL.getList(st.executeQuery(), Item.class);
        st.close();
        assertEquals(2, items.size());
        assertEquals("xyz", items.get(0).getName());
        assertEquals(Long.valueOf(5), items.get(1).getItemCount());
        assertEquals("big", items.get(1).getTitle());

        st = SQL.prepare(con, "select * from items where item_count > ? order by name");
        st.put(0L);
        // put binds the ?; all three rows match > 0, and the arguments 1, 1 keep a window of one
        // row.
        assertEquals(1, SQL.getList(st.executeQuery(), Item.class, 1, 1).size());
        st.close();
        try {
            // Mixing named and positional parameters in one statement must be rejected.
            SQL.prepare(con, "select * from items where name = :a and item_count = ?");
            fail("names and ? together");
        } catch (RuntimeException expected) {
        }

        // queries differing only in letter case are different queries
        assertEquals("small", select("select * from items where name = 'abc'").get(0).getTitle());
        assertEquals("big", select("select * from items where name = 'ABC'").get(0).getTitle());

        // result is registered as INTEGER, and the same statement runs twice with new input: 21
        // gives 42, then 5 gives 10.
        st = SQL.call(con, "{:result = call twice(:x)}");
        st.reg("result", Types.INTEGER);
        st.set("x", 21L);
        st.execute();
        assertEquals(42, st.getInt("result"));
        st.set("x", 5L);
        st.execute();
        assertEquals(10, st.getInt("result"));
        st.close();

        // a line comment ends at its line, and a literal keeps its blanks
        assertEquals(1, select("select * from items -- every item\n  where label = 'small'").size());
        assertEquals("a  b", select("select 'a  b' as name from items").get(0).getName());
    }

    @Test
    public void aNamedInOutParameterPassesItsValue() throws Exception {
        // k is both set and registered, so one name carries input and output: 8 in, 16 out.
        SQLStatement st = SQL.call(con, "{call twice(:k)}");
        st.set("k", 8L);
        st.reg("k", Types.INTEGER);
        st.execute();
        assertEquals(16, st.getInt("k"));
        st.close();
    }

    @Test
    public void sqlExecRunsQueriesFromFilesAndClosesTheConnection() throws Exception {
        final List<Connection> opened = new ArrayList<Connection>();
        // Query text for the key items comes from SQLFile with SQLTest.class. open is overridden
        // to record each connection it hands out.
        SQLExec exec = new SQLExec(key -> SQLFile.getQueryString(key, SQLTest.class)) {
            protected Connection open() throws SQLException {
                // Without MODE this joins the same in-memory database that con keeps alive.
                Connection c = DriverManager.getConnection("jdbc:h2:mem:sql", "sa", "");
                opened.add(c);
                return c;
            }
        };
        // The callback binds min to 3 and maps the rows; after execute, the connection it used
        // must be closed.
        List<Item> items = exec.execute("items", st -> {
            st.set("min", 3L);
            return SQL.getList(st.executeQuery(), Item.class);
        });
        assertEquals(2, items.size());
        assertEquals("ABC", items.get(0).getName());
        assertTrue(opened.get(0).isClosed());

        SQLExec plain = new SQLExec() {
            protected Connection open() throws SQLException {
                return DriverManager.getConnection("jdbc:h2:mem:sql", "sa", "");
            }
        };
        try {
            // Selecting from a table that does not exist must fail with an SQLException thrown out
            // of execute.
            plain.execute("select * from missing", SQLStatement::executeQuery);
            fail();
        } catch (SQLException expected) {
        }
    }

    /**
     * Collects the name column of every row in order.
     */
    private static List<String> names(ResultSet rs) throws SQLException {
        List<String> list = new ArrayList<String>();
        while (rs.next()) list.add(rs.getString("name"));
        return list;
    }

    @Test
    public void queryApiBindsTypedParametersAndPages() throws Exception {
        JDBCManagerFactory factory = new JDBCManagerFactory();
        // Dates bound to string parameters pass through this converter, which yields abc.
        factory.getConfig().addConverter(Date.class, String.class, new DataConvertor<Date, String>() {
            public String convert(Date value) { return "abc"; }
            public String convert(Date value, String options) { return convert(value); }
        });
        // Autocommit is off so the rollback and commit below decide what persists.
        con.setAutoCommit(false);
        JDBCManager manager = factory.getManager(con);
        // [N] and [S] mark typed parameters; not receives a Date that the converter turns into a
        // string.
        Query query = manager.getQuery("select name from items where item_count >= :min[N] and name <> :not[S] order by name");
        query.put("min", 2).put("not", new Date());
        // abc fails both conditions, leaving ABC and xyz in name order. The arguments 1, 5 skip
        // the first row and leave xyz.
        assertEquals(List.of("ABC", "xyz"), query.execute(SQLTest::names));
        assertEquals(List.of("xyz"), query.execute(SQLTest::names, 1, 5));
        assertEquals("ABC", query.single(SQLTest::names));
        // nil binds a null String. name = null matches no row, so single gives null.
        assertNull(manager.getQuery("select name from items where name = :n").nil("n", String.class).single(SQLTest::names));

        Query call = manager.getQuery("{:out = call twice(:x[N])}");
        // out is registered as Number, and execute returns it in a DataMap: x 4 gives 8.
        call.set("x", 4).reg("out", Number.class);
        DataMap map = call.execute();
        assertEquals(8, ((Number) map.get("out")).intValue());

        // The inserted row is rolled back, so the count stays at 3; the delete that follows is
        // committed.
        manager.getQuery("insert into items values (:n, 9, null)").set("n", "new").execute();
        manager.rollback();
        assertEquals(3, manager.getQuery("select name from items").execute(SQLTest::names).size());
        manager.getQuery("delete from items where name = :n").set("n", "xyz").execute();
        manager.commit();
        // Closing the manager closes the connection it was given, and a query afterwards must
        // throw.
        manager.close();
        assertTrue(con.isClosed());
        try {
            manager.getQuery("select 1 from dual").execute(SQLTest::names);
            fail("closed");
        } catch (RuntimeException expected) {
        }
    }
}
