/*
 * Wraps an org.json array so Java values can be appended in converted form and read back by index
 * as typed values, nested wrappers or Gson-mapped objects. Appends go through the inherited
 * toJSON, so collections, maps and dates are stored as JArray, JRecord or formatted text. Each
 * read checks the upper bound, then asks the org.json array and turns a library failure into null.
 * castTo and get(index, class) build on those getters.
 */
package com.altevel.utils.web.json.impl;

import com.altevel.utils.web.json.JSONArray;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public final class JArray extends JObject implements JSONArray {
    private final org.json.JSONArray array;

    public JArray() {
        this(new org.json.JSONArray());
    }

    protected JArray(org.json.JSONArray array) {
        this.array = array;
    }

    @Override
    public void add(Object object) {
        if (object == null) {
            try {
                // A null element is stored as the org.json NULL sentinel in the last slot, so size
                // still grows by one.
                this.array.put(this.array.length(), JSONObject.NULL);
            }
            catch (Exception ignore) {}
        } else {
            Object json = toJSON(object);
            try {
                // Putting at index length() appends. A value the library rejects, such as a
                // non-finite Double, leaves the array unchanged and raises no error.
                this.array.put(this.array.length(), json);
            }
            catch (Exception ignore) {}
        }
    }

    @Override
    public int size() {
        return array.length();
    }

    @Override
    public JRecord getRecord(int index) {
        return (JRecord)getObject(index);
    }

    @Override
    public JArray getArray(int index) {
        return (JArray)getObject(index);
    }

    @Override
    public JObject getObject(int index) {
        // Only the upper bound is checked here. A negative index passes on to org.json, whose get
        // throws, so the catch below returns null.
        if (index >= size()) throw new IndexOutOfBoundsException("Index "+index+" with size "+size());

        Object object;
        try {
            object = array.get(index);
        }
        catch (Exception ignore) {return null;}

        if (object == null) return null;

        // Parsed nested values are wrapped anew on each call but share the same org.json instance.
        // A JObject stored by add is returned as that same object, so changes made through either
        // reach this array.
        if (object instanceof org.json.JSONArray) {
            return new JArray((org.json.JSONArray)object);
        }
        else if (object instanceof org.json.JSONObject) {
            return new JRecord((org.json.JSONObject)object);
        }
        else if (object instanceof JObject) { // built in memory and set, not parsed
            return (JObject)object;
        }
        // Scalar elements, such as numbers, strings or the NULL sentinel, reach this throw, so
        // getObject works only for nested arrays and objects.
        throw new RuntimeException("Can't convert "+object.getClass().getName()+" to JObject");
    }

    @Override
    public <X> X get(int index, Class<X> toClass) {
        if (toClass == String.class) return (X)getString(index);
        if (toClass == Double.class) return (X)getDouble(index);
        if (toClass == Integer.class) return (X)getInteger(index);
        if (toClass == Long.class) return (X)getLong(index);
        if (toClass == Boolean.class) return (X)getBoolean(index);
        if (toClass == Date.class) return (X)getDate(index);

        // Any other class is read as a record and mapped by Gson. An element that is itself an
        // array fails the cast in getRecord.
        return getRecord(index).castTo(toClass);
    }

    @Override
    public String getString(int index) {
        if (index >= size()) throw new IndexOutOfBoundsException("Index "+index+" with size "+size());

        // When org.json cannot read the element as the asked type it throws, and this getter, like
        // the other typed getters, returns null instead.
        try {
            return array.getString(index);
        }
        catch (Exception ignore) {}

        return null;
    }

    @Override
    public Double getDouble(int index) {
        if (index >= size()) throw new IndexOutOfBoundsException("Index "+index+" with size "+size());

        try {
            return array.getDouble(index);
        }
        catch (Exception e) {}

        return null;
    }

    @Override
    public Integer getInteger(int index) {
        if (index >= size()) throw new IndexOutOfBoundsException("Index "+index+" with size "+size());

        try {
            return array.getInt(index);
        }
        catch (Exception e) {}

        return null;
    }

    @Override
    public Long getLong(int index) {
        if (index >= size()) throw new IndexOutOfBoundsException("Index "+index+" with size "+size());

        try {
            return array.getLong(index);
        }
        catch (Exception e) {}

        return null;
    }

    @Override
    public Boolean getBoolean(int index) {
        if (index >= size()) throw new IndexOutOfBoundsException("Index "+index+" with size "+size());

        try {
            return array.getBoolean(index);
        }
        catch (Exception e) {}

        return null;
    }

    @Override
    public Date getDate(int index) {
        if (index >= size()) throw new IndexOutOfBoundsException("Index "+index+" with size "+size());

        try {
            String string = array.getString(index);
            // Dates are stored as text, so the string is read and handed to toDate. Text in
            // neither known pattern gives null.
            return toDate(string);
        }
        catch (Exception e) {}

        return null;
    }

    @Override
    public <X> List<X> castTo(Class<X> toClass) {
        List<X> array = new ArrayList<>();
        // Example: [1,2] cast to Integer gives a new list [1, 2]. An element that cannot be read
        // as the class becomes a null entry.
        for (int i=0; i<size(); i++) array.add(get(i, toClass));
        return array;
    }

    @Override
    public String toJSONString() {
        return array.toString();
    }
}
