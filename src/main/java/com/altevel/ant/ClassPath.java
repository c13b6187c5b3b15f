/*
 * Ant task that joins the names of all resources from the nested filesets into one string, stored
 * in the project property named by the property attribute. Names are separated by the septator
 * attribute, a space by default. A name seen in an earlier fileset is skipped, so the first
 * occurrence fixes its position.
 */
package com.altevel.ant;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.FileSet;
import org.apache.tools.ant.types.resources.FileResource;

public class ClassPath extends Task {

  private String property;
  private String septator;
  private ArrayList<FileSet> set = new ArrayList<>();

  public void execute() throws BuildException {
    if (septator == null) septator = " ";

    Set<String> items = new HashSet<>();
    StringBuilder str = new StringBuilder();
    for (FileSet set : this.set) {
      Iterator it = set.iterator();
      while (it.hasNext()) {
        // Each element is cast to FileResource, and its name is the path relative to the fileset's
        // base directory.
        FileResource res = (FileResource) it.next();
        // Set.add returns false for a repeated name, which skips it without a separate lookup.
        if (items.add(res.getName())) {
          if (str.length() > 0) str.append(septator);
          str.append(res.getName());
        }
      }
    }
    
    getProject().setProperty(property, str.toString());
  }

  public void setSeptator(String septator) {
    this.septator = septator;
  }

  public void setProperty(String property) {
    this.property = property;
  }

  public void addFileset(FileSet fileset) {
    set.add(fileset);
  }
}
