/*
 * Binds one attribute of an Oracle object type to a Java member. The binding records the
 * attribute's 1-based position, name, SQL type name and JDBC value class. getValue reads the Java
 * member and turns nested OraStruct or OraArray values into STRUCT or ARRAY through the shared
 * OracleConvert before handing the result to ReflectAPI.valueOf. setValue runs the same route in
 * reverse, toward the member's declared type.
 */
package com.altevel.sql.oracle.convert;

import com.altevel.sql.oracle.OraArray;
import com.altevel.sql.oracle.OraStruct;
import com.altevel.utils.ClassField;
import com.altevel.utils.ReflectAPI;

import java.sql.Connection;

import oracle.sql.ARRAY;
import oracle.sql.STRUCT;

class OraField
{
    /**
     * 1-based, matching StructDescriptor metadata columns; OracleConvert subtracts one when
     * indexing attribute arrays.
     */
    private int index;
    private ClassField field;
    /**
     * The JDBC class named by the column's metadata, loaded with Class.forName; getValue uses it
     * as the conversion target.
     */
    private Class clazz;
    private String type;
    private String name;
    
    @Override
    public String toString()
    {
        return "Field[" + index + ", {" + getClazz().getName() + " " + field.getName() + "}, {" + name + " " + type + "}]";
    }
    
    public int getIndex()
    {
        return index;
    }
    
    public void setIndex( int index )
    {
        this.index = index;
    }
    
    public Class getClazz()
    {
        return clazz;
    }
    
    public void setClazz( Class clazz )
    {
        this.clazz = clazz;
    }
    
    public ClassField getField()
    {
        return field;
    }
    
    public void setField( ClassField field )
    {
        this.field = field;
    }
    
    public String getType()
    {
        return type;
    }
    
    public void setType( String type )
    {
        this.type = type;
    }
    
    public String getName()
    {
        return name;
    }
    
    public void setName( String name )
    {
        this.name = name;
    }
    
    public Object getValue( Object obj, Connection con )
            throws Exception
    {
        Object value = field.getValue( obj );
        // A null member value skips all conversion and is returned as null, so the attribute stays
        // SQL NULL.
        if ( value != null )
        {
            if ( value instanceof OraStruct )
            {
                value = OracleConvert.getInstance().convert( (OraStruct) value, con );
            }
            // Once a struct has been converted it is a STRUCT, not an OraArray, so at most one of
            // these two branches changes the value.
            if ( value instanceof OraArray )
            {
                value = OracleConvert.getInstance().convert( (OraArray) value, con );
            }
            // The converted or plain value is passed to ReflectAPI.valueOf with the column class
            // as the target.
            value = ReflectAPI.valueOf( value, clazz );
        }
        return value;
    }
    
    public void setValue( Object obj, Object value, Connection con )
            throws Exception
    {
        System.out.println( "Set " + field.getName() + ": " + value );
        if ( value != null )
        {
            if ( value instanceof STRUCT )
            {
                value = OracleConvert.getInstance().convert( (STRUCT) value, field.getType(), con );
            }
            // Nested Oracle values are rebuilt into the member's declared Java type, which must be
            // an OraStruct or OraArray class for these overloads.
            if ( value instanceof ARRAY )
            {
                value = OracleConvert.getInstance().convert( (ARRAY) value, field.getType(), con );
            }
            value = ReflectAPI.valueOf( value, field.getType() );
        }
        // A null value bypasses conversion and is assigned as is.
        field.setValue( obj, value );
    }
    
    
}
