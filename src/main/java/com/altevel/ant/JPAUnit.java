package com.altevel.ant;

import java.io.File;
import java.util.ArrayList;

import org.apache.tools.ant.types.DataType;

/**
 * Model of JPA persistence unit
 **/
public class JPAUnit extends DataType
{
    private String name;
    /**
     * When set, the unit is written as JTA with this data source; null means RESOURCE_LOCAL.
     */
    private String jtaDS;
    private String provider;
    private File jar;
    /**
     * Optional class-name prefix; null keeps every entity found in the jar.
     */
    private String pkg;
    private ArrayList<JPAProperty> properties = new ArrayList<JPAProperty>();

    /**
     * Return name of persistence unit
     **/
    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    /**
     * Return DS of transaction data source
     **/
    public String getJtaDS()
    {
        return jtaDS;
    }

    public void setJtaDS(String jtaDS)
    {
        this.jtaDS = jtaDS;
    }

    /**
     * Return unit provider
     **/
    public String getProvider()
    {
        return provider;
    }

    public void setProvider(String provider)
    {
        this.provider = provider;
    }

    /**
     * Return jar file
     **/
    public File getJar()
    {
        return jar;
    }

    public void setJar(File jar)
    {
        this.jar = jar;
    }

    /**
     * Return package for import classes
     **/
    public String getPkg()
    {
        return pkg;
    }

    public void setPkg(String pkg)
    {
        this.pkg = pkg;
    }

    /**
     * Create new property for unit
     **/
    public JPAProperty createProperty()
    {
        // Ant calls this for each nested property element; properties are written in this order.
        JPAProperty property = new JPAProperty();
        properties.add(property);
        return property;
    }

    public ArrayList<JPAProperty> getProperties()
    {
        return properties;
    }
}
