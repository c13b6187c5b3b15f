/*
 * Describes one parameter or result of a stored routine: its name, type, length and direction. The
 * direction is held as bit flags, In (0x02) and Out (0x04). Fields sort by name alone.
 */
package com.altevel.sql.oracle.schema;

import java.io.Serializable;

public class Field
        implements Serializable,
        Comparable<Field>
{
    public static final int In = 0x02;
    public static final int Out = 0x04;
    /**
     * InOut is 0x06, so both isIn and isOut are true for it.
     */
    public static final int InOut = In | Out;
    private final String name;
    private final String type;
    private final int length;
    private final int mode;
    
    public Field( String name, String type, int length )
    {
        // Without an explicit mode the field is input-only.
        this( name, type, length, In );
    }
    
    public Field( String name, String type, int length, int mode )
    {
        this.name = name;
        this.type = type;
        this.length = length;
        this.mode = mode;
    }
    
    public String getName()
    {
        return name;
    }
    
    public String getType()
    {
        return type;
    }
    
    public int getLength()
    {
        return length;
    }
    
    public boolean isIn()
    {
        // Tests one bit, so mode 0 makes both isIn and isOut false.
        return ( In == ( mode & In ) );
    }
    
    public boolean isOut()
    {
        return ( Out == ( mode & Out ) );
    }
    
    @Override
    public int compareTo( Field o )
    {
        // Ordering ignores type, length and mode, so two fields with the same name compare equal.
        return name.compareTo( o.name );
    }
    
    
}
