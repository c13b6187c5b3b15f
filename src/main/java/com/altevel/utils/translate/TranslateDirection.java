/*
 * Immutable pair of non-null source and destination classes, used as the key for listener handlers
 * and for matching rules by subtype.
 */
package com.altevel.utils.translate;

public final class TranslateDirection<S, D> {

    private final Class<S> src;
    private final Class<D> dst;

    public TranslateDirection(Class<S> src, Class<D> dst) {
        // Rejecting null here lets the getters, hashCode and toString dereference both classes
        // without checks.
        if (src == null) throw new NullPointerException("Sorce class cant be null");
        if (dst == null) throw new NullPointerException("Dest class cant be null");
        this.src = src;
        this.dst = dst;
    }

    public Class<S> getSrc() {
        return src;
    }

    public Class<D> getDst() {
        return dst;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TranslateDirection direction = (TranslateDirection) o;

        if (dst != null ? !dst.equals(direction.dst) : direction.dst != null) return false;
        if (src != null ? !src.equals(direction.src) : direction.src != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Hashing only the source stays consistent with equals, because equal directions share a
        // source; directions from the same source land in one bucket.
        return src.hashCode();
    }

    public String toString() {
        return "Direction["+src.getName()+"->"+dst.getName()+"]";
    }
}
