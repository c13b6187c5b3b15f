/*
 * Ant task that runs, through Ant's CallTarget in the current project, the target of the first
 * nested case whose value equals value, or the default target when none matches. value must be
 * set, and cases are tried in the order they were declared.
 */
package com.altevel.ant;

import com.altevel.utils.Utils;

import java.util.ArrayList;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.taskdefs.CallTarget;

/**
 * Create case in target
 **/
public class Switch extends Task
{
    private String value;
    private String defaults;
    private ArrayList<Case> cases = new ArrayList<Case>();

    public void execute()
        throws BuildException
    {
        for(Case c: cases)
            if(value.equals(c.getValue()))
            {
                invoke(c.getTarget());
                return;
            }

        invoke(defaults);
    }

    private void invoke(String target)
        throws BuildException
    {
        // A target that Utils.empty rejects runs nothing, so a switch with no default and no
        // matching case does nothing.
        if(Utils.empty(target)) return;
        CallTarget call = new CallTarget();
        call.setProject(getProject());
        call.setTarget(target);
        call.execute();
    }

    public void setValue(String value)
    {
        this.value = value;
    }

    public void setDefault(String defaults)
    {
        this.defaults = defaults;
    }

    public Case createCase()
    {
        Case c = new Case();
        cases.add(c);
        return c;
    }
}
