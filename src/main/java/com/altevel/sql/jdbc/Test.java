/*
 * Runs three manual checks against an Oracle database through the factory's default manager. The
 * first is a plain query with a String-typed parameter, the second is the same query paged from
 * offset 1 with limit 5, and the third is a call that returns the database date as an out
 * parameter. Rows are printed as they are read, and the connection is closed at the end.
 */
package com.altevel.sql.jdbc;

import com.altevel.data.DataMap;
import com.altevel.sql.ResultReader;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import oracle.jdbc.OracleDriver;

public class Test {

    public static void main(String[] args) throws Exception {
        DriverManager.registerDriver(new OracleDriver());
        // Opens a plain JDBC connection; the manager below wraps it with the factory's default
        // Oracle dialect. The system property oracle.url names another database.
        final Connection con = DriverManager.getConnection(System.getProperty("oracle.url", "jdbc:oracle:thin:@10.200.7.244:1521:ascue"), "username",
                "password");
        try {
            JDBCManager manager = new JDBCManagerFactory().getManager(con);
            // :code[s] becomes ? with declared type String, so set("code", ...) must receive a
            // String.
            Query query = manager.getQuery("select * from service where service_code like :code[s] order by service_name");
            query.set("code", "%e%");
            query.execute(new ResultReader<Object>() {
                public List<Object> read(ResultSet rs) throws SQLException {
                    while (rs.next()) {
                        System.out.println(">" + rs.getString("service_name"));
                    }
                    return new ArrayList<Object>();
                }
            });
            Thread.sleep(1000);
            query = manager.getQuery("select * from service where service_code like :code[s] order by service_name");
            query.set("code", "%e%");
            query.execute(new ResultReader<Object>() {
                public List<Object> read(ResultSet rs) throws SQLException {
                    while (rs.next()) {
                        System.out.println(">" + rs.getString("service_name"));
                    }
                    return new ArrayList<Object>();
                }
            }, 1, 5);
            Thread.sleep(1000);
            query = manager.getQuery("{:date = call sysdate}");
            // reg marks the value OUT, so execute() prepares a call and DefaultDataReader converts
            // the returned object to Date.
            query.reg("date", Date.class);
            DataMap map = query.execute();
            System.out.println(">" + map.get("date"));

        } finally {
            con.close();
        }
    }

}
