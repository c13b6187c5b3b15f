/*
 * Holds what is needed to map a Java class implementing OraArray onto an Oracle collection type.
 * The constructor reads the class's SQLName or OraName annotation and the item type given to
 * OraArray. The Oracle ArrayDescriptor is attached later through setDescriptor, so getDescriptor
 * returns null until that call. OracleConvert creates these objects and caches them per class.
 */
package com.altevel.sql.oracle.convert;

import com.altevel.sql.SQLName;
import com.altevel.sql.oracle.OraArray;
import com.altevel.sql.oracle.OraName;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import oracle.sql.ArrayDescriptor;

class ArDescriptor
{
    private final String name;
    private final Class subtype;
    private ArrayDescriptor descriptor;
    
    @SuppressWarnings( "unchecked" )
    ArDescriptor( Class<?> clazz )
            throws Exception
    {
        SQLName sql = clazz.getAnnotation( SQLName.class );
        OraName ora = clazz.getAnnotation( OraName.class );
        // The class needs at least one of the two annotations; otherwise construction fails before
        // the item type is examined.
        if ( sql == null && ora == null )
        {
            throw new Exception( "OraStruct \"" + clazz.getName() + "\" must have annotation SQLName" );
        }
        
        Class subclass = null;
        // Only interfaces declared directly on this class are examined, so an OraArray implemented
        // through a superclass is not found and the constructor throws.
        for ( Type type : clazz.getGenericInterfaces() )
        {
            if ( type instanceof ParameterizedType )
            {
                ParameterizedType p = (ParameterizedType) type;
                if ( p.getRawType() == OraArray.class )
                {
                    // The cast to Class succeeds only for a concrete item type; a type variable or
                    // wildcard argument raises ClassCastException.
                    subclass = (Class) p.getActualTypeArguments()[0];
                }
            }
        }
        if ( subclass == null )
        {
            throw new Exception( "OraArray realization must implement OraArray<ItemClass>" );
        }
        
        // When both annotations are present, SQLName wins, and the name is uppercased to match
        // Oracle's stored type names.
        this.name = ( sql == null ? ora.value() : sql.value() ).toUpperCase();
        this.subtype = subclass;
    }
    
    public void setDescriptor( ArrayDescriptor descriptor )
    {
        this.descriptor = descriptor;
    }
    
    public String getName()
    {
        return name;
    }
    
    public Class getSubtype()
    {
        return subtype;
    }
    
    public ArrayDescriptor getDescriptor()
    {
        return descriptor;
    }

}
