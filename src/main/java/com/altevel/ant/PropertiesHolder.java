package com.altevel.ant;

import java.util.List;

import org.apache.tools.ant.Project;

/**
 * Interface for load and save properties
 **/
public interface PropertiesHolder
{
    List<Property> getProperties();
    /**
     * Implementations apply their properties to the given Ant project.
     */
    void setProjectProperties(Project project);
}
