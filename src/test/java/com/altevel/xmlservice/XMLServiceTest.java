/*
 * Builds an ObjectModel of the annotated Customer and checks its remote name, exported fields and
 * the reachable subtype Address. It then puts one service with one method into an XMLSchema and
 * renders it as a Delphi unit through DeplhiGenerator, checking the generated declarations, calls
 * and class registration line by line.
 */
package com.altevel.xmlservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.altevel.xmlservice.model.FieldModel;
import com.altevel.xmlservice.model.ObjectModel;
import com.altevel.xmlservice.schema.DeplhiGenerator;
import com.altevel.xmlservice.schema.XMLMethod;
import com.altevel.xmlservice.schema.XMLSchema;
import com.altevel.xmlservice.schema.XMLService;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.bind.annotation.XmlTransient;

import org.junit.Test;

public class XMLServiceTest {

    /**
     * The annotation gives the remote name; Address has none, so its Java name is used.
     */
    @XMLObject("shop.Customer")
    public static class Customer {
        public String name;
        public long id;
        /**
         * subtypes lists Address, so the model reaches Address although the list holds Object.
         */
        @XMLField(subtypes = {Address.class})
        public List<Object> addresses;
        @XmlTransient
        public String password;
        public static int counter;
    }

    public static class Address {
        private String city;
        public String getCity() { return city; }
        public void setCity(String city) { this.city = city; }
        public Address next;
        public java.util.Date since;
    }

    @Test
    public void modelAndDelphiUnit() throws Exception {
        ObjectModel model = new ObjectModel(Customer.class);
        assertEquals("shop.Customer", model.getRemoteClass());
        Set<String> names = new HashSet<String>();
        for (FieldModel field : model.getFields()) names.add(field.getFieldName());
        // Exactly three fields: the @XmlTransient password and the static counter are left out.
        assertEquals(Set.of("name", "id", "addresses"), names);
        assertTrue(Arrays.asList(model.getDeclaringClass()).contains(Address.class));
        assertEquals(Address.class.getName(), new ObjectModel(Address.class).getRemoteClass());

        XMLSchema schema = new XMLSchema();
        XMLService service = new XMLService("customer-service");
        XMLMethod find = new XMLMethod("find-by-name");
        // Fully qualified, since the simple name XMLField is already taken by the annotation.
        com.altevel.xmlservice.schema.XMLField parameter = new com.altevel.xmlservice.schema.XMLField("name");
        parameter.setType(schema.getObjectOf(String.class));
        find.addField(parameter);
        find.setResult(schema.getObjectOf(Customer.class));
        service.addMethod(find);
        schema.addService(service);

        StringWriter out = new StringWriter();
        DeplhiGenerator.generate(schema, "Shop", new PrintWriter(out));
        String unit = out.toString();
        assertTrue(unit, unit.startsWith("unit Shop;"));
        assertTrue(unit, unit.contains("\tTCustomerService = class (TJavaService)"));
        // Dashed names turn into CamelCase, "find-by-name" into FindByName and "customer-service"
        // into TCustomerService, and parameters become arg0 onward.
        assertTrue(unit, unit.contains("\t\t\tFunction FindByName(arg0: String): TJavaServiceResult;"));
        // Dots in the remote name become underscores, so shop.Customer gives Tshop_Customer.
        assertTrue(unit, unit.contains("\tTshop_Customer = class(JObject)"));
        assertTrue(unit, unit.contains("\t\t\tproperty id: Int64 read _Id write _Id;"));
        assertTrue(unit, unit.contains("\t\t\tproperty addresses: JList read _Addresses write _Addresses;"));
        assertTrue(unit, unit.contains("\t\tMap.Put('name', JTString.Create(arg0));"));
        assertTrue(unit, unit.contains("\t\tResult:=Execute('customer-service', 'find-by-name', Map);"));
        assertTrue(unit, unit.contains("\tRegisterClass('shop.Customer', Tshop_Customer);"));
        // The expected type is the Java class name with dots turned into underscores and the
        // nested-class $ kept.
        assertTrue(unit, unit.contains("T" + Address.class.getName().replace('.', '_').replace("$", "$") + " = class(JObject)"));
        // The excluded fields must appear nowhere in the unit, and the unit must finish with the
        // End. line.
        assertTrue(unit, !unit.contains("password") && !unit.contains("counter") && unit.endsWith("End.\n"));
    }
}
