/*
 * Ant data type holding an ordered list of name/value Property entries, filled from nested
 * property elements and later copied into a project's properties.
 */
package com.altevel.ant.lists;

import com.altevel.ant.PropertiesHolder;
import com.altevel.ant.Property;

import java.util.ArrayList;
import java.util.List;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.types.DataType;

public class DefineItem extends DataType implements PropertiesHolder {

    private List<Property> properties = new ArrayList<>();

    public DefineItem() {
    }

    public Property createProperty() {
        Property property = new Property();
        properties.add(property);
        return property;
    }

    @Override
    public List<Property> getProperties() {
        return properties;
    }

    @Override
    public void setProjectProperties(Project project) {
        for (Property property : properties) {
            // Entries are applied in list order, so a later entry with the same name replaces an
            // earlier one unless that name is a user property.
            project.setProperty(property.getName(), property.getValue());
        }
    }
}
