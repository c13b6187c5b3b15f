package com.altevel.sql.oracle.schema;

import java.io.Serializable;

/**
 * An object type or a package record ('@' prefix) or table ('*' prefix) with its fields; ordered
 * and compared by name only.
 */
public class Type implements Serializable, Comparable<Type>
{
    private final String name;
    private final Field[] fields;

    public Type( String name, Field[] fields )
    {
        this.name = name;
        this.fields = fields;
    }

    public String getName()
    {
        return name;
    }

    public Field[] getFields()
    {
        return fields;
    }

    @Override
    public int compareTo( Type o )
    {
        return name.compareTo( o.name );
    }

    @Override
    public boolean equals( Object o )
    {
        return o instanceof Type && name.equals( ( ( Type ) o ).name );
    }

    @Override
    public int hashCode()
    {
        return name.hashCode();
    }
}
