/*
 * Serializable pair of an enum column and a sort direction, with helpers that build lists of them,
 * including from signed strings.
 */
package com.altevel.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Класс для определения сортировки в запросах reqest/response
 */
public final class Order<C extends Enum<C>> implements Serializable {

    public static enum Type {ASC, DESC}

    public static final Type ASC = Type.ASC;
    public static final Type DESC = Type.DESC;

    private C column;
    private Type type;

    public Order() {
    }

    public Order(C column) {
        // The direction defaults to ASC when only a column is given.
        this(column, Type.ASC);
    }

    public Order(C column, Type type) {
        this.column = column;
        this.type = type;
    }

    public C getColumn() {
        return column;
    }

    public void setColumn(C column) {
        this.column = column;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public static <T extends Enum<T>> List<Order<T>> getOrderList(Order<T>... orders) {
        // The returned list is fixed-size and backed by the varargs array.
        return Arrays.asList(orders);
    }

    public static <C extends Enum<C>> List<Order<C>> getOrderList(Class<C> clazz, String... orders) {
        List<Order<C>> list = new ArrayList<Order<C>>();
        for (String o : orders) {
            // A leading '+' gives ASC, '-' gives DESC, and no sign gives ASC through the
            // one-argument constructor. For an enum with constant NAME, "-NAME" yields Order(NAME,
            // DESC). An empty string fails at charAt(0), and a name that is not a constant makes
            // Enum.valueOf throw IllegalArgumentException.
            if (o.charAt(0) == '+') {
                list.add(new Order(Enum.valueOf(clazz, o.substring(1)), ASC));
            } else if (o.charAt(0) == '-') {
                list.add(new Order(Enum.valueOf(clazz, o.substring(1)), DESC));
            } else {
                list.add(new Order(Enum.valueOf(clazz, o)));
            }
        }
        return list;
    }

}
