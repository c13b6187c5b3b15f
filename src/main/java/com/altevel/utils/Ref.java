package com.altevel.utils;

/**
 * Holds an object as a map key that matches only the same instance, whatever its equals says.
 */
public final class Ref {

    private final Object object;

    public Ref(final Object object) {

        this.object = object;
    }

    @Override
    public int hashCode() {

        return System.identityHashCode(object);
    }

    @Override
    public boolean equals(final Object o) {

        return o instanceof Ref && ((Ref) o).object == object;
    }
}
