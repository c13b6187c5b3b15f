package com.altevel.sql.oracle.schema;

import java.io.Serializable;

/**
 * A collection type and the name of its element type (null when the element is not an object
 * type); ordered by name.
 */
public class CollectionType implements Serializable, Comparable<CollectionType>
{
    private final String name;
    private final String childName;

    public CollectionType( String name, String childName )
    {
        this.name = name;
        this.childName = childName;
    }

    public String getName()
    {
        return name;
    }

    public String getChildName()
    {
        return childName;
    }

    @Override
    public int compareTo( CollectionType o )
    {
        return name.compareTo( o.name );
    }
}
