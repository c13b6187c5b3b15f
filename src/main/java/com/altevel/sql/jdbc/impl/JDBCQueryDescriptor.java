/*
 * Parses named-parameter SQL into JDBC form once per normalized query text and caches the result.
 * Each :name, optionally typed as :name[type], becomes ?, and its parameter records the 1-based
 * placeholder positions. A '?' in the input is rejected because it would collide with these
 * placeholders.
 */
package com.altevel.sql.jdbc.impl;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class JDBCQueryDescriptor {

    private final String sql;
    private final String source;
    private final Map<String, JDBCQueryParameter> parameters;

    /**
     * Scans for ':'. A ':' followed by ':' or a space is kept as a literal, so a::b becomes a:b.
     * Anything else starts a name ending at the first ',', space or ')', or at the end of the
     * text. Example: where a = :id[n] or b = :id gives where a = ? or b = ?, with id typed Number
     * at indexes 1 and 2. The type comes from the first occurrence only.
     */
    private JDBCQueryDescriptor(String source, String query) {
        StringBuilder sql = new StringBuilder();
        this.source = source;
        parameters = new HashMap();
        int index;
        int parIndex = 1;
        while ((index = query.indexOf(':')) > -1) {
            sql.append(query.substring(0, index));
            query = query.substring(index + 1);
            switch (query.charAt(0)) {
                case ':':
                case ' ':
                    sql.append(query.charAt(0));
                    query = query.substring(1);
                    break;
                default:
                    int keyEnd = query.indexOf(',');
                    if (keyEnd == -1) {
                        keyEnd = query.length();
                    }
                    int spaceIndex = query.indexOf(' ');
                    if (spaceIndex == -1) {
                        spaceIndex = query.length();
                    }
                    int parenIndex = query.indexOf(')');
                    if (parenIndex == -1) {
                        parenIndex = query.length();
                    }
                    keyEnd = Math.min(Math.min(keyEnd, spaceIndex), parenIndex);
                    String key = query.substring(0, keyEnd);
                    query = query.substring(keyEnd);
                    sql.append('?');
                    JDBCQueryParameter parameter = parameters.get(JDBCQueryParameter.getParameterName(key));
                    if (parameter == null) {
                        parameter = new JDBCQueryParameter(key);
                        parameters.put(JDBCQueryParameter.getParameterName(key), parameter);
                    }
                    parameter.addIndex(parIndex++);
            }
        }
        sql.append(query);
        this.sql = sql.toString().trim();
    }

    public String getSql() {
        return sql;
    }

    public String getSource() {
        return source;
    }

    public Map<String, JDBCQueryParameter> getParameters() {
        return parameters;
    }
    /**
     * Shared across threads; two threads may both miss and build a descriptor for the same text,
     * and the later put replaces the earlier one with an identical parse.
     */
    private static Map<String, JDBCQueryDescriptor> descriptors = new ConcurrentHashMap<String, JDBCQueryDescriptor>();

    public static JDBCQueryDescriptor getQueryDescriptor(String query) {
        if (query.indexOf('?') > -1) {
            throw new RuntimeException("Symbol ? not supported in sql query");
        }
        String normalize = normalize(query);
        JDBCQueryDescriptor desc = descriptors.get(normalize);
        if (desc == null) {
            // Parsing uses the normalized text, while source keeps the caller's text for logging;
            // a cached descriptor keeps the source of the call that created it.
            desc = new JDBCQueryDescriptor(query, normalize);
            descriptors.put(normalize, desc);
        }
        return desc;
    }

    /**
     * Drops carriage returns, turns tabs and newlines into spaces, and collapses runs of spaces.
     * Queries that differ only in layout therefore share one cache entry, and a parameter name
     * ends at the space that replaced a line break.
     */
    private static String normalize(String query) {
        query = query.replaceAll("\r", "");
        query = query.replaceAll("\t", " ");
        query = query.replaceAll("\n", " ");
        while (query.indexOf("  ") > -1) {
            query = query.replaceAll("  ", " ");
        }
        return query;
    }
}
