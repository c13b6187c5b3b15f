/*
 * An entity with a generated id whose content DataFile splits into DocLine rows.
 */
package com.altevel.utils.jpa;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

@Entity
public class Doc extends DataFile<DocLine> {
    @Id
    @GeneratedValue
    private Long id;

    public Long getId() { return id; }
}
