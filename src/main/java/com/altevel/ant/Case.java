package com.altevel.ant;

/**
 * Case of switch: the target to run for the value
 **/
public class Case
{
    private String value;
    private String target;

    public String getValue()
    {
        return value;
    }

    public void setValue(String value)
    {
        this.value = value;
    }

    public String getTarget()
    {
        return target;
    }

    public void setTarget(String target)
    {
        this.target = target;
    }
}
