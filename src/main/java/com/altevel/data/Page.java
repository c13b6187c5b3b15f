/*
 * An ArrayList that also records an offset and a total; getPage cuts one page out of a full list.
 */
package com.altevel.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Спика поддержки страниц, offset - номер первой записи на данной странице, total - количество всех записей
 */
@SuppressWarnings("serial")
public class Page<T> extends ArrayList<T> implements Serializable {

    private int offset;
    private int total;

    public Page() {
    }

    public Page(Collection<? extends T> c) {
        super(c);
    }

    public int getOffset() {
        return offset;
    }

    public Page<T> setOffset(int offset) {
        this.offset = offset;
        return this;
    }

    /** Количество записей на всех страницах */
    public int getTotal() {
        // A stored total of zero falls back to the page's own size, so an unset total reads as the
        // number of items held.
        return total == 0 ? size() : total;
    }

    public Page<T> setTotal(int total) {
        this.total = total;
        return this;
    }

    @Override
    public String toString() {
        return "Page{ offset: " + offset + ", total: " + total + ", size: " + size() + ", data: " + super.toString() + "}";
    }

    public static <T> Page<T> getPage(List<? extends T> list, PageInfo info) {
        // A null info gives offset and length zero, which returns the whole list.
        return getPage(list, info == null ? 0 : info.getOffset(), info == null ? 0 : info.getTotal());
    }

    /**
     * Here total is the requested page length, not the record count. Zero copies the whole list
     * with offset 0; otherwise the items from offset to offset+total-1 that exist are copied, and
     * the page total is always the full list size. Example: 25 items, offset 20, total 10 copies
     * items 20 to 24, with offset 20 and total 25.
     */
    public static <T> Page<T> getPage(List<? extends T> list, int offset, int total) {
        Page<T> page = new Page<T>();
        page.setOffset(total == 0 ? 0 : offset);
        page.setTotal(list.size());
        if (total == 0) {
            page.addAll(list);
        } else {
            for (int i = offset; i < offset + total; i++) {
                if (i < list.size()) {
                    page.add(list.get(i));
                }
            }
        }
        return page;
    }
}
