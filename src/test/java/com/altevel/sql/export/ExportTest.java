/*
 * Round-trips table data through CSV files. It creates the same two tables on two databases
 * reached by the Oracle thin URL and fills one of them. DataExport writes those tables into a
 * temporary folder, and DataImport loads the folder into the other database, where the values are
 * compared. tables must run on each connection before export or import, because both sides expect
 * the tables to exist.
 */
package com.altevel.sql.export;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ExportTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The SID picks the database; the test uses one SID for the source and another for the target.
     */
    private static Connection oracle(String sid) throws Exception {
        return DriverManager.getConnection("jdbc:oracle:thin:@localhost:1521:" + sid, "office", "x");
    }

    private static void tables(Connection con) throws Exception {
        Statement st = con.createStatement();
        st.execute("create table PEOPLE(ID int, NAME varchar(40), BORN timestamp, SALARY double, PHOTO binary(3))");
        st.execute("create table EMPTY_ONE(ID int)");
    }

    @Test
    public void exportedTablesImportBack() throws Exception {
        File dir = tmp.newFolder("csv");
        try (Connection from = oracle("EXPORTS")) {
            tables(from);
            // The first NAME holds a quote, a semicolon and a newline, which a semicolon-separated
            // CSV has to escape, and Cyrillic text that needs the windows-1251 charset; the second
            // row is all nulls, to check that nulls come back as nulls.
            from.createStatement().execute("insert into PEOPLE values (1, 'Иван \"Ваня\";\n Петров', timestamp '1990-05-06 07:08:09', 1500.5, X'010203'),"
                    + " (2, null, null, null, null)");
            DataExport.export(from, dir);
        }
        // A table with no rows still yields a file.
        assertTrue(new File(dir, "EMPTY_ONE.csv").exists());
        // The header joins each column as NAME:code with semicolons, where code is its
        // java.sql.Types value, e.g. 4 for INTEGER, 12 for VARCHAR and 93 for TIMESTAMP.
        assertEquals("ID:4;NAME:12;BORN:93;SALARY:8;PHOTO:-2", Files.readAllLines(new File(dir, "PEOPLE.csv").toPath(),
                java.nio.charset.Charset.forName("windows-1251")).get(0));
        try (Connection to = oracle("IMPORTS")) {
            tables(to);
            DataImport.imports(to, dir);
            ResultSet rs = to.createStatement().executeQuery("select * from PEOPLE order by ID");
            assertTrue(rs.next());
            assertEquals("Иван \"Ваня\";\n Петров", rs.getString("NAME"));
            assertArrayEquals(new byte[] {1, 2, 3}, rs.getBytes("PHOTO"));
            // Timestamp.toString appends .0 when the nanoseconds are zero.
            assertEquals("1990-05-06 07:08:09.0", rs.getTimestamp("BORN").toString());
            assertEquals(1500.5, rs.getDouble("SALARY"), 0);
            assertTrue(rs.next());
            assertEquals(null, rs.getString("NAME"));
            assertEquals(null, rs.getObject("SALARY"));
        }
    }
}
