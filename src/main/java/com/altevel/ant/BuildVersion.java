/*
 * Ant task that stamps a jar with version information. It reads META-INF/version.properties from
 * the jar, if present, and checks that its product.id matches the configured one. It then asks the
 * user for a version twice and adds id, version, optional build number and the current time. The
 * updated file is written into a temporary directory and merged into the jar with Ant's Zip task
 * in update mode, after which the directory is deleted.
 */
package com.altevel.ant;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.taskdefs.Input;
import org.apache.tools.ant.taskdefs.Zip;

public class BuildVersion extends Task {

  private String productId;
  private String jar;
  private String build;

  public void execute() throws BuildException {
    if (productId == null) throw new BuildException("Property 'productId' must be defined.");
    // Both attributes are checked before any file is touched.
    if (jar == null) throw new BuildException("Property 'jar' must be defined.");

    try {
      Properties properties = new Properties();
      ZipFile zip = new ZipFile(new File(jar), ZipFile.OPEN_READ);
      try {
        ZipEntry entry = zip.getEntry("META-INF/version.properties");
        if (entry != null) {
          InputStream input = zip.getInputStream(entry);
          try {
            properties.load(input);
          } finally {
            input.close();
          }
        }
      } finally {
        zip.close();
      }

      // A jar with no version file or no product.id passes this check. Only a differing, trimmed
      // id stops the build.
      if (properties.getProperty("product.id") != null
          && !properties.getProperty("product.id").trim().equals(productId))
        throw new BuildException("Property 'productId' not equals 'product.id' from version.properties.");

      String version = getVersion();

      properties.setProperty("product.id", productId);
      properties.setProperty("product.version", version);
      if (build != null) properties.setProperty("product.build", build);

      properties
          .setProperty("product.date", new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(new Date()));

      // The temporary directory is rooted so that its META-INF path matches the entry path inside
      // the jar.
      File dir = FileManager.getTempDir("ver");
      File f = new File(dir, "META-INF");
      // mkdirs returns false if the directory already exists, so a leftover META-INF in the temp
      // directory also aborts the task.
      if (!f.mkdirs()) throw new BuildException("Error of create directory " + f.getAbsolutePath());
      File file = new File(f, "version.properties");
      try {
        FileOutputStream output = new FileOutputStream(file);
        try {
          properties.store(output, "Product build by " + System.getProperty("user.name"));
        } finally {
          output.close();
        }

        Zip update = new Zip();
        update.setProject(super.getProject());
        // Update mode replaces only the version entry and keeps the jar's other entries.
        update.setUpdate(true);
        update.setDestFile(new File(jar));
        update.setBasedir(dir);
        update.execute();
      } finally {
        // The temporary directory is removed whether or not the zip update succeeded.
        FileManager.delete(dir);
      }
    } catch (BuildException e) {
      // Build errors raised above propagate unchanged, and any other failure is printed and
      // wrapped.
      throw e;
    } catch (Exception e) {
      System.out.println("Error: " + e);
      e.printStackTrace();
      throw new BuildException(e.getMessage(), e);
    }
  }

  /**
   * Prompts for a version and then for a confirmation. The confirmation prompt defaults to the
   * first answer, so an empty reply accepts it. The trimmed version is returned only when both
   * answers match exactly, and otherwise the build fails.
   */
  private String getVersion() throws BuildException {
    // Ant properties cannot be reassigned once set, so each prompt writes to a fresh, unique
    // property name.
    String key = "version-" + java.util.UUID.randomUUID();
    Input input = new Input();
    input.setProject(super.getProject());
    input.setAddproperty(key);
    input.setMessage("Задайте номер версии");
    input.execute();
    String version = getProject().getProperty(key);
    if (version == null) throw new BuildException("Version not defined");
    if ((version = version.trim()).length() == 0) throw new BuildException("Version not defined");

    String confirmationKey = "version-" + java.util.UUID.randomUUID();
    input = new Input();
    input.setProject(super.getProject());
    input.setAddproperty(confirmationKey);
    input.setMessage("Подтвердите номер версии");
    input.setDefaultvalue(getProject().getProperty(key));
    input.execute();

    if (version.equals(getProject().getProperty(confirmationKey))) return version;
    throw new BuildException("Error of version confirmation");
  }

  public String getProductId() {
    return productId;
  }

  public void setProductId(String productId) {
    // The id is trimmed here, matching the trimmed product.id it is compared against in execute.
    this.productId = productId.trim();
  }

  public String getJar() {
    return jar;
  }

  public void setJar(String jar) {
    this.jar = jar;
  }

  public String getBuild() {
    return build;
  }

  public void setBuild(String build) {
    this.build = build;
  }
}
