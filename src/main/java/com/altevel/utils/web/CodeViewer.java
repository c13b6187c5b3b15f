/*
 * Finds classes that carry a given class-level annotation by reading compiled class files with
 * Javassist instead of loading every class. The sources are a directory tree, a web application's
 * WEB-INF/classes resources and, optionally, the jar or zip files in WEB-INF/lib. Each path ends
 * in the byte-level scan, which loads only the matching classes and adds them to a shared set.
 */
package com.altevel.utils.web;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javassist.bytecode.AnnotationsAttribute;
import javassist.bytecode.ClassFile;

import javax.servlet.ServletContext;

public class CodeViewer {

  private static void scan(Set<Class> set, InputStream in, Class annotation) throws Exception {
    DataInputStream din = new DataInputStream(in);
    ClassFile cf = new ClassFile(din);
    // Only annotations with RUNTIME retention are recorded in this attribute, so CLASS-retained
    // ones are never matched. A match loads the class through Class.forName, which also
    // initializes it.
    AnnotationsAttribute  visible = (AnnotationsAttribute) cf.getAttribute("RuntimeVisibleAnnotations");
    if (visible != null && visible.getAnnotation(annotation.getName())!=null)
      set.add(Class.forName(cf.getName()));
  }

  private static void scan(ServletContext context, Set<Class> set, Class annotation, String source) throws Exception {
    Set<String> paths = context.getResourcePaths(source);
    // No such folder, or an empty one.
    if (paths == null) return;
    for (String path : paths) {
      // Resource paths of subfolders end in a slash and are scanned recursively. The suffix test
      // keeps names whose first ".class" sits at the end: e.g. "/a/B.class" has length 10 and the
      // index is 4.
      if (path.charAt(path.length() - 1) == '/')
        scan(context, set, annotation, path);
      else if (path.indexOf(".class") == path.length() - 6) {
        InputStream in = context.getResourceAsStream(path);
        try {
          scan(set, in, annotation);
        } finally {
          in.close();
        }
      }
    }
  }

  public static void jar(Set<Class> set, Class annotation, ZipInputStream jar) throws Exception {
    ZipEntry entry;
    while ((entry = jar.getNextEntry()) != null) {
      // The class file is read straight from the zip stream positioned at the current entry, so
      // entries are consumed in order, and the stream is not closed here.
      if (entry.getName().indexOf(".class") == entry.getName().length() - 6)
        scan(set, jar, annotation);
    }
  }

  public static Set<Class> getAnnotatedClasses(File directory, Class annotation) throws Exception {
    final Set<Class> set = new HashSet<>();
    if (!directory.isDirectory()) throw new Exception("File " + directory.getAbsolutePath() + " is not a directory");
    scan(directory, annotation, set);
    return set;
  }

  private static void scan(File directory, Class annotation, Set<Class> set) throws Exception {
    for (File file : directory.listFiles())
      if (file.isDirectory())
        scan(file, annotation, set);
      else {
        String path = file.getAbsolutePath();
        if (path.indexOf(".class") == path.length() - 6) {
          InputStream in = new FileInputStream(file);
          try {
            scan(set, in, annotation);
          } finally {
            in.close();
          }
        }
      }
  }

  public static void main(String[] args) throws Exception {
    getAnnotatedClasses(new File("D:\\Projects\\Sigma\\SigmaUtility\\out\\production\\GWT"), Action.class);
  }

  public static Set<Class> getAnnotatedClasses(ServletContext context, Class annotation, boolean scanlib) throws Exception {
    Set<Class> set = new HashSet<>();
    scan(context, set, annotation, "/WEB-INF/classes/");
    if (scanlib) {
      Set<String> jars = context.getResourcePaths("/WEB-INF/lib");
      // No lib folder, or an empty one.
      if (jars == null) return set;
      for (String jar : jars)
        if (jar.indexOf(".jar") == jar.length() - 4 || jar.indexOf(".zip") == jar.length() - 4) {
          InputStream in = context.getResourceAsStream(jar);
          try {
            ZipInputStream file = new ZipInputStream(in);
            jar(set, annotation, file);
            file.close();
          } finally {
            in.close();
          }
        }
    }
    return set;
  }

}
