/*
 * A plain entity with a generated id and a name. The named query Item.byName returns the items
 * whose name matches a like pattern, sorted by name.
 */
package com.altevel.utils.jpa;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.NamedQuery;

@Entity
@NamedQuery(name = "Item.byName", query = "select i from Item i where i.name like :name order by i.name")
public class Item {
    @Id
    @GeneratedValue
    private Long id;
    private String name;

    /**
     * JPA needs this no-argument constructor to build instances when loading them.
     */
    public Item() {
    }

    public Item(String name) {
        this.name = name;
    }

    public Long getId() { return id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
}
