/*
 * One stored row of a Doc's content, with its own generated id.
 */
package com.altevel.utils.jpa;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

@Entity
public class DocLine extends DataFileLine<Doc> {
    @Id
    @GeneratedValue
    private Long id;
}
