package com.altevel.utils;

import com.altevel.data.Order;

import java.util.Comparator;
import java.util.List;

/**
 * Сортировочный компаратор
 */
public class OrderComparator<C extends Enum<C>, T> implements Comparator<T> {
    private ClassFieldGetter<T, C> getter;
    private ClassFieldMapping<C> mapping;
    private final List<Order<C>> orders;

    /**
     * Конструктор компаратора
     *
     * @param clazz   класс полей
     * @param mapping мапинг полей
     * @param orders  сортировки
     */
    public OrderComparator(Class<C> clazz, ClassFieldMapping<C> mapping, String... orders) {
        this(mapping, Order.getOrderList(clazz, orders));
    }

    /**
     * Конструктор
     *
     * @param mapping мапинг
     * @param orders  список сортировок
     */
    public OrderComparator(ClassFieldMapping<C> mapping, Order<C>... orders) {
        this(mapping, Order.getOrderList(orders));
    }

    /**
     * Конструктор компаратора
     *
     * @param mapping мапинг полей
     * @param orders  список сортировок
     */
    public OrderComparator(ClassFieldMapping<C> mapping, List<Order<C>> orders) {
        this.mapping = mapping;
        this.orders = orders;
    }


    /**
     * Конструктор компаратора
     *
     * @param clazz  класс полей
     * @param getter геттор полей
     * @param orders сортировки
     */
    public OrderComparator(Class<C> clazz, ClassFieldGetter<T, C> getter, String... orders) {
        this(getter, Order.getOrderList(clazz, orders));
    }

    /**
     * Конструктор
     *
     * @param getter геттор полей
     * @param orders список сортировок
     */
    public OrderComparator(ClassFieldGetter<T, C> getter, Order<C>... orders) {
        this(getter, Order.getOrderList(orders));
    }

    /**
     * Конструктор компаратора
     *
     * @param getter геттор полей
     * @param orders список сортировок
     */
    public OrderComparator(ClassFieldGetter<T, C> getter, List<Order<C>> orders) {
        this.getter = getter;
        this.orders = orders;
    }

    public int compare(T o1, T o2) {
        if (o1 == null) {
            return o2 == null ? 0 : 1;
        } else if (o2 == null) return -1;
        for (Order<C> order : orders) {
            Object v1;
            try {
                v1 = getter != null ? getter.getClassFieldValue(o1, order.getColumn()) : ClassField.getClassField(o1.getClass(), mapping.getClassFieldName(order.getColumn())).getValue(o1);
            } catch (Exception e) {
                v1 = null;
            }
            Object v2;
            try {
                v2 = getter != null ? getter.getClassFieldValue(o2, order.getColumn()) : ClassField.getClassField(o2.getClass(), mapping.getClassFieldName(order.getColumn())).getValue(o2);
            } catch (Exception e) {
                v2 = null;
            }
            if (v1 == null && v2 != null) return order.getType() == Order.Type.ASC ? 1 : -1;
            else if (v1 != null && v2 == null) return order.getType() == Order.Type.ASC ? -1 : 1;
            else if (v1 != null && v2 != null && v1.getClass() == v2.getClass() && v1 instanceof Comparable) {
                int c = ((Comparable) v1).compareTo(v2);
                if (c != 0) return order.getType() == Order.Type.ASC ? c : -c;
            }
        }
        return 0;
    }

    /**
     * Интерфейс получения значений полей
     *
     * @param <X> тип исходного объекта
     * @param <T> тип столбцов
     */
    @SuppressWarnings({"unchecked"})
    public interface ClassFieldGetter<X, T extends Enum<T>> {
        Object getClassFieldValue(X object, T field);
    }

    /**
     * Мапинг  полей
     *
     * @param <T> тип столбцов
     */
    @SuppressWarnings({"unchecked"})
    public interface ClassFieldMapping<T extends Enum<T>> {
        String getClassFieldName(T field);
    }
}
