/*
 * Describes one stored routine: its name, its ordered fields, and pipelined and skip flags. The
 * mutators are package-private, so only code in this package builds it. setResult puts the result
 * field ahead of the parameters, and getOuts filters the fields by the Out bit. Functions sort by
 * name alone.
 */
package com.altevel.sql.oracle.schema;

import java.io.Serializable;
import java.util.ArrayList;

public class Function
        implements Serializable,
        Comparable<Function>
{
    private final String name;
    private final ArrayList<Field> fields = new ArrayList<Field>();
    private boolean pipelined;
    private boolean skip;
    
    
    /**
     * Keeps declaration order and builds a new array on each call; the result field appears here
     * only if its mode includes Out.
     */
    public Field[] getOuts()
    {
        ArrayList<Field> outs = new ArrayList<Field>();
        for ( Field field : fields )
        {
            if ( field.isOut() )
            {
                outs.add( field );
            }
        }
        return outs.toArray( new Field[outs.size()] );
    }
    
    public Function( String name )
    {
        this.name = name;
    }
    
    public String getName()
    {
        return name;
    }
    
    public Field[] getFields()
    {
        // Returns a fresh array, so callers cannot change the internal list, though the Field
        // objects themselves are shared.
        return fields.toArray( new Field[fields.size()] );
    }
    
    public boolean isPipelined()
    {
        return pipelined;
    }
    
    void addField( Field field )
    {
        fields.add( field );
    }
    
    void setResult( Field result )
    {
        // Inserts at position 0 rather than replacing, so calling it twice leaves two leading
        // result entries, the newest first.
        fields.add( 0, result );
    }
    
    void setPipelined( boolean pipelined )
    {
        this.pipelined = pipelined;
    }
    
    public boolean isSkip()
    {
        return skip;
    }
    
    void setSkip( boolean skip )
    {
        this.skip = skip;
    }
    
    @Override
    public int compareTo( Function o )
    {
        return name.compareTo( o.name );
    }

    
}
