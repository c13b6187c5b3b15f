/*
 * Ant task that builds a properties file interactively. Every key of the source file is shown to
 * the user, using the source value as the prompt text, and each answer is stored under the same
 * key in the destination file. Keys follow the iteration order of stringPropertyNames, not file
 * order, and any failure is reported and rethrown as a BuildException.
 */
package com.altevel.ant;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.taskdefs.Input;

public class CreateProperties extends Task {

  private String src;
  private String dst;

  @Override
  public void execute() throws BuildException {
    try {
      Properties src = new Properties();
      Properties dst = new Properties();
      FileInputStream in = new FileInputStream(this.src);
      try {
        src.load(in);
      } finally {
        in.close();
      }

      // All prompts are answered before the destination is opened, so an aborted run leaves any
      // existing destination file untouched.
      for (String key : src.stringPropertyNames())
        dst.setProperty(key, input(src.getProperty(key)));

      FileOutputStream out = new FileOutputStream(this.dst);
      try {
        dst.store(out, "Auto generated properties file");
      } finally {
        out.close();
      }
    } catch (Exception e) {
      System.err.println("Error of execute:" + e);
      e.printStackTrace();
      throw new BuildException(e.toString(), e);
    }
  }

  /**
   * Prompts with an empty default, so an empty reply is stored under the key.
   */
  private String input(String title) throws Exception {
    return input(title, "");
  }

  /**
   * Runs an Ant Input task and reads the answer back from the project property it fills.
   */
  private String input(String title, String def) throws Exception {
    // Ant properties cannot be reassigned, so each prompt stores its answer under a fresh,
    // unique name.
    String key = "value" + java.util.UUID.randomUUID();
    Input input = new Input();
    input.setProject(super.getProject());
    input.setAddproperty(key);
    input.setMessage(title);
    input.setDefaultvalue(def);
    input.execute();
    return getProject().getProperty(key);
  }

  public String getSrc() {
    return src;
  }

  public void setSrc(String src) {
    this.src = src;
  }

  public String getDst() {
    return dst;
  }

  public void setDst(String dst) {
    this.dst = dst;
  }

}
