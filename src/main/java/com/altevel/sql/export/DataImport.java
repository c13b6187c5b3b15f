/*
 * Loads CSV files written by DataExport back into the tables of the connection's own schema. For
 * each table that Data.getTables lists, a file named after it is read if present. Its header line
 * gives column names and java.sql.Types codes, from which one insert statement with a placeholder
 * per column is built. Each later record is split into fields, each field is converted by its
 * column's type code, and the record is inserted with its own prepared statement from SQL.prepare.
 */
package com.altevel.sql.export;

import com.altevel.sql.SQL;
import com.altevel.sql.SQLStatement;
import com.altevel.utils.DateString;
import com.altevel.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Timestamp;
import java.sql.Types;

import org.postgresql.Driver;

public class DataImport {
    /**
     * One header entry; ID:4 gives the name ID and the type 4.
     */
    private static class Col {
        private String name;
        private int type;
    }

    public static void imports(Connection con, File dir) throws Exception {
        for (String table : Data.getTables(con)) {
            File file = new File(dir, table+".csv");
            // Tables without a file are skipped, and files for tables the schema does not list are
            // never read.
            if (!file.exists()) {
                continue;
            }
            FileInputStream input = new FileInputStream(file);
            try {
                String string = read(input);
                StringBuilder query = new StringBuilder();
                query.append("insert into ").append(table).append(" (");
                String[] s = string.split(";");
                Col[] columns = new Col[s.length];
                for (int i=0;i<columns.length;i++) {
                    columns[i] = new Col();
                    columns[i].name = s[i].split(":")[0];
                    columns[i].type = Integer.parseInt(s[i].split(":")[1]);
                    if (i>0) {
                        query.append(", ");
                    }
                    query.append(columns[i].name);
                }
                // For the header ID:4;NAME:12 and table T the statement becomes insert into T (ID,
                // NAME)values(?, ?).
                query.append(")values(");
                for (int i=0;i<columns.length;i++) {
                    if (i>0) {
                        query.append(", ");
                    }
                    query.append("?");
                }
                query.append(")");
                while ((string = read(input))!=null){
                    // A quoted value may hold line breaks: the record goes on until its quotes close.
                    for (String next; (string.length()-string.replace("\"", "").length())%2!=0 && (next = read(input))!=null; ) {
                        string += "\n"+next;
                    }
                    // A record with more fields than header columns throws
                    // ArrayIndexOutOfBoundsException; one with fewer leaves the last entries null.
                    String[] values = new String[columns.length];
                    int index = 0;
                    StringBuilder str = new StringBuilder();
                    boolean inString = false;
                    // Split the line on ';' outside quotes, "" inside quotes is an escaped quote
                    for (int i=0;i<string.length();) {
                        char c = string.charAt(i);
                        if (c==';') {
                            if (inString) {
                                str.append(c);
                                i++;
                            } else {
                                values[index++] = str.toString();
                                str = new StringBuilder();
                                i++;
                            }
                        } else if (c=='"') {
                            if (!inString) {
                                inString = true;
                                i++;
                            } else {
                                if (i+1<string.length() && string.charAt(i+1)=='"') {
                                    str.append(c);
                                    i+=2;
                                } else {
                                    inString = false;
                                    i++;
                                }
                            }
                        } else {
                            str.append(c);
                            i++;
                        }
                    }
                    // The last field has no ';' after it, so it is stored once the loop ends.
                    values[index] = str.toString();

                    // Each record is prepared, executed and closed on its own; position i+1 binds
                    // column i.
                    SQLStatement sql = SQL.prepare(con, query.toString());
                    try {
                        for (int i=0;i<columns.length;i++) {
                            // A type code outside these cases leaves its parameter unbound.
                            switch (columns[i].type) {
                                case Types.BIGINT:
                                case Types.INTEGER:
                                case Types.SMALLINT:
                                    // Values that Utils.empty accepts become SQL NULL with the
                                    // column's type code; the rest bind through the Number
                                    // overload.
                                    if (Utils.empty(values[i])) {
                                        sql.setNull(i+1, columns[i].type);
                                    } else {
                                        sql.set(i+1, new BigInteger(values[i]));
                                    }
                                    break;
                                case Types.NUMERIC:
                                case Types.DECIMAL:
                                case Types.FLOAT:
                                case Types.DOUBLE:
                                    if (Utils.empty(values[i])) {
                                        sql.setNull(i+1, columns[i].type);
                                    } else {
                                        sql.set(i+1, new BigDecimal(values[i]));
                                    }
                                    break;
                                case Types.BINARY:
                                    if (Utils.empty(values[i])) {
                                        sql.setNull(i+1, columns[i].type);
                                    } else {
                                        sql.set(i+1, Utils.base64(values[i]));
                                    }
                                    break;
                                case Types.NCHAR:
                                case Types.CHAR:
                                case Types.VARCHAR:
                                    // Text is bound with no NULL check, so a NULL that the export
                                    // wrote as an empty field comes back as an empty string.
                                    sql.set(i+1, values[i]);
                                    break;
                                case Types.DATE:
                                case Types.TIME:
                                case Types.TIMESTAMP:
                                    if (Utils.empty(values[i])) {
                                        // The cast selects the Timestamp overload; a bare null
                                        // would be ambiguous among the set(int, ...) overloads.
                                        sql.set(i+1, (Timestamp) null);
                                    } else {
                                        sql.set(i+1, new Timestamp(DateString.convert(values[i], "dd.MM.yyyy HH:mm:ss").getTime()));
                                    }
                                    break;
                            }
                        }
                        sql.execute();
                    } finally {
                        sql.close();
                    }
                }
            } finally {
                input.close();
            }
        }
    }

    /**
     * Returns one line without its \n or any \r, and returns null only at end of input before any
     * byte is read; an empty line gives an empty string. Decoding line by line works because
     * windows-1251 uses one byte per character.
     */
    private static String read(InputStream input) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int c = input.read();
        if (c==-1) return null;
        while (c!=-1 && c!='\n') {
            if (c!='\r') out.write(c);
            c = input.read();
        }
        return new String(out.toByteArray(), "windows-1251");
    }

    /**
     * Imports from the directory that DataExport's main fills from the same PostgreSQL database.
     */
    public static void main(String[] args) throws Exception {
        DriverManager.registerDriver(new Driver());
        Connection con = DriverManager.getConnection("jdbc:postgresql://localhost/office", "postgres", "<password>");
        try {
            imports(con, new File("D:\\Temp\\5"));
        } finally {
            con.close();
        }
    }
}
