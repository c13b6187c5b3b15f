/*
 * Ant task that compares value against expected with String.equals and records true or false in
 * the optional property; on a mismatch with failonerror set it also fails the build. expected must
 * be set, while an unset value counts as a mismatch.
 */
package com.altevel.ant;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * Check result of execution and write it to property
 **/
public class Success extends Task
{
    private String expected;
    private String value;
    private String property;
    /**
     * Defaults to false, so without the attribute a mismatch only sets the property.
     */
    private boolean failonerror;

    public void execute()
        throws BuildException
    {
        if(expected.equals(value))
        {
            if(property != null)
                getProject().setProperty(property, "true");
        }
        else
        {
            if(property != null)
                getProject().setProperty(property, "false");
            if(failonerror)
                throw new BuildException("Recieved \"" + value + "\" when expeced \"" + expected + "\"");
        }
    }

    public void setExpected(String expected)
    {
        this.expected = expected;
    }

    public void setValue(String value)
    {
        this.value = value;
    }

    public void setProperty(String property)
    {
        this.property = property;
    }

    public void setFailonerror(boolean failonerror)
    {
        this.failonerror = failonerror;
    }
}
