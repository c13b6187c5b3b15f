/*
 * Filters a list in place with predicates that read a named property of each element through
 * ReflectAPI. An element stays only if every FilterItem accepts it. string builds a
 * case-insensitive substring match and object an equality match, and either accepts everything
 * when its value counts as empty.
 */
package com.altevel.utils;

import java.util.List;

public class Filter {
    /**
     * Default empty marker for object(): its equals returns false for every argument, itself
     * included.
     */
    private static final Object EMPTY = new Object() {
        @Override
        public boolean equals(Object obj) {
            return false;
        }
    };

    public static interface FilterItem {
        public boolean applied(Object obj);
    }

    /**
     * Items are checked in order and checking stops at the first rejection. The index advances
     * only when an element is kept, because remove shifts the next element into place. With no
     * items every element stays.
     */
    public static <T> void filter(List<T> list, FilterItem... filter) {
        int i = 0;
        while (i < list.size()) {
            Object obj = list.get(i);
            boolean apply = true;
            for(FilterItem item : filter) {
                apply = item.applied(obj);
                if(!apply) break;
            }
            if(apply) i++;
            else list.remove(i);
        }
    }
    public static FilterItem string(String field, String value) {
        return new StringFilter(field, value);
    }
    public static FilterItem object(String field, Object value) {
        return object(field, value, EMPTY);
    }
    public static FilterItem object(String field, Object value, Object empty) {
        return new ObjectFilter(field, value, empty);
    }

    private static class StringFilter implements FilterItem {
        private final String field;
        private final String value;
        public StringFilter(String field, String value) {
            this.field = field;
            // A blank value disables the filter; otherwise it is upper-cased once so matching
            // ignores case.
            this.value = Utils.empty(value) ? null : value.toUpperCase();
        }
        public boolean applied(Object obj) {
            try {
                if(this.value == null) return true;
                // A null property value throws on toString; that or any reflection error is
                // caught, so the element is rejected.
                String value = ReflectAPI.getMultyFieldValue(obj, field).toString().toUpperCase();
                return value.indexOf(this.value) > -1;
            } catch(Exception e) { }
            return false;
        }
    }
    private static class ObjectFilter implements FilterItem {
        private final String field;
        private final Object value;
        private final Object empty;

        public ObjectFilter(String field, Object value, Object empty) {
            this.field = field;
            this.value = value;
            this.empty = empty;
        }
        public boolean applied(Object obj) {
            try {
                // A value equal to the empty marker turns the filter off; otherwise the property
                // must equal value per Utils.equals, and any failure rejects the element.
                if(Utils.equals(this.value, empty)) return true;
                Object value = ReflectAPI.getMultyFieldValue(obj, field);
                return Utils.equals(value, this.value);
            } catch(Exception e) { }
            return false;
        }
    }
}
