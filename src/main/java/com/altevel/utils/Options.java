/*
 * Wraps a Properties table of string options with typed getters, prefix-based sub-views, and
 * loading from and saving to files. Each Options owns its own table: constructors copy the source
 * entries rather than share them, and getOptions builds a new table holding the entries under a
 * dotted prefix with that prefix removed. addOptions merges another Options in, optionally under a
 * prefix, which is the reverse of getOptions.
 */
package com.altevel.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

/**
 * Строка настроечных параметров
 */

public class Options implements Serializable {

    private final Properties properties;

    public Options() {
        this(new Properties());
    }

    public Options(Options options) {
        this(options.properties);
    }

    public Options(Options options, String key) {
        this(options.properties, key);
    }

    public Options(Properties properties) {
        // Properties.clone copies the table, so later puts and removals on either side do not
        // reach the other.
        this.properties = (Properties) properties.clone();
    }

    public Options(Properties properties, String key) {
        // A missing trailing dot is added, so "db" and "db." both select "db.url" as "url" while
        // "dbx.url" is left out; an empty key throws StringIndexOutOfBoundsException.
        if (key.charAt(key.length() - 1) != '.') key += '.';
        this.properties = new Properties();
        // propertyNames also lists the keys of the source's defaults table.
        Enumeration<String> en = (Enumeration<String>) properties.propertyNames();
        while (en.hasMoreElements()) {
            String k = en.nextElement();
            if (k.indexOf(key) == 0) this.properties.setProperty(k.substring(key.length()), properties.getProperty(k));
        }
    }

    public Properties getProperties() {
        // Returns the live table, so changes made through it show in this Options.
        return properties;
    }

    /**
     * Установить опцию
     *
     * @param key   ключ
     * @param value значение
     */
    public void setOption(String key, String value) {
        properties.setProperty(key, value);
    }

    public void setOption(String key, Object value) {
        setOption(key, value == null ? null : value.toString());
    }

    public String[] getOptionArray(String key, String splitter) {
        String value = getOption(key);
        if (value == null) return new String[0];
        Set<String> set = new HashSet<String>();
        // splitter is a regular expression; pieces are trimmed, empty ones dropped and duplicates
        // merged, and the HashSet keeps no order, so "b, a,,b" split on "," gives a and b in
        // either order.
        for (String s : value.split(splitter)) {
            s = s.trim();
            if (s.length() > 0) set.add(s);
        }
        return set.toArray(new String[set.size()]);
    }

    public Class getClass(String key) throws Exception {
        String value = getOption(key);
        if (value == null) throw new Exception("Option \"" + key + "\" not found");
        // The context loader comes first, so classes from the jars that Main puts in its own
        // loader can be found; the class's own loader is the fallback when none is set.
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) loader = getClass().getClassLoader();
        return loader.loadClass(value);
    }

    /**
     * Получить значение опции
     *
     * @param key ключ
     * @return значение
     */
    public String getOption(String key) {
        return getOption(key, null);
    }

    /**
     * Получить значение опции
     *
     * @param key      ключ
     * @param defaults значение по умолчанию
     * @return значение
     */
    public String getOption(String key, String defaults) {
        return properties.getProperty(key, defaults);
    }

    public Options getOptions(String key) {
        return new Options(properties, key);
    }

    public void addOptions(Options options) {
        for (String key : options.keySet()) setOption(key, options.getOption(key));
    }

    public void addOptions(String key, Options options) {
        // Keys are joined with a dot, so addOptions("db", o) with o holding url stores db.url,
        // which getOptions("db") reads back as url.
        for (String k : options.keySet()) setOption(key + '.' + k, options.getOption(k));
    }

    public Boolean getBoolean(String key) {
        String value = getOption(key);
        // Missing or empty values give null; only "true" or "yes", in any letter case, give true,
        // and any other text gives false.
        if (Utils.empty(value)) return null;
        else return "true".equalsIgnoreCase(value) || "yes".equalsIgnoreCase(value);
    }

    public Double getDouble(String key) {
        String value = getOption(key);
        if (Utils.empty(value)) return null;
        else return Decimal.getDoubleValue(value.trim());
    }

    public Long getLong(String key) {
        String value = getOption(key);
        // Text that is not a whole number throws NumberFormatException; the defaults of longValue
        // and intValue apply only to missing or empty values.
        if (Utils.empty(value)) return null;
        else return new Long(value.trim());
    }

    public Integer getInteger(String key) {
        String value = getOption(key);
        if (Utils.empty(value)) return null;
        else return new Integer(value.trim());
    }

    public int intValue(String key) {
        return intValue(key, 0);
    }

    public int intValue(String key, int defaults) {
        Integer v = getInteger(key);
        return v == null ? defaults : v;
    }

    public long longValue(String key) {
        return longValue(key, 0L);
    }

    public long longValue(String key, long defaults) {
        Long v = getLong(key);
        return v == null ? defaults : v;
    }

    public double doubleValue(String key) {
        return doubleValue(key, 0d);
    }

    public double doubleValue(String key, double defaults) {
        Double v = getDouble(key);
        return v == null ? defaults : v;
    }

    public boolean booleanValue(String key) {
        return booleanValue(key, false);
    }

    public boolean booleanValue(String key, boolean defaults) {
        Boolean v = getBoolean(key);
        return v == null ? defaults : v;
    }

    public Set<String> keySet() {
        Set<String> set = new HashSet<String>();
        Enumeration<String> en = (Enumeration<String>) properties.propertyNames();
        while (en.hasMoreElements()) set.add(en.nextElement());
        return set;
    }

    public void setTo(Object obj) {
        // Each field with an option of the same name gets a value built by the String constructor
        // of its type, with primitives first mapped through ReflectAPI.getPrimitiveSuperClass; if
        // the type has no such constructor or rejects the value, the field is left unchanged.
        for (ClassField field : ReflectAPI.getClassFields(obj.getClass())) {
            String value = getOption(field.getName());
            if (value == null) continue;
            Class clazz = field.getType();
            if (clazz.isPrimitive()) clazz = ReflectAPI.getPrimitiveSuperClass(clazz);
            try {
                field.setValue(obj, clazz.getConstructor(String.class).newInstance(value));
            } catch (Exception e) {
            }
        }
    }

    public void clear() {
        properties.clear();
    }

    public void save(OutputStream out) throws IOException {
        properties.store(out, "");
    }

    public void save(File file) throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        try {
            save(out);
        } finally {
            out.close();
        }
    }

    public void load(InputStream in) throws IOException {
        // Loaded entries are added to the current ones and replace equal keys; nothing is cleared
        // first.
        properties.load(in);
    }

    public void load(File file) throws IOException {
        // The explicit check reports the absolute path before FileInputStream is opened.
        if (!file.exists()) throw new IOException("File not found: " + file.getAbsolutePath());
        FileInputStream in = new FileInputStream(file);
        try {
            load(in);
        } finally {
            in.close();
        }
    }
}
