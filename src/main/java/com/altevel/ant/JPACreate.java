/*
 * Generates a JPA persistence.xml from nested unit elements: execute opens the file at path,
 * writes the root element, and for each unit writes its transaction type, provider, optional JTA
 * data source, the entity classes found in that unit's jar and its escaped properties. Entity
 * detection reads each .class entry's bytecode with javassist and keeps classes carrying a
 * runtime-visible javax.persistence.Entity annotation, without loading them. Units are written in
 * the order createUnit was called.
 */
package com.altevel.ant;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javassist.bytecode.AnnotationsAttribute;
import javassist.bytecode.ClassFile;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

public class JPACreate extends Task
{
    private String path;
    private ArrayList<JPAUnit> units = new ArrayList<JPAUnit>();

    /**
     * Return path for create persistence.xml
     **/
    public String getPath()
    {
        return path;
    }

    public void setPath(String path)
    {
        this.path = path;
    }

    /**
     * Return units
     **/
    public ArrayList<JPAUnit> getUnits()
    {
        return units;
    }

    /**
     * Ant calls this for each nested unit element and configures the returned object afterwards,
     * so the unit is already in units when its attributes arrive.
     */
    public JPAUnit createUnit()
    {
        JPAUnit unit = new JPAUnit();
        units.add(unit);
        return unit;
    }

    public void execute()
        throws BuildException
    {
        PrintStream out;
        try
        {
            out = new PrintStream(new FileOutputStream(path));
        }
        catch(FileNotFoundException e)
        {
            // An output location that cannot be opened stops the task here, before any XML is
            // written.
            throw new BuildException("File not found:" + e.getMessage());
        }
        try
        {
            out.println("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>");
            out.println("<persistence xmlns=\"http://java.sun.com/xml/ns/persistence\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"");
            out.println("\tversion=\"1.0\"");
            out.println("\txsi:schemaLocation=\"http://java.sun.com/xml/ns/persistence http://java.sun.com/xml/ns/persistence/persistence_1_0.xsd\">");

            // Units
            for(JPAUnit unit: units)
            {
                // A unit with no JTA data source is written as RESOURCE_LOCAL, otherwise as JTA,
                // and the provider falls back to the Hibernate persistence class when none is
                // given.
                out.println("\t<persistence-unit name=\"" + unit.getName() + "\" transaction-type=\"" + (unit.getJtaDS() == null? "RESOURCE_LOCAL": "JTA") + "\">");
                out.println("\t\t<provider>" + (unit.getProvider() == null? "org.hibernate.ejb.HibernatePersistence": unit.getProvider()) + "</provider>");
                if(unit.getJtaDS() != null)
                    out.println("\t\t<jta-data-source>" + unit.getJtaDS() + "</jta-data-source>");

                // Make classes
                Set<String> classes = new HashSet<String>();
                try
                {
                    // Each unit scans its own jar into a fresh set, so two units naming the same
                    // jar scan it twice; a missing or unreadable jar or class file surfaces here
                    // as a BuildException.
                    scanJar(unit.getJar(), classes);
                }
                catch(Exception e)
                {
                    throw new BuildException("Error of scan:" + e, e);
                }
                for(String className: classes)
                {
                    // The package filter is a plain prefix test on the dotted name, so pkg com.a
                    // also admits com.ab.Item; the set is a HashSet, so duplicates collapse and
                    // class order in the file is unspecified.
                    if(unit.getPkg() != null && !className.startsWith(unit.getPkg()))
                        continue;
                    out.println("\t\t<class>" + className + "</class>");
                }
                out.println("\t\t<exclude-unlisted-classes>true</exclude-unlisted-classes>");

                // Make properties
                if(!unit.getProperties().isEmpty())
                {
                    out.println("\t\t<properties>");
                    for(JPAProperty property: unit.getProperties())
                        out.println("\t\t\t<property name=\"" + xml(property.getKey()) + "\" value=\"" + xml(property.getValue()) + "\"/>");
                    out.println("\t\t</properties>");
                }
                out.println("\t</persistence-unit>");
            }
            out.println("</persistence>");
        }
        finally
        {
            // Closing in finally also runs after a scan failure, leaving the file with only the
            // part written so far.
            out.close();
        }
    }

    // A text escaped for an XML attribute
    private static String xml(String text)
    {
        // The ampersand is replaced first so the entities added afterwards are not escaped again:
        // a<b&"c" becomes a&lt;b&amp;&quot;c&quot;.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * Every entry whose name ends in .class goes to scan, and the jar is closed even when a class
     * fails to parse.
     */
    private void scanJar(File path, Set<String> classes)
        throws Exception
    {
        JarFile jar = new JarFile(path);
        try
        {
            for(Enumeration<JarEntry> en = jar.entries(); en.hasMoreElements();)
            {
                JarEntry entry = en.nextElement();
                if(entry.getName().endsWith(".class"))
                    scan(jar.getInputStream(entry), classes);
            }
        }
        finally
        {
            jar.close();
        }
    }

    private void scan(InputStream in, Set<String> classes)
        throws Exception
    {
        DataInputStream din = new DataInputStream(in);
        ClassFile cf = new ClassFile(din);
        // Only the runtime-visible annotation attribute is consulted, and a class without that
        // attribute is skipped; the name added is the dotted class name from the class file.
        AnnotationsAttribute visible = (AnnotationsAttribute)cf.getAttribute("RuntimeVisibleAnnotations");
        if(visible != null && visible.getAnnotation("javax.persistence.Entity") != null)
            classes.add(cf.getName());
    }
}
