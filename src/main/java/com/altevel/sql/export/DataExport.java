/*
 * Writes each table to its own CSV file, named after the table, in windows-1251. The first line
 * lists every column as name:type, where type is its java.sql.Types code, joined with ';'. Each
 * later line holds one row in the same column order. Text is quoted with inner quotes doubled,
 * numbers are printed as they are, dates use dd.MM.yyyy HH:mm:ss, and byte arrays are Base64, the
 * forms DataImport parses back. For example, columns ID INTEGER and NAME VARCHAR with the row 7,
 * He said "hi" give ID:4;NAME:12 and 7;"He said ""hi""".
 */
package com.altevel.sql.export;

import com.altevel.utils.DateString;
import com.altevel.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import oracle.jdbc.OracleDriver;

import org.postgresql.Driver;

public class DataExport extends Data {
    public static void export(Connection con, File dir) throws Exception {
        export(con, dir, getTables(con));
    }

    /**
     * Wraps each table name in an ExportRule; passing no names writes no files.
     */
    public static void export(Connection con, File dir, String... tables) throws Exception {
        ExportRule[] rules = new ExportRule[tables.length];
        for (int i=0;i<rules.length;i++) {
            rules[i] = new ExportRule(tables[i]);
        }
        export(con, dir, rules);
    }

    public static void export(Connection con, File dir, ExportRule... rules) throws Exception {
        dir.mkdirs();
        for (ExportRule rule : rules) {
            File file = new File(dir, rule.getTable()+".csv");
            // Each rule's file is closed in the finally block, even when an unsupported column
            // type aborts the export with only part of the header written.
            PrintStream out = new PrintStream(new FileOutputStream(file), true, "windows-1251");
            try {
                ResultSet rs;
                // Columns are looked up in the same schema that Data.getTables uses for this
                // product.
                if (con.getMetaData().getDatabaseProductName().toLowerCase().startsWith("postgre")) {
                    rs = con.getMetaData().getColumns(null, "public", rule.getTable(), null);
                } else if (con.getMetaData().getDatabaseProductName().toLowerCase().startsWith("oracle")) {
                    rs = con.getMetaData().getColumns(null, con.getMetaData().getUserName(), rule.getTable(), null);
                } else {
                    throw new Exception("Unknown database "+con.getMetaData().getDatabaseProductName());
                }
                List<String> columns;
                try {
                    columns = new ArrayList<String>();
                    while (rs.next()) {
                        if (columns.size()>0) {
                            out.print(";");
                        }
                        columns.add(rs.getString("column_name"));
                        out.print(rs.getString("column_name")+":"+rs.getInt("data_type"));

                        // Only these java.sql.Types codes can be exported
                        switch (rs.getInt("data_type")) {
                            case Types.BIGINT:
                            case Types.BINARY:
                            case Types.CHAR:
                            case Types.NCHAR:
                            case Types.NUMERIC:
                            case Types.VARCHAR:
                            case Types.DATE:
                            case Types.TIME:
                            case Types.TIMESTAMP:
                            case Types.DECIMAL:
                            case Types.INTEGER:
                            case Types.SMALLINT:
                            case Types.FLOAT:
                            case Types.DOUBLE:
                                break;
                            default:
                                // Throwing here on one column stops the whole export, including
                                // the rules after it.
                                throw new RuntimeException("Unknown data_type: "+ rs.getInt("data_type")+" / "+
                                rs.getString("type_name")+" : "+ rule.getTable() +"."+rs.getString("column_name"));
                        }
                    }
                    out.println();
                } finally {
                    rs.close();
                }
                Statement st = con.createStatement();
                try {
                    // Values are read by the column names gathered from metadata, so the header
                    // and every row share one order, whatever order select * returns.
                    rs = st.executeQuery("select * from "+ rule.getTable());
                    try {
                        while (rs.next()) {
                            for (int i=0;i<columns.size();i++) {
                                if (i>0) {
                                    out.print(";");
                                }
                                String column = columns.get(i);
                                Object value = rs.getObject(column);
                                // A NULL writes an empty field, while an empty string writes a
                                // pair of quotes, so the file keeps the two apart.
                                if (value!=null) {
                                    if (value instanceof String) {
                                        out.print("\""+((String) value).replace("\"", "\"\"")+"\"");
                                    } else if (value instanceof Number) {
                                        out.print(value);
                                    } else if (value instanceof Date) {
                                        out.print(DateString.convert((Date) value, "dd.MM.yyyy HH:mm:ss"));
                                    } else if (value instanceof byte[]) {
                                        out.print(Utils.base64((byte[]) value));
                                    }
                                }
                            }
                            out.println();
                        }
                    } finally {
                        rs.close();
                    }
                } finally {
                    st.close();
                }
            } finally {
                out.close();
            }
        }
    }

    /**
     * Runs two exports: every table of a local PostgreSQL database, then two named Oracle tables,
     * each into its own directory; each connection is closed even if its export fails.
     */
    public static void main(String[] args) throws Exception {
        DriverManager.registerDriver(new Driver());
        Connection con = DriverManager.getConnection("jdbc:postgresql://localhost/office", "postgres", "<password>");
        try {
            export(con, new File("D:\\Temp\\5"));
        } finally {
            con.close();
        }

        System.out.println("----------ORACLE-----------");
        DriverManager.registerDriver(new OracleDriver());
        // The system property oracle.url names another Oracle database.
        con = DriverManager.getConnection(System.getProperty("oracle.url", "jdbc:oracle:thin:@10.200.7.244:1521:ascue"), "ascip", "<password>");
        try {
            export(con, new File("D:\\Temp\\6"), "ADMS_EMAIL", "ADMS_LICENCE_ROLE");
        } finally {
            con.close();
        }

    }
}
