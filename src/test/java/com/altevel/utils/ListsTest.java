/*
 * Covers list utilities: sorting by property names, filtering in place, item lookup, field-based
 * filters, an enum-driven comparator, building a tree from a flat list, paging and SQL order-by
 * text. Most helpers change the list they are given, so each check starts from a fresh copy made
 * by items().
 */
package com.altevel.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.altevel.data.Order;
import com.altevel.data.Page;
import com.altevel.data.PageInfo;
import com.altevel.data.SortInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class ListsTest {

    /**
     * Constant names lower-cased match the Item field names used by the mapping comparator.
     */
    public enum Column { NAME, AGE }

    public static class Item {
        private String name;
        private int age;
        private Integer parent;
        /**
         * Filled only by the tree test's addChild callback.
         */
        private final List<Item> children = new ArrayList<Item>();

        public Item(String name, int age) {
            this.name = name;
            this.age = age;
        }
        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
        public int getAge() { return age; }
        public void setAge(int age) { this.age = age; }
    }

    private static List<Item> items() {
        // A new mutable list on each call, because sort and filter change the list in place.
        return new ArrayList<Item>(Arrays.asList(new Item("bob", 30), new Item("ann", 40), new Item("cid", 30)));
    }

    private static List<String> names(List<Item> items) {
        List<String> names = new ArrayList<String>();
        for (Item item : items) names.add(item.name);
        return names;
    }

    @Test
    public void sortFilterAndFind() {
        List<Item> list = items();
        // "-age" sorts descending, then "name" ascending breaks ties: ann (40) first, then bob and
        // cid (both 30) by name.
        Utils.sort(list, "-age", "name");
        assertEquals(Arrays.asList("ann", "bob", "cid"), names(list));
        // The predicate selects items to drop: ann, at 40, is the only one over 35 and is removed.
        Utils.filter(list, item -> item.age > 35);
        assertEquals(Arrays.asList("bob", "cid"), names(list));
        assertEquals("cid", Utils.getItem(list, "name", "cid").name);
        assertNull(Utils.getItem(list, "name", "zed"));

        List<Item> all = items();
        // Both filters must pass: the name filter "B" matches "bob" despite the case difference,
        // and age 30 also keeps cid, but only bob passes both.
        Filter.filter(all, Filter.string("name", "B"), Filter.object("age", 30));
        assertEquals(Arrays.asList("bob"), names(all));
        all = items();
        // A blank string and null bounds disable their filters, so all three items stay.
        Filter.filter(all, Filter.string("name", " "), Filter.object("age", null, null));
        assertEquals(3, all.size());

        assertTrue(Utils.in("b", "a", "b"));
        // nvl skips the null and also the blank string, returning the first value with content.
        assertEquals("x", Utils.nvl(null, " ", "x"));
        assertEquals("007", Utils.lpad("7", 3, "0"));
        assertEquals("7..", Utils.rpad("7", 3, "."));
        Map<String, String> map = Utils.map("a", "1", "b", "2");
        assertEquals("2", map.get("b"));
        // Numbers of different boxed types compare by value, but a string never equals a number.
        assertTrue(Utils.equals(1, 1.0d));
        assertFalse(Utils.equals("1", 1));
    }

    @Test
    public void orderComparatorSortsByMappedFieldsOrGetters() {
        List<Item> list = items();
        Collections.sort(list, new OrderComparator<Column, Item>(Column.class,
                (OrderComparator.ClassFieldMapping<Column>) c -> c.name().toLowerCase(), "-AGE", "+NAME"));
        assertEquals(Arrays.asList("ann", "bob", "cid"), names(list));
        Collections.sort(list, new OrderComparator<Column, Item>(Column.class,
                (OrderComparator.ClassFieldGetter<Item, Column>) (item, c) -> c == Column.NAME ? item.name : null, "-NAME"));
        assertEquals(Arrays.asList("cid", "bob", "ann"), names(list));
    }

    @Test
    public void treeListParserAttachesChildren() {
        List<Item> list = items();
        // Parents are indexes into the original order: ann's parent is bob (0), cid's parent is
        // ann (1).
        list.get(1).parent = 0;
        list.get(2).parent = 1;
        // parse removes child items from list, so ids are looked up in this unchanged copy to stay
        // stable.
        final List<Item> source = new ArrayList<Item>(list);
        Map<Integer, Item> map = TreeListParser.parse(list, new TreeListParser.TreeItem<Integer, Item>() {
            public Integer getId(Item item) { return source.indexOf(item); }
            public Integer getParentId(Item item) { return item.parent; }
            public void addChild(Item parent, Item child) { parent.children.add(child); }
        });
        // Only the root remains in the list, children hang below their parents, and the returned
        // map finds any node by its id.
        assertEquals(Arrays.asList("bob"), names(list));
        assertEquals("ann", list.get(0).children.get(0).name);
        assertEquals("cid", map.get(1).children.get(0).name);
    }

    @Test
    public void pagesAndOrderBy() {
        List<Integer> list = new ArrayList<Integer>();
        for (int i = 0; i < 25; i++) list.add(i);
        // Offset 20 with size 10 over 25 items leaves 5 items; the page also records offset and
        // total, and null paging returns the whole list.
        Page<Integer> page = Page.getPage(list, new PageInfo(20, 10));
        assertEquals(Arrays.asList(20, 21, 22, 23, 24), page);
        assertEquals(20, page.getOffset());
        assertEquals(25, page.getTotal());
        assertEquals(25, Page.getPage(list, null).size());

        // The sort field "name" is replaced by "n.name" through the name/value pair, the null
        // entry is skipped, and a SortInfo without order is ascending.
        PageInfo info = new PageInfo(0, 10, new SortInfo("name"), null, new SortInfo("date", SortInfo.DESC));
        assertEquals("n.name asc, date desc", Utils.getOrderBy(info, "name", "n.name"));
        assertNull(Utils.getOrderBy((PageInfo) null));
        assertEquals("name asc", SortInfo.getOrderBy(new SortInfo("name")));
        assertEquals(Order.DESC, Order.getOrderList(Column.class, "-AGE").get(0).getType());
    }
}
