/*
 * Holds the Java bodies of the SHOP functions and the dictionary rows that describe SHOP and
 * LISTS. declare creates the SHOP schema with H2 aliases pointing at twice, rows and half. It then
 * inserts rows into ALL_TYPES, ALL_TYPE_ATTRS, ALL_COLL_TYPES, ALL_OBJECTS and ALL_ARGUMENTS, so
 * code that reads those views sees signatures, record types and collection types. Only the three
 * aliased functions can run; PICK, ONE, TOTALS and LISTS.COUNT_NAMES exist only as ALL_ARGUMENTS
 * metadata. declare expects the dictionary tables to exist already.
 */
package com.altevel.sql.oracle;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import org.h2.tools.SimpleResultSet;

/** Bodies of the PL/SQL package SHOP on the Oracle stand-in (H2 function aliases). */
public class Functions {

    /**
     * Bound as SHOP.TWICE; e.g. 21 gives 42.
     */
    public static int twice(int value) {
        return value * 2;
    }

    /**
     * Bound as SHOP.HALF; double division makes 5 give 2.5, not 2.
     */
    public static double half(double value) {
        return value / 2;
    }

    /**
     * Bound as SHOP.ROWS, it builds an in-memory result with ID and NAME columns. H2 passes the
     * calling Connection as the first argument because the method declares one. Rows are numbered
     * from 1, so count 3 yields (1, row 1) to (3, row 3), and count 0 or less yields no rows.
     */
    public static ResultSet rows(Connection con, int count) throws SQLException {
        SimpleResultSet rs = new SimpleResultSet();
        rs.addColumn("ID", Types.INTEGER, 10, 0);
        rs.addColumn("NAME", Types.VARCHAR, 20, 0);
        // A URL starting with jdbc:columnlist means H2 is only asking for the column layout, so
        // rows are skipped; the columns must still be added above.
        if (!con.getMetaData().getURL().startsWith("jdbc:columnlist")) {
            for (int i = 1; i <= count; i++) rs.addRow(i, "row " + i);
        }
        return rs;
    }

    /** Declares the package SHOP (functions TWICE, ROWS, HALF, PICK, ONE twice, TOTALS) and LISTS in the dictionary. */
    static void declare(Connection con) throws SQLException {
        try (Statement st = con.createStatement()) {
            // The schema and aliases use if not exists so that declare tolerates a database that
            // already has them; the inserts below carry no such guard.
            st.execute("create schema if not exists SHOP");
            st.execute("create alias if not exists SHOP.TWICE for \"" + Functions.class.getName() + ".twice\"");
            st.execute("create alias if not exists SHOP.ROWS for \"" + Functions.class.getName() + ".rows\"");
            st.execute("create alias if not exists SHOP.HALF for \"" + Functions.class.getName() + ".half\"");
            // ADDRESS_T is an object type with the CITY and ZIP attributes given next;
            // ADDRESS_LIST holds ADDRESS_T and NAMES_T holds VARCHAR2, as the ALL_COLL_TYPES rows
            // state.
            st.execute("insert into ALL_TYPES values ('SCOTT', 'ADDRESS_T', 'OBJECT'), ('SCOTT', 'ADDRESS_LIST', 'COLLECTION'),"
                    + " ('SCOTT', 'NAMES_T', 'COLLECTION')");
            st.execute("insert into ALL_TYPE_ATTRS values ('SCOTT', 'ADDRESS_T', 'CITY', 'VARCHAR2', 40), ('SCOTT', 'ADDRESS_T', 'ZIP', 'NUMBER', 22)");
            st.execute("insert into ALL_COLL_TYPES values ('SCOTT', 'ADDRESS_LIST', 'ADDRESS_T'), ('SCOTT', 'NAMES_T', 'VARCHAR2')");
            st.execute("insert into ALL_OBJECTS values ('SCOTT', 'SHOP', 'PACKAGE'), ('SCOTT', 'LISTS', 'PACKAGE')");
            // a is the shared column list for every argument insert. POSITION 0 with no name is a
            // function's return value. DATA_LEVEL above 0 marks a field nested in the record or
            // table on the row before it, and SEQUENCE orders the rows within one SUBPROGRAM_ID.
            String a = "insert into ALL_ARGUMENTS (OWNER, PACKAGE_NAME, OBJECT_NAME, SUBPROGRAM_ID, ARGUMENT_NAME, POSITION, SEQUENCE,"
                    + " DATA_LEVEL, IN_OUT, PLS_TYPE, DATA_TYPE, DATA_LENGTH, TYPE_NAME, TYPE_SUBNAME) values ";
            // TWICE has a NUMBER return and one NUMBER IN argument, P_VALUE.
            st.execute(a + "('SCOTT', 'SHOP', 'TWICE', 1, null, 0, 1, 0, 'OUT', 'NUMBER', 'NUMBER', 22, null, null),"
                    + "('SCOTT', 'SHOP', 'TWICE', 1, 'P_VALUE', 1, 2, 0, 'IN', 'NUMBER', 'NUMBER', 22, null, null)");
            // ROWS returns a table of ROW_REC records (ID, NAME)
            st.execute(a + "('SCOTT', 'SHOP', 'ROWS', 2, null, 0, 1, 0, 'OUT', null, 'TABLE', 0, 'SHOP', 'ROW_TAB'),"
                    + "('SCOTT', 'SHOP', 'ROWS', 2, null, 1, 2, 1, 'OUT', null, 'PL/SQL RECORD', 0, 'SHOP', 'ROW_REC'),"
                    + "('SCOTT', 'SHOP', 'ROWS', 2, 'ID', 1, 3, 2, 'OUT', 'NUMBER', 'NUMBER', 22, null, null),"
                    + "('SCOTT', 'SHOP', 'ROWS', 2, 'NAME', 2, 4, 2, 'OUT', 'VARCHAR2', 'VARCHAR2', 20, null, null),"
                    + "('SCOTT', 'SHOP', 'ROWS', 2, 'P_COUNT', 1, 5, 0, 'IN', 'NUMBER', 'NUMBER', 22, null, null)");
            // HALF(P_VALUE) returns a fraction; ONE(P_ID) is an overload of ONE below
            st.execute(a + "('SCOTT', 'SHOP', 'HALF', 5, null, 0, 1, 0, 'OUT', 'NUMBER', 'NUMBER', 22, null, null),"
                    + "('SCOTT', 'SHOP', 'HALF', 5, 'P_VALUE', 1, 2, 0, 'IN', 'NUMBER', 'NUMBER', 22, null, null),"
                    + "('SCOTT', 'SHOP', 'ONE', 6, null, 0, 1, 0, 'OUT', 'NUMBER', 'NUMBER', 22, null, null),"
                    + "('SCOTT', 'SHOP', 'ONE', 6, 'P_ID', 1, 2, 0, 'IN', 'NUMBER', 'NUMBER', 22, null, null)");
            // PICK(P_ROW IN ROW_REC) returns a table of ROW_REC records
            st.execute(a + "('SCOTT', 'SHOP', 'PICK', 7, null, 0, 1, 0, 'OUT', null, 'TABLE', 0, 'SHOP', 'ROW_TAB'),"
                    + "('SCOTT', 'SHOP', 'PICK', 7, null, 1, 2, 1, 'OUT', null, 'PL/SQL RECORD', 0, 'SHOP', 'ROW_REC'),"
                    + "('SCOTT', 'SHOP', 'PICK', 7, 'ID', 1, 3, 2, 'OUT', 'NUMBER', 'NUMBER', 22, null, null),"
                    + "('SCOTT', 'SHOP', 'PICK', 7, 'NAME', 2, 4, 2, 'OUT', 'VARCHAR2', 'VARCHAR2', 20, null, null),"
                    + "('SCOTT', 'SHOP', 'PICK', 7, 'P_ROW', 1, 5, 0, 'IN', null, 'PL/SQL RECORD', 0, 'SHOP', 'ROW_REC'),"
                    + "('SCOTT', 'SHOP', 'PICK', 7, 'ID', 1, 6, 1, 'IN', 'NUMBER', 'NUMBER', 22, null, null),"
                    + "('SCOTT', 'SHOP', 'PICK', 7, 'NAME', 2, 7, 1, 'IN', 'VARCHAR2', 'VARCHAR2', 20, null, null)");
            // ONE returns a single ROW_REC record
            st.execute(a + "('SCOTT', 'SHOP', 'ONE', 3, null, 0, 1, 0, 'OUT', null, 'PL/SQL RECORD', 0, 'SHOP', 'ROW_REC'),"
                    + "('SCOTT', 'SHOP', 'ONE', 3, 'ID', 1, 2, 1, 'OUT', 'NUMBER', 'NUMBER', 22, null, null),"
                    + "('SCOTT', 'SHOP', 'ONE', 3, 'NAME', 2, 3, 1, 'OUT', 'VARCHAR2', 'VARCHAR2', 20, null, null)");
            // TOTALS(P_WHERE IN ADDRESS_T, P_SUM OUT NUMBER, P_LIST OUT table of ROW_REC)
            st.execute(a + "('SCOTT', 'SHOP', 'TOTALS', 4, 'P_WHERE', 1, 1, 0, 'IN', null, 'OBJECT', 0, 'ADDRESS_T', null),"
                    + "('SCOTT', 'SHOP', 'TOTALS', 4, 'P_SUM', 2, 2, 0, 'OUT', 'NUMBER', 'NUMBER', 22, null, null),"
                    + "('SCOTT', 'SHOP', 'TOTALS', 4, 'P_LIST', 3, 3, 0, 'OUT', null, 'TABLE', 0, 'SHOP', 'ROW_TAB'),"
                    + "('SCOTT', 'SHOP', 'TOTALS', 4, null, 1, 4, 1, 'OUT', null, 'PL/SQL RECORD', 0, 'SHOP', 'ROW_REC'),"
                    + "('SCOTT', 'SHOP', 'TOTALS', 4, 'ID', 1, 5, 2, 'OUT', 'NUMBER', 'NUMBER', 22, null, null),"
                    + "('SCOTT', 'SHOP', 'TOTALS', 4, 'NAME', 2, 6, 2, 'OUT', 'VARCHAR2', 'VARCHAR2', 20, null, null)");
            // LISTS holds one function, whose IN argument is a NAMES_T table, the VARCHAR2
            // collection declared above.
            st.execute(a + "('SCOTT', 'LISTS', 'COUNT_NAMES', 1, null, 0, 1, 0, 'OUT', 'NUMBER', 'NUMBER', 22, null, null),"
                    + "('SCOTT', 'LISTS', 'COUNT_NAMES', 1, 'P_NAMES', 1, 2, 0, 'IN', null, 'TABLE', 0, 'NAMES_T', null)");
        }
    }
}
