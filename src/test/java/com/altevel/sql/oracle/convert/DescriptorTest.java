/*
 * Checks how collection and struct classes map to Oracle type names. ArDescriptor takes the name
 * from the annotations and the element type from the generic OraArray argument. It rejects a class
 * that lacks either the name annotation or the type argument. When both SQLName and OraName are
 * present, SQLName wins; getOraName keeps the annotation's case, while ArDescriptor upper-cases
 * it, e.g. names_t becomes NAMES_T.
 */
package com.altevel.sql.oracle.convert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.altevel.sql.SQLName;
import com.altevel.sql.oracle.OraArray;
import com.altevel.sql.oracle.OraName;
import com.altevel.sql.oracle.OraStruct;
import com.altevel.sql.oracle.Oracle;

import java.util.ArrayList;

import org.junit.Test;

public class DescriptorTest {

    @SQLName("names_t")
    @OraName("ignored")
    public static class Names extends ArrayList<String> implements OraArray<String> {}

    @OraName("codes_t")
    public static class Codes extends ArrayList<Integer> implements OraArray<Integer> {}

    public static class Plain extends ArrayList<String> implements OraArray<String> {}

    @SQLName("raw_t")
    @SuppressWarnings("rawtypes")
    public static class Raw extends ArrayList implements OraArray {}

    @OraName("ADDRESS_T")
    public static class Address implements OraStruct {}

    @Test
    public void namesAndElementTypesOfCollections() throws Exception {
        ArDescriptor names = new ArDescriptor(Names.class);
        assertEquals("NAMES_T", names.getName());
        assertEquals(String.class, names.getSubtype());
        assertEquals(Integer.class, new ArDescriptor(Codes.class).getSubtype());
        // Plain has a type argument but no name annotation; Raw has a name but no type argument.
        for (Class<?> bad : new Class<?>[] {Plain.class, Raw.class}) {
            try {
                new ArDescriptor(bad);
                fail(bad.getName());
            } catch (Exception expected) {
            }
        }
        assertEquals("ADDRESS_T", Oracle.getOraName(Address.class));
        assertEquals("names_t", Oracle.getOraName(Names.class));
    }
}
