/*
 * Lists the base tables of the connection's own schema for the CSV export and import.
 */
package com.altevel.sql.export;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;

abstract class Data {
    /**
     * The schema is public on PostgreSQL and the connected user's name on Oracle; any other
     * product throws. Rows whose table_type is not TABLE, such as views, are skipped.
     */
    protected static String[] getTables(Connection con) throws Exception {
        ResultSet rs;
        if (con.getMetaData().getDatabaseProductName().toLowerCase().startsWith("postgre")) {
            rs = con.getMetaData().getTables(null, "public", null, null);
        } else if (con.getMetaData().getDatabaseProductName().toLowerCase().startsWith("oracle")) {
            rs = con.getMetaData().getTables(null, con.getMetaData().getUserName(), null, null);
        } else {
            throw new Exception("Unknown database "+con.getMetaData().getDatabaseProductName());
        }
        try {
            ArrayList<String> list = new ArrayList<String>();
            while (rs.next()) {
                String type = rs.getString("table_type");
                if (type.equalsIgnoreCase("TABLE")) list.add(rs.getString("table_name"));
            }

            return list.toArray(new String[list.size()]);
        } finally {
            if (rs!=null) rs.close();
        }

    }
}
