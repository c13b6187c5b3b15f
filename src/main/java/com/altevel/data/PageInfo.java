package com.altevel.data;

import java.io.Serializable;

/**
 * Класс для определения страницы в запросах reqest/response: offset is the first row, total the
 * page size (0 means all rows), order the sorting.
 */
public final class PageInfo implements Serializable {

    private int offset;
    private int total;
    private SortInfo[] order;

    public PageInfo() {
    }

    public PageInfo(int offset, int total, SortInfo... order) {
        this.offset = offset;
        this.total = total;
        this.order = order;
    }

    public int getOffset() {
        return offset;
    }

    public PageInfo setOffset(int offset) {
        this.offset = offset;
        return this;
    }

    public int getTotal() {
        return total;
    }

    public PageInfo setTotal(int total) {
        this.total = total;
        return this;
    }

    public SortInfo[] getOrder() {
        return order;
    }

    public PageInfo setOrder(SortInfo... order) {
        this.order = order;
        return this;
    }
}
