/*
 * Ant task that runs a named target once for each element of a collection fetched through
 * ANT.getObject. Before each run it copies that element's properties into the project, so the
 * target can read them.
 */
package com.altevel.ant.lists;

import com.altevel.ant.ANT;
import com.altevel.ant.PropertiesHolder;

import java.util.Collection;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Target;
import org.apache.tools.ant.Task;

public class For extends Task {

    private String collection;
    private String target;

    public For() {
    }

    @Override
    public void execute() throws BuildException {
        // The target is looked up before the collection, so an unknown target fails the build even
        // when the collection is absent or empty.
        Target target = (Target) getProject().getTargets().get(this.target);
        if (target == null) {
            throw new BuildException("Target \"" + this.target + "\" not found");
        }
        Collection<PropertiesHolder> set = (Collection<PropertiesHolder>) ANT.getObject(collection);
        // A null lookup runs nothing and is not an error.
        if (set != null) {
            for (PropertiesHolder obj : set) {
                obj.setProjectProperties(getProject());
                target.execute();
            }
        }
    }

    public void setCollection(String collection) {
        this.collection = collection;
    }

    public void setTarget(String target) {
        this.target = target;
    }
}
