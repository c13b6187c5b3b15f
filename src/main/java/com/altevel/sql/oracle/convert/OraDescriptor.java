/*
 * Cached mapping for one OraStruct class: its uppercased Oracle type name, the Java class, the
 * StructDescriptor and the attribute bindings. OracleConvert fills the binding set after
 * construction.
 */
package com.altevel.sql.oracle.convert;

import com.altevel.sql.oracle.OraStruct;

import java.util.HashSet;
import java.util.Set;

import oracle.sql.StructDescriptor;

class OraDescriptor
{
    private final String oracle;
    private final Class<? extends OraStruct> clazz;
    private final StructDescriptor descriptor;
    private final Set<OraField> fields;
    
    OraDescriptor( String oracle, Class<? extends OraStruct> clazz, StructDescriptor descriptor )
    {
        this.oracle = oracle;
        this.clazz = clazz;
        this.descriptor = descriptor;
        // A HashSet keeps no column order, so users must rely on each OraField's index rather than
        // on iteration order.
        this.fields = new HashSet<OraField>();
    }
    
    public String getOracle()
    {
        return oracle;
    }
    
    public Class<? extends OraStruct> getClazz()
    {
        return clazz;
    }
    
    public StructDescriptor getDescriptor()
    {
        return descriptor;
    }
    
    /**
     * Returns the live set; OracleConvert adds bindings to it directly.
     */
    public Set<OraField> getFields()
    {
        return fields;
    }
}
