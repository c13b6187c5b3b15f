/*
 * Converts between Java objects implementing OraStruct or OraArray and Oracle STRUCT and ARRAY
 * values through one shared instance. Descriptors are built lazily, per Java class, from
 * annotations, reflection and database type metadata, then cached in concurrent maps. The four
 * convert overloads call each other for nested structs and collections, and OraField handles each
 * single attribute. The cache is keyed only by class, so a descriptor built with the first
 * connection's schema is reused for later connections.
 */
package com.altevel.sql.oracle.convert;

import com.altevel.sql.SQLName;
import com.altevel.sql.oracle.OraArray;
import com.altevel.sql.oracle.OraName;
import com.altevel.sql.oracle.OraStruct;
import com.altevel.utils.ClassField;
import com.altevel.utils.ReflectAPI;

import java.lang.reflect.Field;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import oracle.jdbc.OracleConnection;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.sql.STRUCT;
import oracle.sql.StructDescriptor;

public class OracleConvert
{
    private static final OracleConvert instance = new OracleConvert();
    
    public static OracleConvert getInstance()
    {
        return instance;
    }
    
    private final Map<Class, OraDescriptor> descriptors = new ConcurrentHashMap<Class, OraDescriptor>();
    private final Map<Class, ArDescriptor> arrays = new ConcurrentHashMap<Class, ArDescriptor>();
    
    
    public STRUCT convert( OraStruct object, java.sql.Connection con )
            throws Exception
    {
        if ( object == null )
        {
            return null;
        }
        else
        {
            OraDescriptor descriptor = getDescriptor( object.getClass(), con );
            // The attribute array is sized from the database type, so attributes with no matching
            // Java member stay null.
            Object[] objects = new Object[descriptor.getDescriptor().getMetaData().getColumnCount()];
            for ( OraField field : descriptor.getFields() )
            {
                // Example: a binding with index 3 fills objects[2].
                objects[field.getIndex() - 1] = field.getValue( object, con );
            }
            return new STRUCT( descriptor.getDescriptor(), con, objects );
        }
    }
    
    public ARRAY convert( OraArray array, java.sql.Connection con )
            throws Exception
    {
        if ( array == null )
        {
            return null;
        }
        else
        {
            ArDescriptor descriptor = getArrayDescriptor( array.getClass(), con );
            ArrayList<Object> list = new ArrayList<Object>();
            // Nested collections and structs are converted recursively; any other element is
            // passed to the ARRAY unchanged.
            for ( Object item : array )
            {
                if ( item == null )
                {
                    list.add( null );
                }
                else if ( item instanceof OraArray )
                {
                    list.add( convert( (OraArray) item, con ) );
                }
                else if ( item instanceof OraStruct )
                {
                    list.add( convert( (OraStruct) item, con ) );
                }
                else
                {
                    list.add( item );
                }
            }
            return new ARRAY( descriptor.getDescriptor(), con, list.toArray( new Object[list.size()] ) );
        }
    }
    
    public <T extends OraStruct> T convert( STRUCT struct, Class<T> clazz, java.sql.Connection con )
            throws Exception
    {
        if ( struct == null )
        {
            return null;
        }
        else
        {
            OraDescriptor descriptor = getDescriptor( clazz, con );
            // Needs an accessible no-argument constructor on the struct class.
            T object = (T) descriptor.getClazz().newInstance();
            
            // getAttributes is 0-based in column order, so each binding reads values[index - 1].
            Object[] values = struct.getAttributes();
            for ( OraField field : descriptor.getFields() )
            {
                field.setValue( object, values[field.getIndex() - 1], con );
            }
            return object;
        }
    }
    
    public <T extends OraArray> T convert( ARRAY array, Class<T> clazz, java.sql.Connection con )
            throws Exception
    {
        ArDescriptor descriptor = getArrayDescriptor( clazz, con );
        T list = clazz.newInstance();
        // Each row of an ARRAY result set holds the element's position in column 1 and the element
        // in column 2.
        ResultSet rs = array.getResultSet();
        try
        {
            while ( rs.next() )
            {
                Object obj = rs.getObject( 2 );
                if ( obj == null )
                {
                    list.add( null );
                }
                else if ( obj instanceof STRUCT )
                {
                    // Nested elements are converted to the item type that ArDescriptor read from
                    // the OraArray type argument.
                    list.add( convert( (STRUCT) obj, descriptor.getSubtype(), con ) );
                }
                else if ( obj instanceof ARRAY )
                {
                    list.add( convert( (ARRAY) obj, descriptor.getSubtype(), con ) );
                }
                else
                {
                    list.add( ReflectAPI.valueOf( obj, descriptor.getSubtype() ) );
                }
            }
        }
        finally
        {
            // The result set is closed even when converting an element throws.
            rs.close();
        }
        return list;
    }
    
    /**
     * Derives an Oracle attribute name from a Java name by uppercasing each character. Any
     * character that uppercasing leaves unchanged (capitals, digits, underscores) gets an
     * underscore first; for example, "userId" becomes "USER_ID".
     */
    private static String toOracle( String javaName )
    {
        StringBuilder result = new StringBuilder();
        for ( int i = 0; i < javaName.length(); i++ )
        {
            char c = Character.toUpperCase( javaName.charAt( i ) );
            if ( javaName.charAt( i ) == c )
            {
                result.append( "_" );
            }
            result.append( c );
        }
        return result.toString();
    }
    
    
    @SuppressWarnings( "unchecked" )
    private ArDescriptor getArrayDescriptor( Class klaz, java.sql.Connection con )
            throws Exception
    {
        ArDescriptor descriptor = arrays.get( klaz );
        // This check followed by put is not atomic, so two first calls may each build a
        // descriptor; the later put replaces the earlier.
        if ( descriptor == null )
        {
            descriptor = new ArDescriptor( klaz );
            ArrayDescriptor desc;
            // With an OracleConnection the type name is qualified with the current schema: schema
            // HR and type NUM_LIST give "HR.NUM_LIST".
            if ( con instanceof OracleConnection )
            {
                desc = new ArrayDescriptor( ( (OracleConnection) con ).getCurrentSchema() + "." + descriptor.getName(), con );
            }
            else
            {
                desc = new ArrayDescriptor( descriptor.getName(), con );
            }
            descriptor.setDescriptor( desc );
            arrays.put( klaz, descriptor );
        }
        return descriptor;
    }
    
    private OraDescriptor getDescriptor( Class<? extends OraStruct> klaz, java.sql.Connection con )
            throws Exception
    {
        OraDescriptor descriptor = descriptors.get( klaz );
        if ( descriptor == null )
        {
            descriptor = getStructDescriptor( klaz, con );
            descriptors.put( klaz, descriptor );
        }
        return descriptor;
    }
    
    private OraDescriptor getStructDescriptor( Class<? extends OraStruct> klaz, java.sql.Connection con )
            throws Exception
    {
        String name = null;
        OraName oname = klaz.getAnnotation( OraName.class );
        // Here OraName wins over SQLName, the opposite of ArDescriptor's precedence.
        if ( oname == null )
        {
            SQLName sname = klaz.getAnnotation( SQLName.class );
            if ( sname != null )
            {
                name = sname.value();
            }
        }
        else
        {
            name = oname.value();
        }
        if ( name == null )
        {
            throw new Exception( "OraStruct \"" + klaz + "\" must have annotation SQLName" );
        }
        
        name = name.toUpperCase();
        
        // Maps the expected Oracle attribute name to the Java member that should hold it.
        Map<String, ClassField> fields = new HashMap<String, ClassField>();
        for ( ClassField field : ReflectAPI.getClassFields( klaz ) )
        {
            OraName ora = field.getAnnotation( OraName.class );
            SQLName sql = field.getAnnotation( SQLName.class );
            // When an accessor-based member carries no annotation, the annotation is looked up on
            // a field of the same name declared directly on this class; NoSuchFieldException falls
            // back to the derived name.
            if ( ora == null && sql == null && !field.isFieldAccess() )
            {
                try
                {
                    Field reflect = klaz.getDeclaredField( field.getName() );
                    ora = reflect.getAnnotation( OraName.class );
                    sql = reflect.getAnnotation( SQLName.class );
                }
                catch ( NoSuchFieldException x )
                {
                }
            }
            // The name is chosen in this order: SQLName, then OraName, then toOracle; two members
            // resolving to the same name leave only the later one in the map.
            String fieldName = ( sql == null ? ( ora == null ? toOracle( field.getName() ) : ora.value().toUpperCase() ) : sql.value().toUpperCase() );
            fields.put( fieldName, field );
        }
        
        StructDescriptor desc;
        if ( con instanceof OracleConnection )
        {
            desc = new StructDescriptor( ( (OracleConnection) con ).getCurrentSchema() + "." + name, con );
        }
        else
        {
            desc = new StructDescriptor( name, con );
        }
        
        OraDescriptor descriptor = new OraDescriptor( name, klaz, desc );
        // Only columns with a matching member get a binding; members that match no column are
        // silently ignored.
        for ( int i = 1; i <= desc.getMetaData().getColumnCount(); i++ )
        {
            ClassField field = fields.get( desc.getMetaData().getColumnName( i ) );
            if ( field != null )
            {
                OraField ora = new OraField();
                ora.setIndex( i );
                ora.setField( field );
                // Fails with ClassNotFoundException if the column's JDBC class cannot be loaded.
                ora.setClazz( Class.forName( desc.getMetaData().getColumnClassName( i ) ) );
                ora.setName( desc.getMetaData().getColumnName( i ) );
                ora.setType( desc.getMetaData().getColumnTypeName( i ) );
                descriptor.getFields().add( ora );
            }
        }
        return descriptor;
    }
    
    
}
