/*
 * Checks the code generator and the Oracle statement helper against databases opened by the Oracle
 * driver. The generator test fills the dictionary with Functions.declare, runs Generator in a
 * child JVM for SHOP and in-process for LISTS and NAMES_T, and compiles all the output with the
 * system compiler. It then loads the generated Shop class and calls methods that end in the H2
 * aliases. The second test binds named parameters, applies an Order to a query, reads a cursor OUT
 * value twice and calls a function with positional parameters; Row receives mapped rows and Column
 * supplies sort keys.
 */
package com.altevel.sql.oracle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.altevel.Java;
import com.altevel.data.Order;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.OracleTypes;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OracleTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    public enum Column { NAME, ID }

    public static class Row {
        private Number id;
        private String name;
        public Number getId() { return id; }
        public void setId(Number id) { this.id = id; }
        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
    }

    static Connection connect(String sid, String user) throws Exception {
        // Registering the driver explicitly lets DriverManager resolve the thin URL.
        DriverManager.registerDriver(new oracle.jdbc.OracleDriver());
        return DriverManager.getConnection("jdbc:oracle:thin:@localhost:1521:" + sid, user, "secret");
    }

    @Test
    public void generatorWritesPackagesThatCompileAndCall() throws Exception {
        File db = tmp.newFolder("db");
        System.setProperty("standin.oracle.dir", db.getPath());
        try (Connection con = connect("GEN", "scott")) {
            // The user name comes back upper-cased.
            assertEquals("SCOTT", ((OracleConnection) con).getUserName());
            Functions.declare(con);
            File out = tmp.newFolder("out");
            // The tool runs in its own process on the database this one filled.
            Java.run(tmp.getRoot(), "", "-Dstandin.oracle.dir=" + db, "com.altevel.sql.oracle.schema.Generator", "-url", "localhost:1521:GEN",
                    "-user", "scott", "-password", "secret", "-pkg", "gen.db", "-dir", out.getPath(), "-packages", "SHOP");
            File lists = tmp.newFolder("lists");
            // Generates LISTS together with the NAMES_T collection into a separate package and
            // folder.
            com.altevel.sql.oracle.schema.Generator.generate(con, "gen.lists", lists, new String[] {"LISTS"}, new String[] {"NAMES_T"});

            File classes = tmp.newFolder("classes");
            List<String> args = new ArrayList<String>(List.of("-d", classes.getPath(), "-cp", Java.classPath()));
            try (Stream<Path> files = Stream.concat(Files.walk(out.toPath()), Files.walk(lists.toPath()))) {
                args.addAll(files.map(Path::toString).filter(f -> f.endsWith(".java")).collect(Collectors.toList()));
            }
            // The first four entries are -d and -cp with their values; the rest must be exactly
            // six generated Java files.
            assertEquals(6, args.size() - 4);
            // A return value of 0 means the compilation succeeded.
            assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])));

            // The test's own loader is the parent, so the generated classes can see
            // ResultSetReader, Order and the driver.
            try (URLClassLoader loader = new URLClassLoader(new URL[] {classes.toURI().toURL()}, getClass().getClassLoader())) {
                Class<?> shop = loader.loadClass("gen.db.Shop");
                Object pkg = shop.getConstructor(Connection.class).newInstance(con);
                // Generated methods take Number, so the int 21 is boxed; the result comes back as
                // a Number.
                assertEquals(42, ((Number) shop.getMethod("twice", Number.class).invoke(pkg, 21)).intValue());
                assertEquals(2.5, ((Number) shop.getMethod("half", Number.class).invoke(pkg, 5)).doubleValue(), 0);
                // one returns a generated record class that has a getName accessor.
                assertEquals("getName", shop.getMethod("one").getReturnType().getMethod("getName").getName());
                List<?> rows = (List<?>) shop.getMethod("rows", Number.class).invoke(pkg, 3);
                assertEquals(3, rows.size());
                Object row = rows.get(2);
                assertEquals("row 3", row.getClass().getMethod("getName").invoke(row));
                final List<String> names = new ArrayList<String>();
                // This overload passes the result set to a ResultSetReader instead of returning a
                // list; ordering by NAME descending puts row 2 before row 1.
                Method select = shop.getMethod("rows", Number.class, ResultSetReader.class, Order[].class);
                select.invoke(pkg, 2, (ResultSetReader) rs -> { while (rs.next()) names.add(rs.getString("name")); },
                        new Order[] {new Order<Column>(Column.NAME, Order.DESC)});
                assertEquals(List.of("row 2", "row 1"), names);
            }
        } finally {
            System.clearProperty("standin.oracle.dir");
        }
    }

    @Test
    public void executeBindsOrdersAndReadsCursors() throws Exception {
        try (Connection con = connect("EXEC", "scott")) {
            Functions.declare(con);
            con.createStatement().execute("create table ITEMS(ID int, NAME varchar(20))");
            con.createStatement().execute("insert into ITEMS values (1, 'b'), (2, 'a'), (3, 'c')");
            // Ordering by NAME descending is applied to the query; id > 1 leaves (2, a) and (3,
            // c), so c comes first and two rows are returned.
            OracleStatement st = Oracle.execute(con, "select id, name from items where id > :min", new Order<Column>(Column.NAME, Order.DESC));
            st.set("min", 1);
            st.execute();
            List<Row> rows = Oracle.getList(st.getResultSet(), Row.class);
            assertEquals("c", rows.get(0).getName());
            assertEquals(2, rows.size());
            st.close();

            // The result is registered as a cursor OUT parameter by name before the call runs.
            st = Oracle.execute(con, "{:result = call SHOP.ROWS(:count)}");
            st.reg("result", OracleTypes.CURSOR);
            st.set("count", 2);
            st.execute();
            assertEquals(2, st.getCursor("result", Row.class).size());
            st.set("count", 1);
            st.execute(); // a named OUT call runs again
            assertEquals(1, st.getCursor("result", Row.class).size());
            st.close();

            // In the positional form, reg and put fill the placeholders in order: the first ? is
            // the INTEGER result and the second receives 5, so get converts 10 to Long.
            st = Oracle.execute(con, "{? = call SHOP.TWICE(?)}");
            st.reg(java.sql.Types.INTEGER);
            st.put(5L);
            st.execute();
            assertEquals(Long.valueOf(10), st.get(1, Long.class));
            st.close();
        }
    }
}
