/*
 * Names the table that one export pass writes to its own CSV file.
 */
package com.altevel.sql.export;

public class ExportRule {
    private final String table;

    public ExportRule(String table) {
        this.table = table;
    }

    public String getTable() {
        return table;
    }
}
