/*
 * Serializable sort request pairing a column name with a direction, with value equality and a
 * static helper that joins several requests into comma-separated order-by text.
 */
package com.altevel.data;

import java.io.Serializable;

/**
 * Класс для определения сортировки в запросах reqest/response
 */
public final class SortInfo implements Serializable {

    public static Dir ASC = Dir.ASC;
    public static Dir DESC = Dir.DESC;

    private String column;
    private Dir dir;

    public SortInfo() {
    }

    public SortInfo(String column) {
        this(column, ASC);
    }

    public SortInfo(String column, Dir dir) {
        this.column = column;
        this.dir = dir;
    }

    public String getColumn() {
        return column;
    }

    public SortInfo setColumn(String column) {
        this.column = column;
        return this;
    }

    public Dir getDir() {
        return dir;
    }

    public SortInfo setDir(Dir dir) {
        this.dir = dir;
        return this;
    }

    @Override
    public int hashCode() {
        // Only the column is hashed, which agrees with equals because equal objects have equal
        // columns; requests that differ only in direction share a hash.
        return column == null ? 0 : column.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SortInfo sortInfo = (SortInfo) o;

        if (column != null ? !column.equals(sortInfo.column) : sortInfo.column != null) return false;
        if (dir != sortInfo.dir) return false;

        return true;
    }

    @Override
    public String toString() {
        return "Order{" + column + ", " + dir + "}";
    }

    /**
     * Direction values; getOrderBy writes DESC as "desc" and anything else, null included, as
     * "asc".
     */
    public static enum Dir implements Serializable {ASC, DESC}

    private static boolean empty(String s) {
        return s == null || s.trim().length() == 0;
    }

    /**
     * Null entries and blank columns are skipped, and a comma goes only between written entries.
     * Example: (name, DESC), null, (id) gives "name desc, id asc". The result is null when no
     * arguments are given or none yields text.
     */
    public static String getOrderBy(SortInfo... sorts) {
        if (sorts.length == 0) return null;
        final StringBuilder str = new StringBuilder();
        for (SortInfo sort : sorts) {
            if (sort == null || empty(sort.getColumn())) continue;
            if (str.length() > 0) str.append(", ");
            str.append(sort.getColumn()).append(" ").append(sort.getDir() == DESC ? "desc" : "asc");
        }
        final String s = str.toString();
        return empty(s) ? null : s;
    }
}
