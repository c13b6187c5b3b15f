/*
 * Common type of the placeholders that record the original value's class name.
 */
package com.altevel.utils.serialize.java;

import java.io.Serializable;

public interface Unknown extends Serializable {

    String getClassName();

    @Override
    boolean equals(Object o);
}
